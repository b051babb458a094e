package com.torrerio.scp.mq.support;

/**
 * Base class of the queue implementations a MessageQueueBuilder builds.
 */
public abstract class QueueBuilder {
}
