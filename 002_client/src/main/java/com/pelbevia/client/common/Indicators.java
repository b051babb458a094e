/*
 * Reports request load: async requests in flight against their maximum, plus all requests in
 * flight.
 */
package com.pelbevia.client.common;

public interface Indicators {
    /**
     * 获取正在处理中的异步请求数量
     */
    int getInFlightAsyncRequestsNum();

    /**
     * 获取最大可以正在处理中的异步请求数量
     */
    int getMaxInFlightAsyncRequestsNum();

    /**
     * 获取正在处理的请求数量
     */
    int getInFlightRequestsNum();
}
