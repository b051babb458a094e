package com.pelbevia.v2.client.common;

import com.pelbevia.v2.client.consumer.common.SubscriptionData;

public class FilterAPI {

    /**
     * 根据表达式和主题创建订阅分组
     * @param expression 表达式参数
     * @param topic   订阅主题
     * @return 订阅分组
     */
    public static SubscriptionData buildSubscriptionData(String expression, String topic) {
        // The topic and expression are stored as given, with no parsing or checks.
        SubscriptionData subscriptionData = new SubscriptionData();
        subscriptionData.setTopic(topic);
        subscriptionData.setExpression(expression);
        return subscriptionData;
    }

    /**
     * 根据主题创建订阅分组
     * @param topic   订阅主题
     * @return 订阅分组
     */
    public static SubscriptionData buildSubscriptionData(String topic) {
        SubscriptionData subscriptionData = new SubscriptionData();
        subscriptionData.setTopic(topic);
        return subscriptionData;
    }

    /**
     * 根据重试主题创建订阅分组
     * @param topic   订阅主题
     * @return 订阅分组
     */
    public static SubscriptionData buildSubscriptionDataByRetryTopic(String topic) {
        // Marks the subscription as not created, unlike the other builders, which leave that flag
        // at its default.
        SubscriptionData subscriptionData = new SubscriptionData();
        subscriptionData.setTopic(topic);
        subscriptionData.setCreated(false);
        return subscriptionData;
    }

    /**
     * 根据主题和正则标记创建订阅分组
     * @param topic   订阅主题
     * @param regex   是否正则表达式
     * @return 订阅分组
     */
    public static SubscriptionData buildSubscriptionData(String topic, boolean regex) {
        // The regex flag tells the consumer to treat topic as a pattern instead of a literal name.
        SubscriptionData subscriptionData = new SubscriptionData();
        subscriptionData.setTopic(topic);
        subscriptionData.setUseRegex(regex);
        return subscriptionData;
    }

}
