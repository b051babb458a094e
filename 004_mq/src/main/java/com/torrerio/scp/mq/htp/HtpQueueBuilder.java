/*
 * Spring bean, active only under profile publicMQ, that makes HTP consumer and producer queues
 * from the define it is given and the shared HTP settings. At construction it gathers every
 * MessageRecInterceptor bean, in Spring order, into one manager and sets the RocksDB directory for
 * retry records. Each consumer receives this builder so that it can reach that manager.
 */
package com.torrerio.scp.mq.htp;

import com.torrerio.scp.mq.property.TongHtpProperties;
import com.torrerio.scp.mq.support.ConsumerQueueDefine;
import com.torrerio.scp.mq.support.MessageConsumerQueue;
import com.torrerio.scp.mq.support.MessageProducerQueue;
import com.torrerio.scp.mq.support.MessageQueueBuilder;
import com.torrerio.scp.mq.support.MessageRecInterceptor;
import com.torrerio.scp.mq.support.ProducerQueueDefine;
import com.torrerio.scp.mq.support.RecInterceptorManager;
import com.torrerio.scp.mq.utils.RocksDBUtil;

import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * HTP 队列适配器: builds the HTP consumer and producer queues from the settings, and holds the
 * receive interceptors (every MessageRecInterceptor bean, in order) and the retry store directory.
 */
@Component
@Profile("publicMQ")
public class HtpQueueBuilder implements MessageQueueBuilder {

    private final TongHtpProperties tongHtpProperties;

    private final RecInterceptorManager recInterceptorManager;

    public HtpQueueBuilder(TongHtpProperties tongHtpProperties, ObjectProvider<MessageRecInterceptor> interceptors) {
        this.tongHtpProperties = tongHtpProperties;
        // orderedStream sorts by @Order or Ordered; when there are no interceptor beans the list
        // is empty and the manager returns each body unchanged.
        this.recInterceptorManager = new RecInterceptorManager(interceptors.orderedStream().collect(Collectors.toList()));
        // RocksDBUtil keeps the path in a static field and reads it only when the database is
        // first opened, so this must run before any queue touches the store.
        RocksDBUtil.setPath(tongHtpProperties.getRocksdbPath());
    }

    @Override
    public MessageConsumerQueue buildConsumer(ConsumerQueueDefine define) throws Exception {
        return new HtpConsumerQueueImpl(this, define, tongHtpProperties);
    }

    @Override
    public MessageProducerQueue buildProducer(ProducerQueueDefine define) throws Exception {
        return new HtpProducerQueueImpl(define, tongHtpProperties);
    }

    public RecInterceptorManager getRecInterceptorManager() {
        return recInterceptorManager;
    }
}
