/*
 * Holds one snapshot of consumer figures keyed by namespace, topic and group: backlog, consumed
 * offset, the topic's offset range, its message total, the online count, the pull request count
 * and a consume model code. Each getter returns exactly what its setter stored, so no value here
 * is derived from another. toString prints all eleven fields in declaration order.
 */
package com.pelbevia.client.remoting.body;

public class ConsumerStats {
    private String namespace;
    private String topic;
    private String group;
    //消费组消息堆积数
    private long consumerMsgSize;
    //消费组消息消费位点
    private long consumerMsgOffset;
    //最小offset
    private long topicMinOffset;
    //最大offset
    private long topicMaxOffset;
    //主题总消息数
    private long topicMsgTotal;
    //消费组在线数
    private int consumerOnlineCount;
    //拉取请求数
    private long pullRequestCount;
    /**
     * A plain int that no code in this class maps to a name; an unset value reads as 0.
     */
    private int consumeModel;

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

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public long getConsumerMsgSize() {
        return consumerMsgSize;
    }

    public void setConsumerMsgSize(long consumerMsgSize) {
        this.consumerMsgSize = consumerMsgSize;
    }

    public long getConsumerMsgOffset() {
        return consumerMsgOffset;
    }

    public void setConsumerMsgOffset(long consumerMsgOffset) {
        this.consumerMsgOffset = consumerMsgOffset;
    }

    public long getTopicMinOffset() {
        return topicMinOffset;
    }

    /**
     * Stored without comparing it to topicMaxOffset, so a minimum above the maximum is kept and
     * printed as given. The other setters likewise accept negative or inconsistent counts
     * unchanged.
     */
    public void setTopicMinOffset(long topicMinOffset) {
        this.topicMinOffset = topicMinOffset;
    }

    public long getTopicMaxOffset() {
        return topicMaxOffset;
    }

    public void setTopicMaxOffset(long topicMaxOffset) {
        this.topicMaxOffset = topicMaxOffset;
    }

    public long getTopicMsgTotal() {
        return topicMsgTotal;
    }

    public void setTopicMsgTotal(long topicMsgTotal) {
        this.topicMsgTotal = topicMsgTotal;
    }

    public int getConsumerOnlineCount() {
        return consumerOnlineCount;
    }

    public void setConsumerOnlineCount(int consumerOnlineCount) {
        this.consumerOnlineCount = consumerOnlineCount;
    }

    public long getPullRequestCount() {
        return pullRequestCount;
    }

    public void setPullRequestCount(long pullRequestCount) {
        this.pullRequestCount = pullRequestCount;
    }

    public int getConsumeModel() {
        return consumeModel;
    }

    public void setConsumeModel(int consumeModel) {
        this.consumeModel = consumeModel;
    }

    /**
     * Numbers are printed raw and strings quoted, so an object nobody has filled prints zeros for
     * every count and 'null' for the three keys.
     */
    @Override
    public String toString() {
        return "ConsumerStats{" +
                "namespace='" + namespace + '\'' +
                ", topic='" + topic + '\'' +
                ", group='" + group + '\'' +
                ", consumerMsgSize=" + consumerMsgSize +
                ", consumerMsgOffset=" + consumerMsgOffset +
                ", topicMinOffset=" + topicMinOffset +
                ", topicMaxOffset=" + topicMaxOffset +
                ", topicMsgTotal=" + topicMsgTotal +
                ", consumerOnlineCount=" + consumerOnlineCount +
                ", pullRequestCount=" + pullRequestCount +
                ", consumeModel=" + consumeModel +
                '}';
    }
}
