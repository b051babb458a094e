/*
 * Pairs a consumer acknowledgement with the broker info it belongs to, so both travel as one
 * value. The constructor sets both, and the setters can replace either later without null checks.
 */
package com.pelbevia.client.common;

import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.producer.TopicBrokerInfo;

public class AckInfo {

    private ConsumerAck ack;

    private TopicBrokerInfo brokerInfo;

    public AckInfo(ConsumerAck ack, TopicBrokerInfo brokerInfo) {
        this.ack = ack;
        this.brokerInfo = brokerInfo;
    }

    public ConsumerAck getAck() {
        return ack;
    }

    public void setAck(ConsumerAck ack) {
        this.ack = ack;
    }

    public TopicBrokerInfo getBrokerInfo() {
        return brokerInfo;
    }

    public void setBrokerInfo(TopicBrokerInfo brokerInfo) {
        this.brokerInfo = brokerInfo;
    }
}
