/*
 * Gives the generic consumer lifecycle listener the HTPPushConsumer type and adds no methods of
 * its own.
 */
package com.pelbevia.client.core;

import com.pelbevia.client.htp.consumer.HTPPushConsumer;
import com.pelbevia.client.support.HTPConsumerLifecycleListener;

public interface HTPPushConsumerLifecycleListener extends HTPConsumerLifecycleListener<HTPPushConsumer> {
}
