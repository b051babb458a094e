package com.torrerio.scp.mq.support;

/**
 * 接收拦截器: a bean of this type is called around every received message of a consumer queue
 * whose define has the interceptor switched on.
 */
public interface MessageRecInterceptor {

    /**
     * Called before the consumer; the body it returns is what the consumer receives.
     */
    String preHandle(String messageBody);

    /**
     * Called after the consumer, also when the consumer failed.
     */
    void afterCompletion(String messageBody);
}
