/*
 * Sends a consumer group's offset reset to each broker of a topic at most once per cache key, and
 * only for clustering consumers whose pull type is PullEndContinue. The pull-consumer overload
 * walks every broker set in the map and the push-consumer overload handles one broker. Both end in
 * the per-broker method, which keys a flag map by topic, domain, group and broker address, calls
 * TLQClientInstance.resetConsumerOffset, then records the flag. clean empties the map so that
 * later calls reset again.
 */
package com.pelbevia.client.factory;

import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.TLQConsumerPullInner;
import com.pelbevia.client.consumer.TLQConsumerPushInner;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.common.IpUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TLQResetConsumerOffset {

    private final TLQClientInstance tlqClientInstance;
    private final ClientConfig clientConfig;

    private static Logger log = LoggerFactory.getLogger(TLQResetConsumerOffset.class);
    /**
     * Holds true for each key whose reset call has returned; entries are only removed by clean.
     */
    private Map<String, Boolean> CALLED_FLAG_MAP = new ConcurrentHashMap<String, Boolean>();

    public TLQResetConsumerOffset(TLQClientInstance tlqClientInstance, ClientConfig clientConfig){

        this.tlqClientInstance = tlqClientInstance;
        this.clientConfig = clientConfig;
    }

    /**
     * 重置消费者offset
     * @param consumer 消费者
     * @param pullType  拉取策略
     * @param offset    offset
     * @param brokerInfos  主题信息
     */
    public void  resetConsumerOffset(TLQConsumerPullInner consumer, PullType pullType, long offset, ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfos){
        //共享模式和 非末端开始拉取策略 不进行重置
        boolean resetFlage =  consumer.getMessageModel().equals(ConsumeModel.CLUSTERING)
                && pullType.equals(PullType.PullEndContinue);
        // A null map or a consumer that does not qualify makes this a no-op; null entries inside a
        // set are skipped.
        if(resetFlage && brokerInfos != null){
            for(Set<TopicBrokerInfo> brokerInfoSet : brokerInfos.values()){
                for (TopicBrokerInfo brokerInfo : brokerInfoSet){
                    if(brokerInfo == null){
                        continue;
                    }
                    String groupName = consumer.getConsumerGroupName();
                    resetConsumerOffset(brokerInfo,groupName,offset);
                }
            }
        }
    }
    /**
     * 重置消费者offset
     * @param consumer 消费者
     * @param offset    提交的消费offset
     * @param brokerInfo  指定主题对应的 brokerinfo信息
     */
    public void resetConsumerOffset(TLQConsumerPushInner consumer, long offset, TopicBrokerInfo brokerInfo){
        PullType pullType = consumer.getPullType();
        //共享模式和 非末端开始拉取策略 不进行重置
        boolean resetFlage =  consumer.getMessageModel().equals(ConsumeModel.CLUSTERING)
                && pullType.equals(PullType.PullEndContinue);

        if(resetFlage && brokerInfo != null){
            String groupName = consumer.getConsumerGroupName();
            resetConsumerOffset(brokerInfo,groupName,offset);
        }
    }
    /**
     *
     * @param brokerInfo  主题对应的 brokerinfo信息
     * @param groupName 分组名称
     * @param consumerOffset  提交的消费offset
     */
    public void resetConsumerOffset(TopicBrokerInfo brokerInfo,String groupName,long consumerOffset){
        try{
            // Any exception from the address lookup or the reset is logged and swallowed, so
            // callers never see a failure.
            String addr = IpUtils.getAddr(brokerInfo);
            String key = getKey(brokerInfo,groupName,addr);
            //不存在的情况下进行重置
            Boolean flage = CALLED_FLAG_MAP.get(key);
            if(flage == null || !flage){
                //始终以最大值重置，不使用传入的offset
                tlqClientInstance.resetConsumerOffset(brokerInfo,groupName,Integer.MAX_VALUE);
                // The flag is recorded only after the reset returns, so a reset that threw is
                // attempted again on the next call.
                CALLED_FLAG_MAP.put(key,true);
            }
        }catch (Exception e){
            log.error("resetConsumerOffset exception ", e);
        }
    }

    /**
     * 清理缓存
     */
    public void clean(){
        // After clearing, the next call for each key sends the reset again.
        CALLED_FLAG_MAP.clear();
    }

    /**
     * 获取缓存key
     */
    private  String  getKey(TopicBrokerInfo brokerInfo, String groupName, String addr){
        String key = brokerInfo.getTopicName() + clientConfig.getDomain() + groupName + addr;
        return key;
    }

}
