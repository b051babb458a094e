package com.pelbevia.client.latency;

/**
 * Tracks availability per key. TLQFaultStrategy uses String broker identifiers as keys, passed as
 * the name arguments.
 */
public interface LatencyFaultTolerance<T> {
    /**
     * 更新出现问题的服务
     *
     * @param name            brokerName
     * @param currentLatency  currentLatency
     * @param notAvailableDuration notAvailableDuration
     */
    void updateFaultItem(final T name, final long currentLatency, final long notAvailableDuration);

    /**
     * Update delay item.
     *
     * @param name         the name
     * @param endTimeStamp the end time stamp
     * @param delayTime    the delay time
     */
    void updateDelayItem(final T name, final long endTimeStamp, final long delayTime);
    
    /**
     * Delay broker is available boolean.
     *
     * @param name the name
     * @return the boolean
     */    
    boolean delayBrokerIsAvailable(final T name);

    /**
     * 是否可用
     *
     * @param name brokerName
     * @return boolean
     */
    boolean isAvailable(final T name);

    /**
     * 删除无用服务
     *
     * @param name brokerName
     */
    void remove(final T name);

    /**
     * 随机拿一个服务，拿不到就拿第一个
     *
     * @return T t
     */
    T pickOneAtLeast();
}
