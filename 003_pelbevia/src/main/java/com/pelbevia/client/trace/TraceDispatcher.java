package com.pelbevia.client.trace;

/**
 * Takes trace records from the hooks and delivers them to the trace server.
 */
public interface TraceDispatcher {

    /**
     * The side a dispatcher traces.
     */
    enum Type {
        /**
         * The constant's name is written as the role field of each trace line.
         */
        PRODUCE,
        CONSUME
    }

    /**
     * Queues the record; a full queue drops it.
     */
    void append(TraceContext ctx);

    /**
     * Delivers what is queued, then stops.
     */
    void shutdown();
}
