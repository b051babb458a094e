/*
 * Static helpers shared by consumers. They keep a process-wide set of group names that can each be
 * taken once, regroup topic-to-broker sets into blocking queues, map pull types and consume models
 * to numeric codes, and turn a rebalance strategy enum into an allocation strategy object.
 */
package com.pelbevia.client.consumer.common;

import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.rebalance.AllocateExclusiveCircle;
import com.pelbevia.client.consumer.rebalance.AllocateShareAll;
import com.pelbevia.client.consumer.rebalance.AllocateShareCircle;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

public class ConsumerCommon {
	
	/**
     * 消费组Map
     */
	public static ConcurrentMap<String , String> groupTables = new ConcurrentHashMap<>();
	
	/**
	 * The name is stored trimmed and the value is always the empty string, so only the keys carry
	 * information.
	 */
	public static void putGroupTables(String group) {
		groupTables.putIfAbsent(group.trim(), "");
	}
	
	/**
	 * Returns true only the first time after a group was put, because the entry is removed here;
	 * the lookup uses the name as given, without trimming.
	 */
	public static boolean isBrokerConsumerChange(String group) {
		boolean isBrokerConsumerChange = false;
		if(groupTables.containsKey(group)) {
			groupTables.remove(group);
			isBrokerConsumerChange = true;
		}
		return isBrokerConsumerChange;
	}
	
	/**
	 *将木一主题对应的broker队列信息转为各自broker的topic对应的队列 
	 * @param isTopicLevelRoundRobin true 为全部订阅，false为只订阅消费组
	 */
	public static ConcurrentMap<String, BlockingQueue<TopicBrokerInfo>> getConsumerQueueMap(ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfosMap, boolean isTopicLevelRoundRobin){
		// The returned map and its queues are new objects, while the queued TopicBrokerInfo
		// entries are those of the input sets.
		ConcurrentMap<String, BlockingQueue<TopicBrokerInfo>> queueMap = new ConcurrentHashMap();
		if(brokerInfosMap.isEmpty()) {
			return queueMap;
		}
		if(isTopicLevelRoundRobin) {//全部订阅
			brokerInfosMap.keySet().forEach(topic ->{
				Set<TopicBrokerInfo> brokerInfos = brokerInfosMap.get(topic);
				BlockingQueue<TopicBrokerInfo> queue = new LinkedBlockingQueue(brokerInfos);
				queueMap.put(topic, queue);
			});
		} else {//消费组订阅 ，所有topic均为订阅实际的broker 需要根据broker进行转化一下
			// Example: {T1: [b1, b2], T2: [b1]} becomes {b1: [T1 on b1, T2 on b1], b2: [T1 on
			// b2]}, keyed by broker name and no longer by topic.
			brokerInfosMap.keySet().forEach(topic ->{
				Set<TopicBrokerInfo> brokerInfos = brokerInfosMap.get(topic);
				brokerInfos.forEach(broker ->{
					if(queueMap.containsKey(broker.getBrokerName())) {
						queueMap.get(broker.getBrokerName()).add(broker);
					}else {
						BlockingQueue<TopicBrokerInfo> queue = new LinkedBlockingQueue();
						queue.add(broker);
						queueMap.put(broker.getBrokerName(), queue);
					}
				});
			});
		}
		return queueMap;
		
	}
	
	/**
	 * PullContinue maps to -1, PullLatest to -2 and PullEndContinue to -3; any other type leaves
	 * the value at 0 and throws.
	 */
	public static long getPullTypeInt(PullType pullType) {
    	long consumerOffset = 0;
    	switch (pullType) {
        case PullContinue:
        	consumerOffset = -1;
            break;
        case PullLatest:
        	consumerOffset = -2;
            break;
        case PullEndContinue:
        	consumerOffset = -3;
            break;

        default:
            break;
    }
    	if(0 == consumerOffset) {
    		throw new RuntimeException(pullType.toString() + " CLUSTERING  is not supported  ");
    	}
		return consumerOffset;
	}
	
	/**
	 * Non-clustering models return 0. CLUSTERING returns 2 when there is no strategy or strategy
	 * name, 1 for EXCLUSIVE_* names, 2 for SHARE_* names and 0 for any other name. For example,
	 * CLUSTERING with SHARE_CIRCLE returns 2. PullContinue together with BROADCASTING is rejected
	 * before any of this.
	 */
	public static int getConsumeModelInt(ConsumeModel consumeModel, PullType pullType, AllocateMessageQueueStrategy allocateStrategy) throws TLQClientException {
		if (PullType.PullContinue.equals(pullType) && ConsumeModel.BROADCASTING.equals(consumeModel)) {
			throw new TLQClientException(
					"pull mode==-1, consumeModel cannot be broadcast",
					null);
		}
		int consumeModelInt = 0;
		if(ConsumeModel.CLUSTERING.equals(consumeModel)) {
			if(null == allocateStrategy || null == allocateStrategy.getName()) {
				consumeModelInt = 2;
			}else {
				switch (allocateStrategy.getName()) {
		        case "EXCLUSIVE_AVERAGELY":
		        case "EXCLUSIVE_CIRCLE":
		        case "EXCLUSIVE_HASH":
		        	consumeModelInt = 1;
		            break;
		        case "SHARE_AVERAGELY":
		        case "SHARE_CIRCLE":
		        case "SHARE_HASH":
		        case "SHARE_ALL":
		        	consumeModelInt = 2;
		            break;
		        	
		        default:
		        	
		            break;
		        }
			}
		}
		return consumeModelInt;
    	
    }
	
	/**
     * Strategy Algorithm for message allocating between consumers
     */
	public static AllocateMessageQueueStrategy getAllocateStrategy(RebalanceStrategy rebalanceStrategy) {
        // Each call returns a new instance; any value other than ExclusiveCircle or ShareCircle
        // gets AllocateShareAll.
        AllocateMessageQueueStrategy allocateStrategy = null;
        switch (rebalanceStrategy) {
            case ExclusiveCircle:
            	allocateStrategy = new AllocateExclusiveCircle();
                break;
            case ShareCircle:
            	allocateStrategy = new AllocateShareCircle();
                break;
            case ShareAll:
            	allocateStrategy = new AllocateShareAll();
                break;
            default:
            	allocateStrategy = new AllocateShareAll();
                break;
        }
        return allocateStrategy;
    	
    }
}
