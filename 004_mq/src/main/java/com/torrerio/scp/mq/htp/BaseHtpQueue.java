/*
 * Shared helpers for queues built on the HTP client: they map an exchange, queue and routing key
 * to one dot-separated topic name, start an admin manager from connection properties, and make
 * sure the fixed communication domain and that topic exist before a subclass subscribes. Each
 * helper starts its own manager and shuts it down on its normal path.
 */
package com.torrerio.scp.mq.htp;

import com.torrerio.scp.mq.property.TongHtpProperties;
import com.torrerio.scp.mq.support.QueueBuilder;
import com.pelbevia.client.admin.TLQManager;
import com.pelbevia.client.common.TopicType;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.exception.RemotingException;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public abstract class BaseHtpQueue extends QueueBuilder {

    private static final Logger logger = LoggerFactory.getLogger(BaseHtpQueue.class);

    /**
     * 通信域
     */
    protected static final String DOMAIN = "supermap";

    /**
     * Hyphens become dots, e.g. "my-queue" gives "my.queue", so each part adds only dot-separated
     * segments to the topic name.
     */
    private static String conventName(String name) {
        return name.replace("-", ".");
    }

    /**
     * 获取消费队列端订阅字符串
     */
    protected static String getSubscribe(String exchangeName, String queueName, String routingKey) {
        // Empty or null parts are skipped and the rest joined with dots: qcu1, lq1, test give
        // "qcu1.lq1.test"; an empty exchange with lq1 and test gives "lq1.test"; all three empty
        // give an empty string.
        StringBuilder sb = new StringBuilder();
        boolean isStart = false;
        if (!StringUtils.isEmpty(exchangeName)) {
            sb.append(conventName(exchangeName));
            isStart = true;
        }
        if (!StringUtils.isEmpty(queueName)) {
            if (isStart) {
                sb.append(".").append(conventName(queueName));
            } else {
                sb.append(conventName(queueName));
                isStart = true;
            }
        }
        if (!StringUtils.isEmpty(routingKey)) {
            if (isStart) {
                sb.append(".").append(conventName(routingKey));
            } else {
                sb.append(conventName(routingKey));
            }
        }
        return sb.toString();
    }

    public TLQManager tlqManager(TongHtpProperties htpProperties) throws TLQClientException {
        TLQManager tlqManager = new TLQManager();
        if (!htpProperties.getAddresses().startsWith("tcp://")) {
            htpProperties.setAddresses("tcp://" + htpProperties.getAddresses());
        }
        tlqManager.setNamesrvAddr(htpProperties.getAddresses());
        if (!StringUtils.isEmpty(htpProperties.getUsername())) {
            tlqManager.setUsername(htpProperties.getUsername());
        }
        if (!StringUtils.isEmpty(htpProperties.getPassword())) {
            tlqManager.setPassword(htpProperties.getPassword());
        }
        tlqManager.start();
        return tlqManager;
    }

    /**
     * 初始化域和队列（topic）
     *
     * @param tongHtpProperties
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQClientException
     */
    protected void initDomainAndQueue(TongHtpProperties tongHtpProperties, String exchangeName, String queueName, String routingKey) throws RemotingException, InterruptedException, TLQClientException {
        // A check that throws falls back to a direct create, and a failed create is only logged,
        // so this method continues past domain or topic errors; the topic is created as a normal
        // topic in the fixed domain under the getSubscribe name.
        TLQManager tlqManager = tlqManager(tongHtpProperties);
        // 查看是否创建通信域
        try {
            if (!tlqManager.queryDomainExist(DOMAIN)) {
                tlqManager.createDomain(DOMAIN);
            }
        } catch (Exception e) {
            try {
                tlqManager.createDomain(DOMAIN);
            } catch (Exception e1) {
                logger.error("创建通信域失败", e1.getMessage());
            }
        }
        try {
            if (!tlqManager.queryTopicExist(getSubscribe(exchangeName, queueName, routingKey), DOMAIN)) {
                tlqManager.createTopic(getSubscribe(exchangeName, queueName, routingKey), TopicType.NORMAL, DOMAIN);
            }
        } catch (Exception e) {
            try {
                tlqManager.createTopic(getSubscribe(exchangeName, queueName, routingKey), TopicType.NORMAL, DOMAIN);
            } catch (Exception e1) {
                logger.error("创建通信域失败", e1.getMessage());
            }
        }
        tlqManager.shutdown();
    }

    /**
     * 获取Topic
     *
     * @param domain 通信域
     */
    protected List<String> listTopic(TongHtpProperties htpProperties, String domain) {
        // Any failure, including connecting, is logged and yields an empty immutable list instead
        // of an exception.
        try {
            TLQManager tlqManager = tlqManager(htpProperties);
            List<String> topicsList = tlqManager.fetchDomainTopicInfos(domain);
            tlqManager.shutdown();
            return topicsList;
        } catch (Exception e) {
            logger.error("获取topiclist异常", e.getMessage());
        }
        return Collections.emptyList();
    }

}
