package com.pelbevia.client.producer.selector;

import com.pelbevia.client.latency.TLQFaultStrategy;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * A queue is its domain, topic and broker name: after the route is read again, with the brokers on
 * other ports and one of them busy, the same key picks the same queue, and tables keyed by the
 * first pick still find it. The same broker under the retry topic is another queue.
 */
class HashSelectMessageQueueTest {

    @Test
    void sameKeyPicksTheSameQueueFromARefreshedRoute() {
        HashSelectMessageQueue selector = new HashSelectMessageQueue();
        // Key "42" must pick the same broker name from both routes.
        TopicBrokerInfo first = selector.selectOneMessageQueue(route(10911), new TLQFaultStrategy(), null, "42");
        Map<TopicBrokerInfo, Long> offsets = new HashMap<TopicBrokerInfo, Long>();
        offsets.put(first, 17L);

        TopicPublishInfo refreshed = route(20911);
        // One broker is marked busy in the refreshed route, and the pick for the same key must not
        // change.
        refreshed.getTopicBrokerInfos().get(0).setBrokerBusy(1);
        TopicBrokerInfo second = selector.selectOneMessageQueue(refreshed, new TLQFaultStrategy(), null, "42");

        // Equal despite the different ports checked below. Equality rests on domain, topic and
        // broker name only.
        assertEquals(first, second);
        assertEquals(first.getBrokerName(), second.getBrokerName());
        assertNotEquals(first.getPort(), second.getPort());
        // The entry stored under the first pick is found through the second, so hashCode must also
        // ignore the port.
        assertEquals(Long.valueOf(17L), offsets.get(second));

        TopicBrokerInfo retry = second.copy();
        // Changing only the topic to the retry topic makes a different key, even though the broker
        // is the same.
        retry.setTopicName("%RETRY%_g1");
        assertNotEquals(first, retry);
        assertNull(offsets.get(retry));
    }

    private static TopicPublishInfo route(int firstPort) {
        TopicPublishInfo info = new TopicPublishInfo();
        for (int i = 0; i < 3; i++) {
            TopicBrokerInfo broker = new TopicBrokerInfo();
            broker.setDomain("ns1");
            broker.setTopicName("orders");
            broker.setCluster("defaultCluster");
            broker.setBrokerName(String.valueOf(1001 + i));
            broker.setIp("127.0.0.1");
            // Ports run from firstPort upward, so no port in the refreshed route matches the first
            // one.
            broker.setPort(firstPort + i);
            broker.setState(1);
            info.getTopicBrokerInfos().add(broker);
        }
        return info;
    }
}
