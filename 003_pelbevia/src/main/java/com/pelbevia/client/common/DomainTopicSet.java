/*
 * Binds one domain to its topic list; the domain is written through setDomain but read back
 * through getNamespace.
 */
package com.pelbevia.client.common;

import java.util.List;

/**
 * 域主题绑定信息
 */
public class DomainTopicSet {
    private String domain;

    /**
     * Stored and returned as given.
     */
    private List<String> topics;

    public String getNamespace() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public List<String> getTopics() {
        return topics;
    }

    public void setTopics(List<String> topicList) {
        this.topics = topicList;
    }
}
