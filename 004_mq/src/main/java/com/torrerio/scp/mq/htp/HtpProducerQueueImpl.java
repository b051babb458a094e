package com.torrerio.scp.mq.htp;

import com.torrerio.scp.mq.property.TongHtpProperties;
import com.torrerio.scp.mq.support.MessageProducerQueue;
import com.torrerio.scp.mq.support.ProducerQueueDefine;
import com.pelbevia.client.htp.producer.HtpProducer;
import com.pelbevia.client.message.Message;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.springframework.beans.factory.DisposableBean;

/**
 * Producer for one topic: sends each message body, as UTF-8, to the topic the consumer of the same
 * exchange, queue and routing key subscribes to.
 */
public class HtpProducerQueueImpl extends BaseHtpQueue implements MessageProducerQueue, DisposableBean {

    /**
     * 发送主题
     */
    private final String topic;

    private final HtpProducer htpProducer;

    public HtpProducerQueueImpl(final ProducerQueueDefine define, TongHtpProperties tongHtpProperties) throws Exception {
        // The domain and topic are created before sending, as the consumer does before subscribing.
        initDomainAndQueue(tongHtpProperties, define.getExchangeName(), define.getQueueName(), define.getRoutingKey());
        String nameSrv = Arrays.stream(tongHtpProperties.getAddresses().split(",")).map(str -> str.startsWith("tcp://") ? str : "tcp://" + str).collect(Collectors.joining(","));
        HtpProducer producer = new HtpProducer(nameSrv);
        // The producer sends within DOMAIN, the same namespace initDomainAndQueue was given the
        // domain and topic for.
        producer.setNamespace(DOMAIN);
        producer.start();
        this.topic = getSubscribe(define.getExchangeName(), define.getQueueName(), define.getRoutingKey());
        // The fields are set only after start succeeds, so a failing start throws out of the
        // constructor and leaves no queue behind.
        this.htpProducer = producer;
    }

    @Override
    public void sendMessage(String messageBody) throws Exception {
        // A null body throws NullPointerException here, before anything is sent.
        htpProducer.send(new Message(topic, messageBody.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void destroy() throws Exception {
        // Spring calls this when the context closes.
        htpProducer.shutdown();
    }
}
