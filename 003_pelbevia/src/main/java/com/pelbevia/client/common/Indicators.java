/*
 * Reports counts of in-flight requests, and the async count alongside its maximum.
 */
package com.pelbevia.client.common;

public interface Indicators {
    int getInFlightAsyncRequestsNum();
    int getMaxInFlightAsyncRequestsNum();
    int getInFlightRequestsNum();
}
