/*
 * Groups a TLQProducer, a TLQPullConsumer and a TLQManager behind one Spring bean.
 * afterPropertiesSet starts them and destroy shuts them down, in the order producer, consumer,
 * manager. Single and batch sends go to the producer; pulls and offset commits go to the consumer.
 * Each overload without a timeout fetches the default from that collaborator and forwards to the
 * timed overload. Topic and domain administration is forwarded to the manager through
 * package-private methods, so only code in the same package can call it. Any collaborator may be
 * left unset: the lifecycle methods skip nulls, but calling into an unset one throws
 * NullPointerException.
 */
package com.pelbevia.client.core;

import com.pelbevia.client.admin.TLQManager;
import com.pelbevia.client.admin.common.ClientMsgInfo;
import com.pelbevia.client.common.TopicType;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.impl.TLQPullConsumer;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendBatchCallback;
import com.pelbevia.client.producer.SendBatchResult;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.TLQProducer;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingException;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * 模板封装接口
 * producer
 * consumer
 */
@Resource
public class TLQTemplate implements InitializingBean, DisposableBean {
    /**
     * Its getSendMsgTimeout and getSendBatchMsgTimeout supply the defaults for the single and
     * batch send overloads that take no timeout.
     */
    private TLQProducer producer;
    /**
     * Handles pulls and manual commits. Its getPullTimeoutMs is the default pull timeout.
     */
    private TLQPullConsumer consumer;
    /**
     * Used only by the administration methods and by the lifecycle methods.
     */
    private TLQManager manager;
    private String charset = "UTF-8";

    public TLQManager getManager() {
        return manager;
    }

    public void setManager(TLQManager manager) {
        this.manager = manager;
    }

    public TLQProducer getProducer() {
        return producer;
    }

    public void setProducer(TLQProducer producer) {
        this.producer = producer;
    }

    public TLQPullConsumer getConsumer() {
        return consumer;
    }

    public void setConsumer(TLQPullConsumer consumer) {
        this.consumer = consumer;
    }

