/*
 * A push consumer for one topic that hands each message body to a MessageQueueConsumer and keeps a
 * local retry store for failures. The constructor ensures the domain and topic exist, subscribes
 * and registers a listener, but delivery begins only when work() starts the consumer. Bodies whose
 * handling fails are written to a RocksDB column family named queue-name.retry under a key of
 * timestamp and remaining attempts; when retry is enabled, init() schedules a single-thread task
 * that re-delivers them, decrements the count on failure and deletes them on success or once the
 * count reaches zero. destroy() stops both the consumer and that task.
 */
package com.torrerio.scp.mq.htp;

import com.torrerio.scp.mq.property.TongHtpProperties;
import com.torrerio.scp.mq.support.ConsumerQueueDefine;
import com.torrerio.scp.mq.support.MessageConsumerExceptionProcess;
import com.torrerio.scp.mq.support.MessageConsumerQueue;
import com.torrerio.scp.mq.support.MessageQueueConsumer;
import com.torrerio.scp.mq.utils.RocksDBUtil;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.listener.ConsumeOrderlyStatus;
import com.pelbevia.client.consumer.listener.MessageListenerOrderly;
import com.pelbevia.client.htp.consumer.HTPPushConsumer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.util.StringUtils;

public class HtpConsumerQueueImpl extends BaseHtpQueue implements MessageConsumerQueue, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(HtpConsumerQueueImpl.class);

    /**
     * Static, so retry keys stay strictly increasing across all instances in the JVM: if the last
     * key time was 1000 and the clock also reads 1000, the next key uses 1001.
     */
    private static final AtomicLong LAST_RETRY_MILLIS = new AtomicLong();

    private TongHtpProperties tongHtpProperties;

    /**
     * 消费接口
     */
    private MessageQueueConsumer messageQueueConsumer;


    /**
     * 异常处理接口
     */
    private MessageConsumerExceptionProcess exceptionProcess;

    /**
     * 推模式消费者
     */
    private HTPPushConsumer htpPushConsumer;

    /**
     * 队列定义
     */
    private ConsumerQueueDefine consumerQueueDefine;

    /**
     * Supplies the receive interceptor manager used around each message when the definition
     * enables interceptors.
     */
    private HtpQueueBuilder htpQueueBuilder;

    /**
     * Created only by init() when retry is enabled; otherwise it stays null, which destroy()
     * checks.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

    /**
     * initDomainAndQueue runs first, so the domain and topic exist before the consumer subscribes.
     */
    public HtpConsumerQueueImpl(final HtpQueueBuilder htpQueueBuilder, final ConsumerQueueDefine define, TongHtpProperties tongHtpProperties) throws Exception {
        this.tongHtpProperties = tongHtpProperties;
        this.consumerQueueDefine = define;
        this.htpQueueBuilder = htpQueueBuilder;
        initDomainAndQueue(tongHtpProperties, define.getExchangeName(), define.getQueueName(), define.getRoutingKey());
        String nameSrv = Arrays.stream(tongHtpProperties.getAddresses().split(",")).map(str -> str.startsWith("tcp://") ? str : "tcp://" + str).collect(Collectors.joining(","));
        HTPPushConsumer consumer = new HTPPushConsumer(nameSrv);
        consumer.setNamespace(DOMAIN);
        //消费者订阅主题设置
        consumer.subscribe(getSubscribe(define.getExchangeName(), define.getQueueName(), define.getRoutingKey()));
        // Only FOUND pulls are processed, and every pull is reported as CONSUME_SUCCESS, so failed
        // bodies are recovered only through the local retry store.
        consumer.registerMessageListener((MessageListenerOrderly) (pullResult, context) -> {
            if (PullStatus.FOUND.equals(pullResult.getPullStatus())) {
                pullResult.getMsgFoundList().forEach(message -> {
                    String messageBody = null;
                    try {
                        // A decoding failure stores the still-null body for retry, and processing
                        // goes on with a null body.
                        messageBody = new String(message.getBody(), "utf-8");
                    } catch (Exception e) {
                        storeRetry(e, messageBody);
                    }
                    // With interceptors enabled, preHandle may replace the body before the
                    // consumer sees it, and afterCompletion receives that replaced body.
                    if (define.isInterceptor()) {
                        messageBody = this.htpQueueBuilder.getRecInterceptorManager().preHandle(messageBody);
                    }
                    try {
                        // Without a registered consumer the body is not handled, but the message
                        // still reaches the acknowledgement step.
                        if (messageQueueConsumer != null) {
                            messageQueueConsumer.recMessage(messageBody);
                        }
                    } catch (Exception e) {
                        logger.warn("message.onMessagqe", e);
                        // Consumer failures are logged and stored for retry with the full
                        // configured attempt count.
                        storeRetry(e, messageBody);
                    }
                    //判断是否使用拦截器
                    if (define.isInterceptor()) {
                        this.htpQueueBuilder.getRecInterceptorManager().afterCompletion(messageBody);
                    }
                    // With auto-acknowledge off, each message is acknowledged individually, even
                    // after a failure, and acknowledgement errors are only logged.
                    if (!consumer.getAutoAcknowledge()) {
                        try {
                            consumer.acknowledge(message);
                        } catch (Exception e) {
                            logger.warn("message.acknowledge", e);
                        }
                    }
                });
            }
            return ConsumeOrderlyStatus.CONSUME_SUCCESS;
        });
        this.htpPushConsumer = consumer;
        // Starts the retry task, if enabled, at construction time, independent of work().
        init();
    }

    /**
     * 重试成功后删除记录
     */
    private void successHandle(String messageBody, String key) {
        // Runs after a successful re-delivery: the record is deleted only if its key still holds a
        // non-empty value; store errors are logged and ignored.
        if (consumerQueueDefine.isRetry()) {
            try {
                String cfName = consumerQueueDefine.getQueueName() + ".retry";
                int retryNum = consumerQueueDefine.getRetryNum();
                String msg = RocksDBUtil.get(cfName, key);
                if (!StringUtils.isEmpty(msg)) {
                    logger.info("消费者；{} key：{}，接受成功，删除纪录", consumerQueueDefine.getQueueName() + ".delay", key, retryNum);
                    RocksDBUtil.delete(cfName, key);
                }
            } catch (Exception e) {
                logger.error("重试机制 RockDB warn!");
            }
        }
    }

    /**
     * After a failed re-delivery the record moves to a key with one fewer attempt and the same
     * timestamp, e.g. "1000:3" becomes "1000:2". Writing before deleting means an exception
     * between the two leaves the body under at least one key. An empty or null body leaves the
     * record unchanged.
     */
    private void exceptionHandle(Exception e, String messageBody, String key) {
        if (consumerQueueDefine.isRetry()) {
            String cfName = consumerQueueDefine.getQueueName() + ".retry";
            int retryNum = consumerQueueDefine.getRetryNum();
            try {
                if (!StringUtils.isEmpty(messageBody)) {
                    //切分key
                    String[] split = key.split(":");
                    String time = split[0];
                    int num = Integer.parseInt(split[1]);
                    num--;
                    String newKey = time + ":" + num;
                    RocksDBUtil.put(cfName, newKey, messageBody);
                    RocksDBUtil.delete(cfName, key);
                    logger.info("消费者者；{} 执行重试任务 key:{},重试次数：{}，最大次数：{}", consumerQueueDefine.getQueueName() + ".delay", newKey, num, retryNum);
                }
            } catch (Exception ex) {
                logger.error("重试机制 RockDB warn!");
            }
        }
    }

    /**
     * First failure for a body: it is stored under a new unique key carrying the full retryNum,
     * e.g. "1001:3" with retryNum 3; if the store throws, the error is logged and the body is not
     * kept.
     */
    private void storeRetry(Exception e, String messageBody) {
        try {
            long timeMillis = LAST_RETRY_MILLIS.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
            int retryNum = consumerQueueDefine.getRetryNum();
            String cfName = consumerQueueDefine.getQueueName() + ".retry";
            String newKey = timeMillis + ":" + retryNum;
            RocksDBUtil.put(cfName, newKey, messageBody);
            logger.info("消费者者；{} 初次 执行重试任务 key:{}", consumerQueueDefine.getQueueName() + ".delay", newKey);
        } catch (Exception ex) {
            logger.error("重试机制 RockDB warn!");
        }
    }

    private static ConsumerAck getAck(ModeType modeType, PullResult pullResult) {
        ConsumerAck consumerAck = new ConsumerAck();
        consumerAck.setTopic(pullResult.getTopic());
        consumerAck.setGroupName(pullResult.getGroupName());
        consumerAck.setDomain(pullResult.getDomain());
        consumerAck.setMinConsumeQueueOffset(pullResult.getMinConsumeQueueOffset());
        consumerAck.setMaxConsumeQueueOffset(pullResult.getMaxConsumeQueueOffset());
        consumerAck.setConsumeHistoryOffset(pullResult.getConsumeHistoryOffset());
        consumerAck.setAckNum(pullResult.getMsgFoundList().size());
        if (modeType == ModeType.QUEUE) {
            int queueId = 0;
            if (pullResult != null && pullResult.getMsgFoundList().size() > 0) {
                queueId = Integer.parseInt(pullResult.getMsgFoundList().get(0).getProperties().get("PRIORITY"));
            }
            consumerAck.setQueueId(queueId);
        } else {
            consumerAck.setQueueId(pullResult.getQueueId());
        }
        consumerAck.setConsumerId(pullResult.getConsumerId());
        consumerAck.setClientId(pullResult.getClientId());
        return consumerAck;
    }

    /**
     * The consumer field is read at delivery time, so it can be set after construction; until then
     * bodies reach no handler.
     */
    @Override
    public void setMessageQueueConsumer(MessageQueueConsumer queueConsumer) {
        this.messageQueueConsumer = queueConsumer;
    }

    /**
     * Only the retry task calls this handler, just before the record's count is decremented.
     */
    @Override
    public void setExceptionProcess(MessageConsumerExceptionProcess exceptionProcess) {
        this.exceptionProcess = exceptionProcess;
    }

    @Override
    public void work() throws Exception {
        if (htpPushConsumer != null) {
            htpPushConsumer.start();
        }
    }

    /**
     * The push consumer and the retry executor created in init() are shut down.
     */
    @Override
    public void destroy() throws Exception {
        if (htpPushConsumer != null) {
            htpPushConsumer.shutdown();
        }
        if (scheduledThreadPoolExecutor != null) {
            scheduledThreadPoolExecutor.shutdown();
        }
    }

    /**
     * When retry is enabled, a single-thread executor scans queue-name.retry every retryInterval
     * minutes, first after one interval. The whole scan is wrapped in a catch because an exception
     * escaping scheduleAtFixedRate's task would cancel all later runs.
     */
    public void init() {
        if (consumerQueueDefine.isRetry()) {
            scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
            logger.info("------------------消费者者；{} 循环执行初始化----------------------------", consumerQueueDefine.getQueueName() + ".delay");
            long loopTime = consumerQueueDefine.getRetryInterval();
            scheduledThreadPoolExecutor.scheduleAtFixedRate(() -> {
                try {
                    String cfName = consumerQueueDefine.getQueueName() + ".retry";
                    List<String> allKey = RocksDBUtil.getAllKey(cfName);
                    for (String key : allKey) {
                        //切分key
                        String[] split = key.split(":");
                        String time = split[0];
                        int num = Integer.parseInt(split[1]);
                        // A count of 3 allows three re-deliveries: failures take it 3 to 2 to 1 to
                        // 0, and the next scan then deletes the record.
                        if (num > 0) {
                            logger.info("消费者者；{} 循环执行延迟任务key:{}", consumerQueueDefine.getQueueName() + ".delay", key);
                            String msg = RocksDBUtil.get(cfName, key);
                            try {
                                // With no consumer registered, the record stays unchanged and is
                                // logged again on every scan.
                                if (messageQueueConsumer != null) {
                                    messageQueueConsumer.recMessage(msg);
                                    successHandle(msg, key);
                                } else {
                                    logger.warn("未发现先队列消费接口:{}", msg);
                                }
                            } catch (Exception e) {
                                if (exceptionProcess != null) {
                                    exceptionProcess.exceptionHandle(e, msg);
                                }
                                exceptionHandle(e, msg, key);
                            }
                        } else if (num == 0) {
                            // 重试次数用尽，删除记录
                            logger.info("消费者者；{} 执行重试任务 key:{},超过重试次数：{}，直接删除", consumerQueueDefine.getQueueName() + ".delay", key, consumerQueueDefine.getRetryNum());
                            RocksDBUtil.delete(cfName, key);
                        }
                    }
                } catch (Exception e) {
                    logger.error("消费者者-循环执行初始化异常：", e);
                }
            }, loopTime, loopTime, TimeUnit.MINUTES);
        }
    }
}
