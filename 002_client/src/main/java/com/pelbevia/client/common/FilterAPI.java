package com.pelbevia.client.common;

import com.pelbevia.client.consumer.common.SubscriptionData;

/**
 * Static helpers that build subscription entries for a topic or queue name.
 */
public class FilterAPI {

    /**
     * 创建订阅消息实体 指定 订阅表达式 topic/队列名
     *
     * @param expression 订阅表达式
     * @param topic      主题 队列名
     * @return 订阅参数
     */
    public static SubscriptionData buildSubscriptionData(String expression, String topic) {
        SubscriptionData subscriptionData = new SubscriptionData();
        subscriptionData.setTopicOrQueue(topic);
        subscriptionData.setExpression(expression);
        return subscriptionData;
    }

    /**
     * 构建订阅信息
     *
     * @param topic 主题 队列名
     * @return 订阅参数
     */
    public static SubscriptionData buildSubscriptionData(String topic) {
        // No expression is set here, so it stays at whatever SubscriptionData defaults to.
        SubscriptionData subscriptionData = new SubscriptionData();
        subscriptionData.setTopicOrQueue(topic);
        return subscriptionData;
    }
}
