/*
 * Per-run context given to a pull task: the consumer to pull with and the delay in milliseconds
 * before the task runs again.
 */
package com.pelbevia.client.consumer;

public class PullTaskContext {
    /**
     * Stays at 200 ms unless the callback changes it. The schedule service forces 1000 ms after a
     * callback throws.
     */
    private int pullNextDelayTimeMillis = 200;
    private ITLQPullConsumer itlqPullConsumer;

    public int getPullNextDelayTimeMillis() {
        return pullNextDelayTimeMillis;
    }

    public void setPullNextDelayTimeMillis(int pullNextDelayTimeMillis) {
        this.pullNextDelayTimeMillis = pullNextDelayTimeMillis;
    }

    public ITLQPullConsumer getItlqPullConsumer() {
        return itlqPullConsumer;
    }

    public void setItlqPullConsumer(ITLQPullConsumer itlqPullConsumer) {
        this.itlqPullConsumer = itlqPullConsumer;
    }
}
