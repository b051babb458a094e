/*
 * Fetches the latest stored offsets for a set of topics from each broker and records them in an
 * offset store. getTopicList first turns a topic-to-brokers map into per-broker topic sets and
 * lookup tables. loadRemoteOffset then opens one admin client and queries each broker's message
 * statistics for its topics in the configured domain. It writes each topic's maximum offset into
 * the store and persists all updated queues at the end.
 */
package com.pelbevia.v2.client.utils;

import com.pelbevia.v2.client.config.ClientConfig;
import com.pelbevia.v2.client.consumer.store.OffsetStore;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.message.MessageOffset;
import com.pelbevia.v2.client.producer.TopicBrokerInfo;
import com.pelbevia.v2.client.remoting.body.MsgStatisticInfo;
import com.pelbevia.v2.client.remoting.common.IpUtils;
import com.pelbevia.v2.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.v2.client.tools.admin.common.AdminResult;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

public class OffsetUtils {
    private static Logger log = LoggerFactory.getLogger(OffsetUtils.class);

    /**
     * The three maps are filled by getTopicList from brokerInfoMap. They give one statistics
     * request per broker name instead of one per topic, and a way to find the TopicBrokerInfo for
     * each broker and topic pair in the reply.
     */
    public static void loadRemoteOffset(String namesvrAddr, ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoMap,
                                        ClientConfig config, OffsetStore offsetStore) throws TLQClientException {
        // 根据broker查询topic
        ConcurrentMap<String, Set<String>> borkerTopic = new ConcurrentHashMap<>();
        // brokerName-BrokerInfo
        ConcurrentMap<String, TopicBrokerInfo> brokers = new ConcurrentHashMap<>();
        // brokerName_topicName-BrokerInfo
        ConcurrentMap<String, TopicBrokerInfo> topicBroker = new ConcurrentHashMap<>();
        //分组查询topic信息
        getTopicList(brokerInfoMap, borkerTopic, brokers, topicBroker);

        // Collects every queue whose offset was updated, so they can be persisted together after
        // all brokers are done.
        Set<TopicBrokerInfo> mqs = new HashSet<>();
        DefaultHTPAdmin manager = new DefaultHTPAdmin();

        manager.setNamesrvAddr("tcp://" + namesvrAddr);
        manager.setUsername(config.getUsername());
        manager.setPassword(config.getPassword());
        // The admin client is started before the try and shut down in its finally, so it is
        // released on success, on early return and on error.
        manager.start();
        try {
            Iterator<Map.Entry<String, Set<String>>> topicIterator = borkerTopic.entrySet().iterator();
            while (topicIterator.hasNext()) {
                Map.Entry<String, Set<String>> entry = topicIterator.next();
                // All topics of one broker go into a single request.
                List<String> topicName = entry.getValue().stream().collect(Collectors.toList());
                // This is the first TopicBrokerInfo recorded for this broker name, and its address
                // is used for the whole broker.
                TopicBrokerInfo topicBrokerInfo = brokers.get(entry.getKey());
                String addr = IpUtils.getAddr(topicBrokerInfo);
                log.info(entry.getKey() + " " + addr);
                // The same client is pointed at each broker in turn, so the requests run one after
                // another.
                manager.setBrokerAddr("tcp://" + addr);
                AdminResult msg = manager.statisticsMessage(config.getDomain(), topicName);
                if (msg.isSuccess() == false) {
                    log.error("from " + addr + " get Latest consumption progress fail! because of :" + msg.getErrorMsg());
                    // One failed broker stops the loop and skips persistAll, so offsets already
                    // placed in the store for earlier brokers are not persisted by this call.
                    return;
                }
                MsgStatisticInfo data = (MsgStatisticInfo) msg.getData();
                data.getMsgTopicInfos().forEach(msgTopicInfo -> {
                    // A message count of -1 marks a topic the broker reports as nonexistent. It is
                    // logged, and its offset is left unchanged.
                    if (msgTopicInfo.getMsgNum() != -1) {
                        // The key must match the brokerName_topic format built in getTopicList.
                        // For example, broker A and topic t1 give "A_t1".
                        TopicBrokerInfo tb = topicBroker.get(topicBrokerInfo.getBrokerName() + "_" + msgTopicInfo.getTopicName());
                        if (null != tb) {
                            // The stored offset pairs the consume-queue offset with the raft entry
                            // index, both taken from the topic's maximum offset.
                            MessageOffset offset = new MessageOffset(msgTopicInfo.getMaxOffset().getConsumequeueOffset(),
                                msgTopicInfo.getMaxOffset().getRaftEntryIndex());
                            offsetStore.updateOffset(tb, offset);
                            mqs.add(tb);
                        }
                    } else {
                        log.error("from " + addr + " get Latest consumption progress fail! because of : topic is non-existent");
                    }
                });
            }
            // Runs once, after every broker has answered successfully.
            offsetStore.persistAll(mqs);
        } catch (Exception e) {
            log.error("", e);
            // Any exception while querying or storing is logged and rethrown wrapped, after the
            // finally has shut down the client.
            throw new TLQClientException("get Latest consumption progress fail！", e);
        } finally {
            manager.shutdown();
        }

    }

    /**
     * Turns the topic-to-brokers map into per-broker tables and leaves brokerInfoMap unchanged.
     * For example, {t1:[A], t2:[A,B]} gives borkerTopic {A:{t1,t2}, B:{t2}}, brokers {A, B} and
     * topicBroker keys A_t1, A_t2 and B_t2.
     */
    public static void getTopicList(ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoMap,
                                    ConcurrentMap<String, Set<String>> borkerTopic, ConcurrentMap<String, TopicBrokerInfo> brokers,
                                    ConcurrentMap<String, TopicBrokerInfo> topicBroker) {
        Iterator<Map.Entry<String, Set<TopicBrokerInfo>>> iterator = brokerInfoMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Set<TopicBrokerInfo>> entry = iterator.next();
            entry.getValue().forEach(broker -> {
                Set<String> topics = null;
                // The first TopicBrokerInfo seen for a broker name is kept in brokers and starts
                // that broker's topic set. Later entries with the same name only add their topic.
                if (!brokers.keySet().contains(broker.getBrokerName())) {
                    brokers.put(broker.getBrokerName(), broker);
                    topics = new HashSet<>();
                    topics.add(entry.getKey());
                    borkerTopic.put(broker.getBrokerName(), topics);
                } else {
                    // The set exists here because it was created together with the brokers entry
                    // for this name. A set ignores a repeated topic anyway.
                    topics = borkerTopic.get(broker.getBrokerName());
                    if (!topics.contains(entry.getKey())) {
                        topics.add(entry.getKey());
                    }
                }
                // Unlike brokers, this entry is overwritten if the same broker and topic pair
                // appears again, so the last TopicBrokerInfo for that pair wins.
                topicBroker.put(broker.getBrokerName() + "_" + entry.getKey(), broker);
            });
        }
    }

}
