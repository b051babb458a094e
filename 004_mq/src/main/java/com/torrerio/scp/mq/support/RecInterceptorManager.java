package com.torrerio.scp.mq.support;

import java.util.List;

/**
 * Runs the receive interceptors in order: preHandle hands each one the body the one before it
 * returned.
 */
public class RecInterceptorManager {

    private final List<MessageRecInterceptor> interceptors;

    public RecInterceptorManager(List<MessageRecInterceptor> interceptors) {
        this.interceptors = interceptors;
    }

    /**
     * With no interceptors the body comes back unchanged; a null returned by one is handed on to
     * the next.
     */
    public String preHandle(String messageBody) {
        String body = messageBody;
        for (MessageRecInterceptor interceptor : interceptors) {
            body = interceptor.preHandle(body);
        }
        return body;
    }

    /**
     * Every interceptor gets the same body; an exception from one stops the ones after it.
     */
    public void afterCompletion(String messageBody) {
        for (MessageRecInterceptor interceptor : interceptors) {
            interceptor.afterCompletion(messageBody);
        }
    }
}
