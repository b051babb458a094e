package com.pelbevia.client.trace;

/**
 * What a trace record tells: a message sent, taken before or after consumption, acked or nacked.
 */
public enum TraceType {
    /**
     * These names appear as written in the _msg text of each trace line.
     */
    client_pub,
    client_sub_before,
    client_sub_after,
    client_ack,
    client_nack
}
