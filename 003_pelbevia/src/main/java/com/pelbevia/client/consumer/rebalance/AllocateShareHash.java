/*
 * Maps consumers onto queues with a consistent hash ring. With at least as many consumers as
 * queues, a ring is built from the queues, keyed by broker name with virtualNodeCnt virtual nodes
 * each, and the current client id is routed to one queue. With fewer consumers, the exclusive hash
 * strategy allocates instead. The ring is rebuilt on every call, so nothing is kept between
 * rebalances.
 */
package com.pelbevia.client.consumer.rebalance;

import com.pelbevia.client.consumer.rebalance.consistenthash.ConsistentHashRouter;
import com.pelbevia.client.consumer.rebalance.consistenthash.HashFunction;
import com.pelbevia.client.consumer.rebalance.consistenthash.Node;
import com.pelbevia.client.producer.TopicBrokerInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 共享哈希一致性算法, 根据集群情况不同, 采取不同的请求分发策略
 * 队列数>消费者数量:采取独占一致性哈希实现
 * 队列数<=消费者数量:将消费者通过一致性哈希映射到broker上
 */
public class AllocateShareHash extends AbstractAllocateStrategy {
    /**
     * 虚拟节点数量, 越大越平均
     */
    private final int virtualNodeCnt;
    /**
     * 自定义hash函数
     */
    private final HashFunction customHashFunction;

    public AllocateShareHash() {
        this(10);
    }

    public AllocateShareHash(int virtualNodeCnt) {
        this(virtualNodeCnt, null);
    }

    /**
     * Zero virtual nodes is accepted and only negative counts throw. A null hash function selects
     * the router constructor that takes none.
     */
    public AllocateShareHash(int virtualNodeCnt, HashFunction customHashFunction) {
        if (virtualNodeCnt < 0) {
            throw new IllegalArgumentException("illegal virtualNodeCnt :" + virtualNodeCnt);
        }
        this.virtualNodeCnt = virtualNodeCnt;
        this.customHashFunction = customHashFunction;
    }

    @Override
    public List<TopicBrokerInfo> allocate(String consumerGroup, String currentCID, List<TopicBrokerInfo> mqAll,
            List<String> cidAll) {
        if (!check(consumerGroup, currentCID, mqAll, cidAll)) {
            return new ArrayList<TopicBrokerInfo>();
        }
        if (cidAll.size() >= mqAll.size()) {
            return consumerAllocateToBroker(currentCID, mqAll, cidAll);
        }
        // This strategy is built with its default constructor, so this instance's virtual node
        // count and hash function are not passed on to it.
        AllocateExclusiveHash exclusiveAllocate = new AllocateExclusiveHash();
        return exclusiveAllocate.allocate(consumerGroup, currentCID, mqAll, cidAll);
    }

    private List<TopicBrokerInfo> consumerAllocateToBroker(String currentCID, List<TopicBrokerInfo> mqAll,
            List<String> cidAll) {
        // 初始化哈希环上的节点(以broker为节点)
        Collection<ClientNode> cidNodes = new ArrayList<>();

        for (TopicBrokerInfo brokerInfo : mqAll) {
            cidNodes.add(new ClientNode(brokerInfo));
        }

        // 初始化哈希环
        ConsistentHashRouter<ClientNode> router;
        if (customHashFunction != null) {
            router = new ConsistentHashRouter<>(cidNodes, virtualNodeCnt, customHashFunction);
        } else {
            router = new ConsistentHashRouter<>(cidNodes, virtualNodeCnt);
        }

        List<TopicBrokerInfo> results = new ArrayList<>();
        // Only the current client's id is routed. Each other consumer reaches its own queue by
        // running this same code with the same queue list.
        ClientNode clientNode = router.routeNode(currentCID);
        results.add(clientNode.brokerInfo);

        return results;
    }

    @Override
    public String getName() {
        return "SHARE_HASH";
    }

    /**
     * broker信息的哈希环节点包装类
     */
    private static class ClientNode implements Node {
        private final TopicBrokerInfo brokerInfo;

        public ClientNode(TopicBrokerInfo brokerInfo) {
            super();
            this.brokerInfo = brokerInfo;
        }

        @Override
        public String getKey() {
            return brokerInfo.getBrokerName();
        }
    }
}
