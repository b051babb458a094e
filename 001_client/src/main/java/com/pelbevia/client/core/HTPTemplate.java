/*
 * Wraps an HtpProducer and an HTPPullConsumer in one Spring bean: afterPropertiesSet starts
 * whichever of them is set, and destroy shuts them down in the same order. The send, pull and
 * acknowledge methods pass straight to those two. Each overload without a timeout reads the
 * default from the producer or consumer and forwards to the timed overload. Either collaborator
 * may be null during start and shutdown. A send or pull call made while its collaborator is unset
 * throws NullPointerException.
 */
package com.pelbevia.client.core;

import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.htp.consumer.HTPPullConsumer;
import com.pelbevia.client.htp.producer.HtpProducer;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendResult;

import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

@Resource
public class HTPTemplate implements InitializingBean, DisposableBean {
    private final static Logger log = LoggerFactory.getLogger(HTPTemplate.class);

    /**
     * Serves every send method. Its getSendMsgTimeout supplies the default timeout for the send
     * overloads that take none.
     */
    private HtpProducer producer;
    /**
     * Serves every pull and acknowledge method. Its getPullTimeoutMs supplies the default timeout
     * for the pull overloads that take none.
     */
    private HTPPullConsumer consumer;
    private String charset="UTF-8";

    public HtpProducer getProducer() {
        return producer;
    }

    public void setProducer(HtpProducer producer) {
        this.producer = producer;
    }

    public HTPPullConsumer getConsumer() {
        return consumer;
    }

    public void setConsumer(HTPPullConsumer consumer) {
        this.consumer = consumer;
    }

    /**
     * 同步发送消息
     *
     * @param message
     * @return
     * @throws HTPException
     */
    public SendResult syncSend(Message message) throws HTPException {
        // The producer's timeout is read before the timed overload runs. So with no producer set
        // this throws NullPointerException before the null-message check is reached.
        return syncSend(message, producer.getSendMsgTimeout());
    }
    public SendResult syncSend(Message message,long timeout) throws HTPException {
        // A null message is rejected with IllegalArgumentException before the producer is touched.
        if(Objects.isNull(message)){
            throw new IllegalArgumentException("`message` cannot be null");
        }
        return producer.send(message,timeout);
    }

    /**
     * 异步发送消息
     *
     * @param message
     * @param sendCallback
     * @throws HTPException
     */
    public void asyncSend(Message message, SendCallback sendCallback)
            throws HTPException {
        // Only the message is checked further down. The callback reaches the producer as given,
        // even when null.
        asyncSend(message,sendCallback,producer.getSendMsgTimeout());
    }
    public void asyncSend(Message message, SendCallback sendCallback, long timeout)
            throws HTPException {
        if(Objects.isNull(message))
            throw new IllegalArgumentException("message cannot be null");
        // Delivery of the send result to sendCallback is left to HtpProducer.send.
        producer.send(message, sendCallback,timeout);
    };

    /**
     * 同步拉取消息
     *
     * @param maxNums
     * @return
     * @throws HTPException
     */
    public  PullResult syncPullMessage(int maxNums) throws HTPException {
        // The default timeout comes from the consumer on every call, so a consumer set or changed
        // later is picked up.
        return syncPullMessage(maxNums,consumer.getPullTimeoutMs());
    };

    public  PullResult syncPullMessage(int maxNums,long timeout) throws HTPException {
        // maxNums and timeout are not checked here; the consumer receives them exactly as passed.
        return consumer.pull(maxNums,timeout);
    }
    /**
     * 异步拉取消息
     *
     * @param maxNums
     * @param pullCallback
     * @throws HTPException
     */
    public  void asyncPullMessage(int maxNums, PullCallback pullCallback) throws HTPException {
        asyncPullMessage(maxNums,pullCallback,consumer.getPullTimeoutMs());
    }

    /**
     * 异步拉取消息
     * @param maxNums
     * @param pullCallback
     * @param timeout
     * @throws HTPException
     */
    public  void asyncPullMessage(int maxNums, PullCallback pullCallback, long timeout) throws HTPException {
        // The consumer's argument order here is count, timeout, then callback.
        consumer.pull(maxNums,timeout,pullCallback);
    }

    /**
     * 消息确认
     *
     * @param pullResult 为上一次pull的结果
     * @throws HTPException
     */
    public void acknowledge(PullResult pullResult)throws HTPException{
        // Takes the PullResult returned by an earlier pull, so a pull must come first.
        consumer.acknowledge(pullResult);
    }
    /**
     * 消息确认
     *
     * @param message 为需要确认的消息
     * @throws HTPException
     */
    public void acknowledge(Message message)throws HTPException{
        consumer.acknowledge(message);
    }

    @Override
    public void destroy() {
        // Shutdown runs producer first, then consumer. destroy declares no checked exceptions, so
        // only unchecked ones can reach this catch. Because the exception is rethrown after
        // logging, a failing producer shutdown skips the consumer shutdown.
        if(!Objects.isNull(producer)) {
            try {
                producer.shutdown();
            } catch (Exception e) {
                log.error("Shutdown producer exception: ", e);
                throw e;
            }
        }
        if(!Objects.isNull(consumer)){
            try {
                consumer.shutdown();
            } catch (Exception e) {
                log.error("Shutdown consumer exception: ", e);
                throw e;
            }
        }
    }
    @Override
    public void afterPropertiesSet() throws Exception {
        // The producer is started before the consumer. A producer failure is logged and rethrown,
        // which fails bean initialisation and leaves the consumer unstarted.
        if(!Objects.isNull(producer)) {
            try {
                producer.start();
            } catch (HTPException e) {
                log.error("Start producer exception: ", e);
                throw e;
            }
        }
        if(!Objects.isNull(consumer)) {
            try {
                consumer.start();
            } catch (Exception e) {
                log.error("Start consumer exception: ", e);
                throw e;
            }
        }
    }
}
