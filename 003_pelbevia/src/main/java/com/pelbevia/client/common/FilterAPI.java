/*
 * Static factories that each build a new SubscriptionData with its topic or queue set. Each
 * overload sets at most one more field: a filter expression, a regex flag, or created set to false
 * for a retry topic. Any field a factory does not set keeps whatever default SubscriptionData
 * gives it.
 */
package com.pelbevia.client.common;

import com.pelbevia.client.consumer.common.SubscriptionData;

public class FilterAPI {

    public static SubscriptionData buildSubscriptionData(String expression, String topic) {

        SubscriptionData subscriptionData = new SubscriptionData();
        subscriptionData.setTopicOrQueue(topic);
        subscriptionData.setExpression(expression);
        return subscriptionData;
    }

    /**
     * 构建主题匹配订阅
     * */
    public static SubscriptionData buildSubscriptionData(String topic) {

        SubscriptionData subscriptionData = new SubscriptionData();
        subscriptionData.setTopicOrQueue(topic);
        return subscriptionData;
    }

    /**
     * 根据重试主题创建订阅分组
     * @param topic   订阅主题
     * @return 订阅分组
     */
    public static SubscriptionData buildSubscriptionDataByRetryTopic(String topic) {
        SubscriptionData subscriptionData = new SubscriptionData();
        subscriptionData.setTopicOrQueue(topic);
        // Only this factory touches created. The other factories leave it at SubscriptionData's
        // default.
        subscriptionData.setCreated(false);
        return subscriptionData;
    }

    public static SubscriptionData buildSubscriptionData(String topic,boolean regex) {

        SubscriptionData subscriptionData = new SubscriptionData();
        subscriptionData.setTopicOrQueue(topic);
        // The flag is stored as given; no check here ties it to what the topic string contains.
        subscriptionData.setUseRegex(regex);
        return subscriptionData;
    }

}
