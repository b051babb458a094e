/*
 * Describes one subscription: the topic or queue name and an optional filter expression whose type
 * defaults to SQL92. It also holds a message filter object owned by the instance and flags for
 * unsubscribing, pattern topics and creation state. It is a plain mutable holder without
 * validation.
 */
package com.pelbevia.client.consumer.common;

import com.pelbevia.client.filter.ExpressionMessageFilter;

public class SubscriptionData {
    private String expressionType = "SQL92"; // 对Topic过滤的方式,默认为"SQL92"
    private String expression;  // 过滤条件
    private String topicOrQueue;
    /**
     * Created with each instance and never replaced, since there is no setter, so getFilter
     * returns the same object every time.
     */
    private ExpressionMessageFilter filter = new ExpressionMessageFilter();  // 消息过滤器
    private boolean unSubscribe = false;
    /**
     * The topic is a pattern to match topic names against, not a name.
     */
    private boolean useRegex = false;
    /**
     * False only for a retry-topic subscription whose route the consumer has not set up yet.
     */
    private boolean created = true;
    /**
     * Leaves topicOrQueue and expression null until they are set.
     */
    public SubscriptionData(){

    }

    /**
     * The expression stays null here, so only the topic or queue is given.
     */
    public SubscriptionData(String topicOrQueue){
        this.topicOrQueue = topicOrQueue;
    }

    /**
     * The expression comes first and the topic or queue name second; swapping the two arguments
     * still compiles but stores the wrong values.
     */
    public SubscriptionData(String expression,String topicOrQueue){
        this.expression = expression;
        this.topicOrQueue = topicOrQueue;
    }

    public String getExpressionType() {
        return expressionType;
    }

    public void setExpressionType(String expressionType) {
        this.expressionType = expressionType;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getTopicOrQueue() {
        return topicOrQueue;
    }

    public void setTopicOrQueue(String topicOrQueue) {
        this.topicOrQueue = topicOrQueue;
    }

    public ExpressionMessageFilter getFilter() {
        return filter;
    }

    public boolean isUnSubscribe() {
        return unSubscribe;
    }

    public void setUnSubscribe(boolean unSubscribe) {
        this.unSubscribe = unSubscribe;
    }

    public void setUseRegex(boolean useRegex) {
        this.useRegex = useRegex;
    }

    public boolean isCreated() {
        return created;
    }

    public void setCreated(boolean created) {
        this.created = created;
    }
}
