/*
 * Holds the settings Spring Boot binds from keys under the "htp" prefix: connection and credential
 * values at the top level, plus nested producer and consumer sections. The Producer and Consumer
 * instances are created when the object is built. So nested keys bind into objects that already
 * carry their defaults, and any default not overridden stays in place. Requestor and Responsor are
 * nested classes that declare no properties and are not held by any field here.
 */
package com.pelbevia.client.properties;

import com.pelbevia.client.annotation.PullType;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.PullFromWhere;
import com.pelbevia.client.consumer.common.RebalanceStrategy;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Spring Boot relaxed binding maps keys to the setters. For example, htp.name-srv-url reaches
 * setNameSrvUrl and htp.consumer.pull-type reaches Consumer.setPullType.
 */
@ConfigurationProperties(
        prefix = "htp"
)
public class HTPProperties {

    private String nameSrvUrl;
    private String namespace;
    private String brokeUrl;
    private String srvName;
    private String userName;
    private String password;

    /**
     * Created up front, so getProducer returns a usable object even when no htp.producer keys are
     * configured.
     */
    private Producer producer = new Producer();

    public Producer getProducer() {
        return this.producer;
    }

    public void setProducer(Producer producer) {
        this.producer = producer;
    }

    /**
     * Binds the keys under htp.producer.
     */
    public static class Producer{
        private String producerClientId;

        public String getProducerClientId() {
            return producerClientId;
        }

        public void setProducerClientId(String producerClientId) {
            this.producerClientId = producerClientId;
        }

        /**
         * Defaults to 3 when htp.producer.retry-times-when-send-failed is absent.
         */
        private int retryTimesWhenSendFailed = 3;
        public int getRetryTimesWhenSendFailed() {
            return retryTimesWhenSendFailed;
        }

        public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
            this.retryTimesWhenSendFailed = retryTimesWhenSendFailed;
        }
    }
    /**
     * Created up front like producer, so the consumer defaults below apply with no htp.consumer
     * keys present.
     */
    private Consumer consumer = new Consumer();
    public Consumer getConsumer() {
        return consumer;
    }

    public void setConsumer(Consumer consumer) {
        this.consumer = consumer;
    }

    /**
     * Binds the keys under htp.consumer.
     */
    public static final class Consumer {
        /**
         * Used as the group when htp.consumer.group is not set.
         */
        private String group = "DEFAULT_CONSUMER";
        /**
         * Binding goes through setMsgTopic, so the key is htp.consumer.msg-topic even though the
         * field name is capitalised.
         */
        private String MsgTopic;
        private String consumerClientId;
        private boolean autoCommit = true;
        /**
         * A plain int with no validation, so any number configured is stored as given.
         */
        private int subscribeType = 0; // 0:直接主题订阅,1:模糊主题订阅
        /**
         * The enum settings below bind from their constant names, for example
         * htp.consumer.consume-model=CLUSTERING.
         */
        private ConsumeModel consumeModel = ConsumeModel.CLUSTERING;// 消费者模式
        private PullFromWhere pullFromWhere = PullFromWhere.LocalOffset;// 消息从哪里开始消费，默认从本地
        /**
         * This PullType comes from com.pelbevia.client.annotation. It is a different type from the
         * consumer.common PullType taken by TLQTemplate's pull methods.
         */
        private PullType pullType = PullType.PullContinue;// 消息拉取模式
        private RebalanceStrategy rebalanceStrategy = RebalanceStrategy.ShareAll;// 分配模式

        public String getConsumerClientId() {
            return consumerClientId;
        }

        public void setConsumerClientId(String consumerClientId) {
            this.consumerClientId = consumerClientId;
        }

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public String getMsgTopic() {
            return MsgTopic;
        }

        public void setMsgTopic(String msgTopic) {
            MsgTopic = msgTopic;
        }

        public boolean isAutoCommit() {
            return autoCommit;
        }

        public void setAutoCommit(boolean autoCommit) {
            this.autoCommit = autoCommit;
        }

        public int getSubscribeType() {
            return subscribeType;
        }

        public void setSubscribeType(int subscribeType) {
            this.subscribeType = subscribeType;
        }

        public ConsumeModel getConsumeModel() {
            return consumeModel;
        }

        public void setConsumeModel(ConsumeModel consumeModel) {
            this.consumeModel = consumeModel;
        }

        public PullFromWhere getPullFromWhere() {
            return pullFromWhere;
        }

        public void setPullFromWhere(PullFromWhere pullFromWhere) {
            this.pullFromWhere = pullFromWhere;
        }

        public PullType getPullType() {
            return pullType;
        }

        public void setPullType(PullType pullType) {
            this.pullType = pullType;
        }

        public RebalanceStrategy getRebalanceStrategy() {
            return rebalanceStrategy;
        }

        public void setRebalanceStrategy(RebalanceStrategy rebalanceStrategy) {
            this.rebalanceStrategy = rebalanceStrategy;
        }

    }

    /**
     * Declares no properties, so no htp key binds into it.
     */
    public static final class Requestor {

    }

    public static final class Responsor {

    }


    /**
     * Returns the htp.name-srv-url value, or null when it is not configured.
     */
    public String getNameSrvUrl() {
        return nameSrvUrl;
    }

    public void setNameSrvUrl(String nameSrvUrl) {
        this.nameSrvUrl = nameSrvUrl;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * The property name follows the getter, so the key is htp.broke-url.
     */
    public String getBrokeUrl() {
        return brokeUrl;
    }

    public void setBrokeUrl(String brokeUrl) {
        this.brokeUrl = brokeUrl;
    }

    public String getSrvName() {
        return srvName;
    }

    public void setSrvName(String srvName) {
        this.srvName = srvName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Returned exactly as bound; this class does not mask or transform it.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
