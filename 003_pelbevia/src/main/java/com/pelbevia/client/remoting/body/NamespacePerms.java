/*
 * Groups a namespace name with a default topic permission code and a list of per-topic Perms
 * entries. It only holds values, and toString prints all three.
 */
package com.pelbevia.client.remoting.body;

import java.util.List;

public class NamespacePerms {
    private String name;
    /**
     * An object from the no-argument constructor keeps -1 here until setDefaultTopicPerm is
     * called; the value is a plain int and is never checked.
     */
    private int defaultTopicPerm = -1;
    /**
     * Unlike the default code, this list has no initializer and stays null until it is set.
     */
    private List<Perms> topicPerms;

    public NamespacePerms() {
    }

    public NamespacePerms(String name, int defaultTopicPerm, List<Perms> topicPerms) {
        this.name = name;
        this.defaultTopicPerm = defaultTopicPerm;
        this.topicPerms = topicPerms;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDefaultTopicPerm() {
        return defaultTopicPerm;
    }

    public void setDefaultTopicPerm(int defaultTopicPerm) {
        this.defaultTopicPerm = defaultTopicPerm;
    }

    public List<Perms> getTopicPerms() {
        return topicPerms;
    }

    public void setTopicPerms(List<Perms> topicPerms) {
        this.topicPerms = topicPerms;
    }

    @Override
    public String toString() {
        return "NamespacePerms{" +
                "name='" + name + '\'' +
                ", defaultTopicPerm=" + defaultTopicPerm +
                ", topicPerms=" + topicPerms +
                '}';
    }
}