    //发送消息接口
    public SendResult syncSend(Message message) throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
        // The default timeout is fetched before delegating. So a null producer fails with
        // NullPointerException ahead of the message check.
        return syncSend(message, producer.getSendMsgTimeout());
    }

    //发送消息接口，可指定超时时间
    public SendResult syncSend(Message message, long timeout) throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
        // Only the single-message sends check for null; the batch methods below pass their
        // collection on unchecked.
        if (Objects.isNull(message)) {
            throw new IllegalArgumentException("`message` cannot be null");
        }

        return producer.send(message, timeout);
    }

    //异步发送消息接口
    public void asyncSend(Message message, SendCallback sendCallback) throws TLQClientException, RemotingException, InterruptedException {
        // The callback is forwarded without a null check.
        asyncSend(message, sendCallback, producer.getSendMsgTimeout());
    }

    //异步发送消息接口，可指定发送超时时间
    public void asyncSend(Message message, SendCallback sendCallback, long timeout) throws TLQClientException, RemotingException, InterruptedException {
        if (Objects.isNull(message))
            throw new IllegalArgumentException("message cannot be null");
        producer.send(message, sendCallback, timeout);
    }

    //发送一组消息
    public SendBatchResult syncSendBatch(Collection<Message> messages) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Batch sends use their own default, getSendBatchMsgTimeout, rather than the
        // single-message send timeout.
        return syncSendBatch(messages, producer.getSendBatchMsgTimeout());
    }

    //发送一组消息，可设置超时时间
    public SendBatchResult syncSendBatch(Collection<Message> messages, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // A null or empty collection is handed to TLQProducer.sendBatch as is; what happens then
        // is decided there.
        return producer.sendBatch(messages, timeout);
    }

    //异步发送一组消息
    public void asyncSendBatch(Collection<Message> messages, SendBatchCallback sendCallback) throws TLQClientException, RemotingException, InterruptedException {
        asyncSendBatch(messages, sendCallback, producer.getSendBatchMsgTimeout());
    }

    //异步发送一组消息，可设置超时时间
    public void asyncSendBatch(Collection<Message> messages, SendBatchCallback sendCallback, long timeout) throws TLQClientException, RemotingException, InterruptedException {
        // The result of the whole batch is reported through sendCallback by the producer.
        producer.sendBatch(messages, sendCallback, timeout);
    }

    //同步拉取消息接口，可选择拉取模式
    public PullResult syncPullMessage(PullType pullType, long consumerOffset, int maxNums) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // consumerOffset and pullType travel together to the consumer, which decides how the
        // offset is used for the chosen mode.
        return syncPullMessage(pullType, consumerOffset, maxNums, consumer.getPullTimeoutMs());
    }

    //同步拉取消息接口，可指定超时时间
    public PullResult syncPullMessage(PullType pullType, long consumerOffset, int maxNums, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // maxNums, consumerOffset and timeout are passed without range checks.
        return consumer.pullMessage(pullType, consumerOffset, maxNums, timeout);
    }

    //异步拉取消息接口
    public void asyncPullMessage(PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        asyncPullMessage(pullType, consumerOffset, maxNums, pullCallback, consumer.getPullTimeoutMs());
    }

    //异步拉取消息接口，可指定超时时间
    public void asyncPullMessage(PullType pullType, long consumerOffset, int maxNums, PullCallback pullCallback, long timeout) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // The consumer takes the callback before the timeout here, unlike the synchronous pull,
        // which has no callback.
        consumer.pullMessage(pullType, consumerOffset, maxNums, pullCallback, timeout);
    }

    //手动确认拉取消息位移，未使用自动提交时使用此接口
    public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo messageQueue) throws InterruptedException, TLQClientException {
        // Commits the consumed position for one queue, given as a TopicBrokerInfo. With autoCommit
        // off, messages stay uncommitted until this is called.
        consumer.consumerCommitAck(consumerAck, messageQueue);
    }

    /**
     * 创建指定主题
     *
     * @param topicName
     * @param topicType
     * @param domainName
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    boolean createTopic(String topicName, TopicType topicType, String domainName)
            throws RemotingException, InterruptedException, TLQClientException {
        // Package-private like every administration method below, so it is reachable only from
        // com.pelbevia.client.core. With no manager set it throws NullPointerException.
        return manager.createTopic(topicName, topicType, domainName);
    }

    /**
     * 删除主题
     *
     * @param topicName
     * @param domainName
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    boolean deleteTopic(String topicName, String domainName) throws RemotingException, InterruptedException, TLQClientException {
        // Returns whatever boolean the manager reports for the deletion.
        return manager.deleteTopic(topicName, domainName);
    }

    /**
     * 创建域
     *
     * @param domainName
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    boolean createDomain(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        // Domains are addressed by name alone; topics are addressed by topic name plus domain
        // name.
        return manager.createDomain(domainName);
    }

    /**
     * 删除域
     *
     * @param domainName
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    boolean deleteDomain(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        // Forwards the domain name unchanged to the manager.
        return manager.deleteDomain(domainName);
    }

    /**
     * Lists the client information the manager reports for consumers of one topic in one domain.
     */
    List<ClientMsgInfo> getConsumerInfoForTopic(String topicName, String domainName) throws RemotingException, InterruptedException, TLQClientException {
        return manager.getConsumerInfoForTopic(topicName, domainName);
    }

    /**
     * Existence checks need a started manager, which afterPropertiesSet provides when one is set.
     */
    boolean queryTopicExist(String topicName, String domainName) throws RemotingException, InterruptedException, TLQClientException {
        return manager.queryTopicExist(topicName, domainName);
    }

    int queryTopicCount(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        return manager.queryTopicCount(domainName);
    }

    boolean queryDomainExist(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        return manager.queryDomainExist(domainName);
    }

    /**
     * The value is returned as the int the manager supplies; this class does not convert it.
     */
    int queryDomainUpdateTime(String domainName) throws RemotingException, InterruptedException, TLQClientException {
        return manager.queryDomainUpdateTime(domainName);
    }

    /**
     * Counts domains across the manager's connection, so unlike the other queries it takes no
     * name.
     */
    int queryDomainCount() throws RemotingException, InterruptedException, TLQClientException {
        return manager.queryDomainCount();
    }


    @Override
    public void destroy() {
        // The shutdowns are not wrapped in try blocks. If one throws, the collaborators after it
        // in the order producer, consumer, manager are not shut down.
        if (!Objects.isNull(producer)) {
            producer.shutdown();
        }
        if (!Objects.isNull(consumer)) {
            consumer.shutdown();
        }
        if (!Objects.isNull(manager)) {
            manager.shutdown();
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The producer is started without a catch. If it fails, the exception leaves
        // afterPropertiesSet at once, so the consumer and manager are never started.
        if (producer != null)
            producer.start();
        if (!Objects.isNull(consumer)) {
            // Consumer and manager start failures are printed and propagate to abort startup.
            try {
                // The stack trace goes to standard error, not to a logger.
                consumer.start();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }

        if (!Objects.isNull(manager)) {
            try {
                // The manager is started last. When it fails, the exception propagates with the
                // producer and consumer already started.
                manager.start();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

}
