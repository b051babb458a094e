/*
 * Checks each allocate strategy by asking it for every consumer's share of the same queue and
 * consumer lists and comparing the results. queues builds distinct queues of one topic, with
 * broker names counting up from 1000. consumers names the consumers c0, c1, and so on. allocateAll
 * collects one share per consumer, in consumer order. Exact positions are checked for averagely
 * and circle strategies. Hash strategies, whose choice depends on hashing, are checked only for
 * shape: a partition, or one known queue per consumer.
 */
package com.pelbevia.client.consumer.rebalance;

import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.producer.TopicBrokerInfo;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each allocate strategy gives every consumer of a group the share of the queues its name says:
 * exclusive strategies split the queues so each goes to exactly one consumer, shared ones let
 * several consumers read one queue when there are more consumers than queues, and share-all gives
 * every consumer every queue.
 */
class AllocateStrategyTest {

    private static List<TopicBrokerInfo> queues(int count) {
        List<TopicBrokerInfo> mqAll = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            TopicBrokerInfo mq = new TopicBrokerInfo();
            mq.setTopicName("t1");
            // Distinct broker names keep the queues unequal to one another, which the set
            // comparison in assertPartition relies on.
            mq.setBrokerName(String.valueOf(1000 + i));
            mqAll.add(mq);
        }
        return mqAll;
    }

    private static List<String> consumers(int count) {
        List<String> cidAll = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            cidAll.add("c" + i);
        }
        return cidAll;
    }

    private static List<List<TopicBrokerInfo>> allocateAll(AllocateMessageQueueStrategy strategy,
            List<TopicBrokerInfo> mqAll, List<String> cidAll) {
        List<List<TopicBrokerInfo>> shares = new ArrayList<>();
        for (String cid : cidAll) {
            // Every consumer sees the same full lists; only its own id differs between calls.
            shares.add(strategy.allocate("g1", cid, mqAll, cidAll));
        }
        return shares;
    }

    /**
     * Every queue is given to exactly one consumer.
     */
    private static void assertPartition(List<TopicBrokerInfo> mqAll, List<List<TopicBrokerInfo>> shares) {
        List<TopicBrokerInfo> all = new ArrayList<>();
        shares.forEach(all::addAll);
        // The size check catches a queue handed to two consumers; the set check catches a queue
        // handed to none.
        assertEquals(mqAll.size(), all.size());
        assertEquals(new HashSet<>(mqAll), new HashSet<>(all));
    }

    @Test
    void exclusiveAveragelyGivesContiguousBlocksOfNearlyEqualSize() {
        List<TopicBrokerInfo> mq = queues(10);
        List<List<TopicBrokerInfo>> shares = allocateAll(new AllocateExclusiveAveragely(), mq, consumers(3));
        // Ten queues over three consumers gives three each with one left over, which goes to the
        // first consumer: [0,4), [4,7), [7,10).
        assertEquals(mq.subList(0, 4), shares.get(0));
        assertEquals(mq.subList(4, 7), shares.get(1));
        assertEquals(mq.subList(7, 10), shares.get(2));
    }

    @Test
    void exclusiveCircleDealsTheQueuesInTurn() {
        List<TopicBrokerInfo> mq = queues(10);
        List<List<TopicBrokerInfo>> shares = allocateAll(new AllocateExclusiveCircle(), mq, consumers(3));
        // Queue i goes to consumer i mod 3, so c0 gets 0, 3, 6 and 9.
        assertEquals(Arrays.asList(mq.get(0), mq.get(3), mq.get(6), mq.get(9)), shares.get(0));
        assertEquals(Arrays.asList(mq.get(1), mq.get(4), mq.get(7)), shares.get(1));
        assertEquals(Arrays.asList(mq.get(2), mq.get(5), mq.get(8)), shares.get(2));
    }

    @Test
    void exclusiveHashGivesEveryQueueToOneConsumer() {
        List<TopicBrokerInfo> mq = queues(10);
        assertPartition(mq, allocateAll(new AllocateExclusiveHash(), mq, consumers(3)));
    }

    @Test
    void shareAveragelyGroupsConsumersOnEachQueueWhenThereAreMoreConsumers() {
        List<TopicBrokerInfo> mq = queues(2);
        List<List<TopicBrokerInfo>> shares = allocateAll(new AllocateShareAveragely(), mq, consumers(5));
        for (int i = 0; i < 5; i++) {
            // Five consumers over two queues: c0 to c2 share queue 0, and c3 and c4 share queue 1.
            assertEquals(Arrays.asList(mq.get(i < 3 ? 0 : 1)), shares.get(i));
        }
        // with fewer consumers than queues it splits like the exclusive strategy
        List<TopicBrokerInfo> ten = queues(10);
        assertPartition(ten, allocateAll(new AllocateShareAveragely(), ten, consumers(3)));
    }

    @Test
    void shareCircleSpreadsConsumersOverTheQueuesInTurn() {
        List<TopicBrokerInfo> mq = queues(2);
        List<List<TopicBrokerInfo>> shares = allocateAll(new AllocateShareCircle(), mq, consumers(5));
        for (int i = 0; i < 5; i++) {
            // Consumer i reads queue i mod 2, so the queues alternate across the five consumers.
            assertEquals(Arrays.asList(mq.get(i % 2)), shares.get(i));
        }
        List<TopicBrokerInfo> ten = queues(10);
        assertPartition(ten, allocateAll(new AllocateShareCircle(), ten, consumers(3)));
    }

    @Test
    void shareHashGivesEachConsumerOneQueueWhenThereAreMoreConsumers() {
        List<TopicBrokerInfo> mq = queues(2);
        for (List<TopicBrokerInfo> share : allocateAll(new AllocateShareHash(), mq, consumers(5))) {
            // Which queue each consumer gets depends on hashing, so only the size of each share
            // and membership are checked.
            assertEquals(1, share.size());
            assertTrue(mq.contains(share.get(0)));
        }
        List<TopicBrokerInfo> ten = queues(10);
        assertPartition(ten, allocateAll(new AllocateShareHash(), ten, consumers(3)));
    }

    @Test
    void shareAllGivesEveryConsumerEveryQueue() {
        List<TopicBrokerInfo> mq = queues(4);
        for (List<TopicBrokerInfo> share : allocateAll(new AllocateShareAll(), mq, consumers(3))) {
            // Each share must equal the full list, in the same order.
            assertEquals(mq, share);
        }
    }
}
