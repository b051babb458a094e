package com.pelbevia.client.message;

import com.pelbevia.client.remoting.common.CommonMessage;

import java.util.List;

/**
 * Wire request (command 2039) for the consume progress of one or more groups on a topic.
 */
public class QueryGroupProgressRequest extends CommonMessage {
    /**
     * Topic and domain are held as raw bytes while group names stay strings, so callers choose the
     * byte encoding.
     */
    private byte[] topicName;
    private byte[] domainName;
    private List<String> groupNames;

    public void setTopicName(byte[] topicName) {
        this.topicName = topicName;
    }

    public void setDomainName(byte[] domainName) {
        this.domainName = domainName;
    }

    public List<String> getGroupNames() {
        return groupNames;
    }

    public void setGroupName(List<String> groupNames) {
        this.groupNames = groupNames;
    }
}
