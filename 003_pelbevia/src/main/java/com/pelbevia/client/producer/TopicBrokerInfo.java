package com.pelbevia.client.producer;

import java.util.Objects;

/**
 * One topic or queue on one broker, as taken from a route. Producers pick one to send to,
 * consumers pull from it, and rebalance and offset stores key their tables by it.
 * <p>
 * Two entries are equal when they name the same domain, topic or queue and broker name; the
 * address, state and busy bookkeeping are left out, so an entry built from a fresh route finds the
 * one stored from an earlier route, and an entry can be marked busy while it is a map key.
 */
public class TopicBrokerInfo implements Comparable<TopicBrokerInfo> {

    /**
     * A next request time of -1 means the broker has not answered busy.
     */
    private static final long NO_REQUEST_TIME = -1L;

    /**
     * Each busy answer counted on the broker pushes its next request time this much further out.
     */
    private static final long BUSY_DELAY_MILLIS = 1000L;

    private String domain;

    private String topicName;

    private String queueName;

    private String cluster;

    /**
     * The broker name is the broker id in text form, for example "1001".
     */
    private String brokerName;

    private String ip;

    private int port;

    /**
     * Broker state from the route; 1 is running.
     */
    private int state;

    private boolean autoCreateTopic;

    /**
     * Largest message the broker accepts, in bytes.
     */
    private int msgLimitSize;

    /**
     * 1 for a raft broker, 0 for a normal one.
     */
    private int raft;

    private volatile int brokerBusy;

    /**
     * Both busy fields are volatile, so other threads see each write. They are written one after
     * the other rather than together, so a reader can briefly see a new count with the old time.
     */
    private volatile long nextRequestTime = NO_REQUEST_TIME;

    /**
     * Entry for a broker given directly by its "ip:port" address, outside any route.
     */
    public static TopicBrokerInfo getBrokerInfo(String brokerAddr) {
        // lastIndexOf splits an IPv6 address such as "::1:9876" at the final colon. An address
        // with no colon makes substring(0, -1) throw. A port that is not a number throws
        // NumberFormatException.
        int split = brokerAddr.lastIndexOf(':');
        // All other fields stay at their defaults. State 0 makes ok() false, and a null broker
        // name makes getBrokerId() return 0.
        TopicBrokerInfo brokerInfo = new TopicBrokerInfo();
        brokerInfo.setIp(brokerAddr.substring(0, split));
        brokerInfo.setPort(Integer.parseInt(brokerAddr.substring(split + 1).trim()));
        return brokerInfo;
    }

    /**
     * A copy of every field, busy state included.
     */
    public TopicBrokerInfo copy() {
        TopicBrokerInfo copy = new TopicBrokerInfo();
        copy.domain = this.domain;
        copy.topicName = this.topicName;
        copy.queueName = this.queueName;
        copy.cluster = this.cluster;
        copy.brokerName = this.brokerName;
        copy.ip = this.ip;
        copy.port = this.port;
        copy.state = this.state;
        copy.autoCreateTopic = this.autoCreateTopic;
        copy.msgLimitSize = this.msgLimitSize;
        copy.raft = this.raft;
        // The busy state is copied too, so a copy taken while a broker is backing off keeps the
        // same next request time.
        copy.brokerBusy = this.brokerBusy;
        copy.nextRequestTime = this.nextRequestTime;
        return copy;
    }

    /**
     * True when the route reports the broker running.
     */
    public boolean ok() {
        // Any state other than 1 counts as not running, including the 0 of an entry built by
        // getBrokerInfo.
        return this.state == 1;
    }

    /**
     * Records the number of busy answers in a row and moves the next request time that many
     * seconds past now.
     */
    public void setBrokerBusy(int brokerBusy) {
        this.brokerBusy = brokerBusy;
        // Example: a count of 3 gives now + 3000 ms. The product is computed in long, so a large
        // count cannot overflow int. A count of 0 sets the time to now, not to -1.
        this.nextRequestTime = System.currentTimeMillis() + brokerBusy * BUSY_DELAY_MILLIS;
    }

    /**
     * Called once the broker answers without busy.
     */
    public void clearBusyState() {
        this.brokerBusy = 0;
        this.nextRequestTime = NO_REQUEST_TIME;
    }

    public int getBrokerBusy() {
        return brokerBusy;
    }

    public long getNextRequestTime() {
        return nextRequestTime;
    }

    /**
     * Key of this broker in the latency fault table; the selectors look brokers up there by name.
     */
    public String getBrokerUniqueId() {
        // This is the same string as the broker name, so renaming the key also means changing the
        // fault table lookups.
        return brokerName;
    }

    /**
     * Numeric view of the broker name. A name that is not a number gives 0.
     */
    public long getBrokerId() {
        try {
            // A null name also throws NumberFormatException and gives 0. For example, "1001" gives
            // 1001 and "b1" gives 0.
            return Long.parseLong(brokerName);
        } catch (Exception e) {
            return 0L;
        }
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getCluster() {
        return cluster;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * The address in text form, IPv4 or IPv6.
     */
    public String getIpaddr6() {
        // This reads the same field as getIp.
        return ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setAutoCreateTopic(boolean autoCreateTopic) {
        this.autoCreateTopic = autoCreateTopic;
    }

    public int getMsgLimitSize() {
        return msgLimitSize;
    }

    public void setMsgLimitSize(int msgLimitSize) {
        this.msgLimitSize = msgLimitSize;
    }

    public int isRaft() {
        return raft;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TopicBrokerInfo that = (TopicBrokerInfo) o;
        // The cluster is also left out, so entries with the same broker name in two clusters are
        // equal.
        return Objects.equals(domain, that.domain)
                && Objects.equals(topicName, that.topicName)
                && Objects.equals(queueName, that.queueName)
                && Objects.equals(brokerName, that.brokerName);
    }

    @Override
    public int hashCode() {
        // This hashes the same four fields as equals; both must change together, or map lookups
        // break.
        return Objects.hash(domain, topicName, queueName, brokerName);
    }

    /**
     * Orders by domain, topic, queue and then broker name, so every consumer of a group sorts the
     * same entries the same way before allocation. Null names sort first.
     */
    @Override
    public int compareTo(TopicBrokerInfo o) {
        // This compares the same four fields as equals, so compareTo returns 0 exactly when equals
        // is true, and sorted sets agree with hash sets.
        int result = compare(domain, o.domain);
        if (result == 0) {
            result = compare(topicName, o.topicName);
        }
        if (result == 0) {
            result = compare(queueName, o.queueName);
        }
        if (result == 0) {
            result = compare(brokerName, o.brokerName);
        }
        return result;
    }

    private static int compare(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        // String order is lexical, not numeric: "1001" sorts before "999".
        return b == null ? 1 : a.compareTo(b);
    }

    @Override
    public String toString() {
        // autoCreateTopic and raft are not printed.
        return "TopicBrokerInfo{" +
                "domain='" + domain + '\'' +
                ", topicName='" + topicName + '\'' +
                ", queueName='" + queueName + '\'' +
                ", cluster='" + cluster + '\'' +
                ", brokerName='" + brokerName + '\'' +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", state=" + state +
                ", msgLimitSize=" + msgLimitSize +
                ", brokerBusy=" + brokerBusy +
                ", nextRequestTime=" + nextRequestTime +
                '}';
    }
}
