/*
 * Names one producer group as carried in a heartbeat; toString prints just that name.
 */
package com.pelbevia.client.remoting.common;

/**
 * A producer group announced in the heartbeat.
 */
public class ProducerData {
    private String groupName;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public String toString() {
        return "ProducerData{" + "groupName='" + groupName + '\'' + '}';
    }
}
