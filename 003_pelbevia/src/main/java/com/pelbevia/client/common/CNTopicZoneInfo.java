/*
 * Holds one topic-zone data record together with an int hash position as a mutable pair. Neither
 * field is checked or derived here, and toString prints both.
 */
package com.pelbevia.client.common;

public class CNTopicZoneInfo {
    private CNTopicZoneDataInfo topicInfo;
    /**
     * Defaults to 0 until set.
     */
    private int hashPos;

    public CNTopicZoneDataInfo getTopicInfo() {
        return topicInfo;
    }

    public void setTopicInfo(CNTopicZoneDataInfo topicInfo) {
        this.topicInfo = topicInfo;
    }

    public int getHashPos() {
        return hashPos;
    }

    public void setHashPos(int hashPos) {
        this.hashPos = hashPos;
    }

    @Override
    public String toString() {
        return "CNTopicZoneInfo{" +
                "topicInfo=" + topicInfo +
                ", hashPos=" + hashPos +
                '}';
    }
}
