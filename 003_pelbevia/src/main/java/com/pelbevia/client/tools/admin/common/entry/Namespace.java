package com.pelbevia.client.tools.admin.common.entry;

/**
 * One namespace in a namespace and topic export file, with the number of its topics.
 */
public class Namespace {
    private String name;
    /**
     * Defaults to 0 and name to null, since the class has only the implicit constructor.
     */
    private int topicCount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTopicCount() {
        return topicCount;
    }

    public void setTopicCount(int topicCount) {
        this.topicCount = topicCount;
    }
}
