package com.pelbevia.client.remoting.body;

/**
 * Filter rule of a consumer group: the subscription expression (tags) the broker applies to the
 * messages it delivers to the group.
 */
public class GroupFilterRule {
    private String groupName;
    private String subExpr;

    /**
     * Leaves both fields null, so the object can be built empty and filled through the setters.
     */
    public GroupFilterRule() {
    }

    /**
     * Values are stored as given; subExpr is not parsed or checked here.
     */
    public GroupFilterRule(String groupName, String subExpr) {
        this.groupName = groupName;
        this.subExpr = subExpr;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getSubExpr() {
        return subExpr;
    }

    public void setSubExpr(String subExpr) {
        this.subExpr = subExpr;
    }

    @Override
    public String toString() {
        return "GroupFilterRule{" +
                "groupName='" + groupName + '\'' +
                ", subExpr='" + subExpr + '\'' +
                '}';
    }
}
