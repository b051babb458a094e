/*
 * Contract for choosing one broker for a send; the shown selectors return null when none of the
 * available brokers fits.
 */
package com.pelbevia.client.producer.selector;

import com.pelbevia.client.latency.TLQFaultStrategy;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;

public interface SelectMessageQueue {

   TopicBrokerInfo selectOneMessageQueue(TopicPublishInfo tpInfo, TLQFaultStrategy mqFaultStrategy, String LastBrokerName, String lockKey);

}
