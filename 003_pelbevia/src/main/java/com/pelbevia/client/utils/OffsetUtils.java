/*
 * Fetches each broker's latest per-topic offsets through an admin client and writes them into an
 * offset store. loadRemoteOffset first calls getTopicList to regroup the topic-to-broker map by
 * broker name. It then sends one statistics request per broker and maps each returned topic back
 * to its TopicBrokerInfo. Each matched entry's offset is updated in the store, and the updated
 * entries are persisted together in one call at the end.
 */
package com.pelbevia.client.utils;

import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.store.OffsetStore;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.body.MsgStatisticInfo;
import com.pelbevia.client.remoting.body.MsgTopicInfo;
import com.pelbevia.client.remoting.common.IpUtils;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

public class OffsetUtils {

    private final static Logger log = LoggerFactory.getLogger(OffsetUtils.class);

    public static void loadRemoteOffset(String namesvrAddr, ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoMap, ClientConfig config, OffsetStore offsetStore) throws TLQClientException {

        // getTopicList fills these three maps: broker name to its topic names, broker name to the
        // first TopicBrokerInfo seen for it, and "brokerName_topic" to its TopicBrokerInfo, e.g.
        // broker b1 serving topic t1 gives the key b1_t1.
        ConcurrentMap<String, Set<String>> borkerTopic = new ConcurrentHashMap<>();
        ConcurrentMap<String, TopicBrokerInfo> brokers = new ConcurrentHashMap<>();
        ConcurrentMap<String, TopicBrokerInfo> topicBroker = new ConcurrentHashMap<>();

        //关联broker和topic
        getTopicList(brokerInfoMap, borkerTopic, brokers,topicBroker);

        // Collects each entry whose offset was updated, so all of them are persisted together
        // after every broker has been queried.
        Set<TopicBrokerInfo> mqs = new HashSet<>();

        DefaultHTPAdmin manager = new DefaultHTPAdmin();
        manager.setNamesrvAddr("tcp://" + namesvrAddr);
        manager.setUsername(config.getUsername()); //用户名
        manager.setPassword(config.getPassword()); //密码

        // One admin client serves all brokers; it is started once here and shut down in the
        // finally block, which also runs after the early return or an exception.
        manager.start();
        try {
            Iterator<Map.Entry<String, Set<String>>> topicIterator = borkerTopic.entrySet().iterator();
            while (topicIterator.hasNext()) {
                Map.Entry<String, Set<String>> entry = topicIterator.next();
                List<String> topicName = entry.getValue().stream().collect(Collectors.toList());
                TopicBrokerInfo topicBrokerInfo = brokers.get(entry.getKey());
                String addr = IpUtils.getAddr(topicBrokerInfo);

                log.info(entry.getKey() + " " + addr);

                // The broker address on the shared client is reset before each request, so each
                // request goes to the broker of the current entry.
                manager.setBrokerAddr("tcp://" + addr); //broaddr
                AdminResult msg = manager.statisticsMessage(config.getDomain(), topicName);

                if (!msg.isSuccess()) {
                    log.error("from " + addr + " get Latest consumption progress fail! because of :" + msg.getErrorMsg());
                    return;
                }
                MsgStatisticInfo data = (MsgStatisticInfo) msg.getData();

                data.getMsgTopicInfos().forEach((MsgTopicInfo msgTopicInfo) -> {
                    // A message count of -1 is logged as a missing topic, and that topic is
                    // skipped.
                    if (msgTopicInfo.getMsgNum()!=-1L) {
                        //把topic信息转为topicbroker
                        TopicBrokerInfo tb = topicBroker.get(topicBrokerInfo.getBrokerName()+"_"+msgTopicInfo.getTopicName());
                        // A null lookup means getTopicList never paired the returned topic with
                        // this broker, so the topic is ignored.
                        if (null != tb) {
                            // The stored offset is built from the topic's max offset, using its
                            // consume-queue offset and raft entry index.
                            MessageOffset offset = new MessageOffset(msgTopicInfo.getMaxOffset().getConsumequeueOffset(),
                                    msgTopicInfo.getMaxOffset().getRaftEntryIndex());
                            offsetStore.updateOffset(tb, offset);
                            mqs.add(tb);
                        }
                    }else {
                        log.error("from " + addr + " get Latest consumption progress fail! because of : " + "topic is non-existent");
                    }

                });

            }
            offsetStore.persistAll(mqs);
        } catch (Exception e) {
            log.error("" ,e);
            throw new TLQClientException("get Latest consumption progress fail！",e);
        } finally {
            manager.shutdown();
        }
    }

    /**
     * Inverts brokerInfoMap, whose keys are treated as topic names, into the three output maps; a
     * broker name seen under several topics keeps only its first TopicBrokerInfo in brokers.
     */
    public static void getTopicList(ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoMap, ConcurrentMap<String, Set<String>> borkerTopic, ConcurrentMap<String, TopicBrokerInfo> brokers,ConcurrentMap<String,TopicBrokerInfo> topicBroker){
        Iterator<Map.Entry<String, Set<TopicBrokerInfo>>> iterator = brokerInfoMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Set<TopicBrokerInfo>> entry = iterator.next();
            entry.getValue().forEach(broker -> {
                Set<String> topics = null;
                if (!brokers.keySet().contains(broker.getBrokerName())) {
                    brokers.put(broker.getBrokerName(), broker);
                    topics = new HashSet<>();
                    topics.add(entry.getKey());
                    borkerTopic.put(broker.getBrokerName(), topics);
                } else {
                    topics = borkerTopic.get(broker.getBrokerName());
                    if (!topics.contains(entry.getKey())) {
                        topics.add(entry.getKey());
                    }
                }
                topicBroker.put(broker.getBrokerName()+"_"+entry.getKey(),broker);
            });
        }
    }
}
