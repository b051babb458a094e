package com.pelbevia.client.consumer.rebalance;

import com.pelbevia.client.consumer.rebalance.consistenthash.ConsistentHashRouter;
import com.pelbevia.client.consumer.rebalance.consistenthash.Node;
import com.pelbevia.client.producer.TopicBrokerInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 独占哈希一致性策略
 * Puts the consumers on a hash ring and routes every queue to one of them by its broker name, so
 * each queue goes to exactly one consumer, and a consumer joining or leaving moves only the queues
 * next to it on the ring.
 */
public class AllocateExclusiveHash extends AbstractAllocateStrategy {
    /**
     * 虚拟节点数量, 越大越平均
     */
    private static final int VIRTUAL_NODE_CNT = 10;

    @Override
    public List<TopicBrokerInfo> allocate(String consumerGroup, String currentCID, List<TopicBrokerInfo> mqAll,
            List<String> cidAll) {
        List<TopicBrokerInfo> results = new ArrayList<TopicBrokerInfo>();

        if (!check(consumerGroup, currentCID, mqAll, cidAll)) {
            return results;
        }

        // 初始化哈希环上的节点(以消费者为节点)
        Collection<ClientNode> cidNodes = new ArrayList<ClientNode>();
        for (String cid : cidAll) {
            cidNodes.add(new ClientNode(cid));
        }
        // Every consumer builds the ring from the same id list with the same hash, so all agree on
        // each queue's owner without exchanging anything.
        ConsistentHashRouter<ClientNode> router = new ConsistentHashRouter<ClientNode>(cidNodes, VIRTUAL_NODE_CNT);

        for (TopicBrokerInfo mq : mqAll) {
            // Routing uses the broker name only, so all queues with one broker name go to the same
            // consumer.
            ClientNode clientNode = router.routeNode(mq.getBrokerName());
            // routeNode returns null only for an empty ring; such a queue goes to no one.
            if (clientNode != null && currentCID.equals(clientNode.getKey())) {
                results.add(mq);
            }
        }
        return results;
    }

    @Override
    public String getName() {
        return "EXCLUSIVE_HASH";
    }

    /**
     * 消费者的哈希环节点包装类
     */
    private static class ClientNode implements Node {
        private final String clientId;

        public ClientNode(String clientId) {
            this.clientId = clientId;
        }

        @Override
        public String getKey() {
            return clientId;
        }
    }
}
