package com.pelbevia.client.remoting.acl;

/**
 * A permission error the server returned, kept until its expiry time: the status code, the
 * permission that was refused and the group, namespace or topic it was refused on.
 */
public class AclAuthItem {
    /**
     * An absolute time from System.currentTimeMillis.
     */
    private final long expiryTime;
    private final int stateCode;
    /**
     * Only the fields that fit the kind of denial are set; the rest stay null. A status with no
     * resource details leaves permCode null as well.
     */
    private PermCode permCode;
    private String group;
    private String namespace;
    private String topic;

    public AclAuthItem(long expiryTime, int stateCode) {
        this.expiryTime = expiryTime;
        this.stateCode = stateCode;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public int getStateCode() {
        return stateCode;
    }

    public PermCode getPermCode() {
        return permCode;
    }

    public void setPermCode(PermCode permCode) {
        this.permCode = permCode;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
