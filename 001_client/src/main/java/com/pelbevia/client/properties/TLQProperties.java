/*
 * Holds the settings Spring Boot binds from keys under the "tlq" prefix: connection, domain, mode
 * and credential values at the top level, plus nested producer, consumer and manager sections.
 * Each nested section is created when the object is built. So nested keys bind into objects that
 * already carry their defaults, and missing sections never leave a getter returning null.
 * Requestor and Responsor are also created up front but declare no properties.
 */
package com.pelbevia.client.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Relaxed binding maps keys to the setters. For example, tlq.user-proxy reaches setUserProxy and
 * tlq.manager.topic reaches Manager.setTopic.
 */
@ConfigurationProperties(
        prefix = "tlq"
)
public class TLQProperties {

    private String nameSrvUrl;
    /**
     * Bound from tlq.domain. It is separate from tlq.manager.domain, and either one can be set
     * without the other.
     */
    private String domain;
    /**
     * A free-form string defaulting to "TOPIC"; nothing here restricts it to particular values.
     */
    private String modeType = "TOPIC";
    private String brokeUrl;
    private String srvName;
    private String userName;
    private String password;
    /**
     * Defaults to 0 when tlq.user-proxy is absent. It is an int, so a non-numeric value fails
     * binding.
     */
    private int userProxy = 0;
    private Producer producer = new Producer();
    public Producer getProducer() {
        return this.producer;
    }
    public void setProducer(Producer producer) {
        this.producer = producer;
    }

    /**
     * Created up front, so getManager returns an object with null topic and domain when no
     * tlq.manager keys are configured.
     */
    private Manager manager = new Manager();
    public Manager getManager() {
        return this.manager;
    }
    public void setManager(Manager manager) {
        this.manager = manager;
    }

    /**
     * Binds the keys under tlq.producer.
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
         * Defaults to 3 when tlq.producer.retry-times-when-send-failed is absent.
         */
        private int retryTimesWhenSendFailed = 3;
        public int getRetryTimesWhenSendFailed() {
            return retryTimesWhenSendFailed;
        }

        public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
            this.retryTimesWhenSendFailed = retryTimesWhenSendFailed;
        }
    }
    private Consumer consumer = new Consumer();
    public Consumer getConsumer() {
        return consumer;
    }

    public void setConsumer(Consumer consumer) {
        this.consumer = consumer;
    }

    /**
     * Binds the keys under tlq.consumer; unlike the htp consumer section it has no enum settings.
     */
    public static final class Consumer {
        /**
         * Used as the group when tlq.consumer.group is not set.
         */
        private String group = "DEFAULT_CONSUMER";
        /**
         * Binding goes through setMsgQueueOrTopic, so the key is tlq.consumer.msg-queue-or-topic
         * regardless of the capitalised field name.
         */
        private String MsgQueueOrTopic;
        private String consumerClientId;
        /**
         * Defaults to true. Set to false, consumed positions are committed through
         * TLQTemplate.consumerCommitAck.
         */
        private boolean autoCommit = true;
        /**
         * Stored as a plain int with no range check.
         */
        private int subscribeType = 0; // 0:直接主题订阅,1:模糊主题订阅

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

        public String getMsgQueueOrTopic() {
            return MsgQueueOrTopic;
        }

        public void setMsgQueueOrTopic(String msgQueueOrTopic) {
            MsgQueueOrTopic = msgQueueOrTopic;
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
    }

    /**
     * Binds tlq.manager.topic and tlq.manager.domain through its setters. The fields themselves
     * are package-private.
     */
    public static final class Manager {
        String topic;
        String domain;

        public String getTopic() {
            return topic;
        }

        public void setTopic(String topic) {
            this.topic = topic;
        }

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }
    }




    /**
     * Declares no properties, so no tlq.requestor key binds into it.
     */
    public static final class Requestor {

    }

    public static final class Responsor {

    }

    /**
     * Created up front so getRequestor never returns null unless a null is set explicitly.
     */
    private Requestor requestor = new Requestor();

    public Requestor getRequestor() {
        return requestor;
    }

    public void setRequestor(Requestor requestor) {
        this.requestor = requestor;
    }

    /**
     * Created up front for the same reason as requestor.
     */
    private Responsor responsor = new Responsor();

    public Responsor getResponsor() {
        return responsor;
    }

    public void setResponsor(Responsor responsor) {
        this.responsor = responsor;
    }

    public String getNameSrvUrl() {
        return nameSrvUrl;
    }

    public void setNameSrvUrl(String nameSrvUrl) {
        this.nameSrvUrl = nameSrvUrl;
    }

    /**
     * Returns the top-level tlq.domain, not the manager section's domain.
     */
    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Returns "TOPIC" unless tlq.mode-type overrides it.
     */
    public String getModeType() {
        return modeType;
    }

    public void setModeType(String modeType) {
        this.modeType = modeType;
    }

    public int getUserProxy() {
        return userProxy;
    }

    public void setUserProxy(int userProxy) {
        this.userProxy = userProxy;
    }

    /**
     * Bound from tlq.broke-url, following the setter's spelling.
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
