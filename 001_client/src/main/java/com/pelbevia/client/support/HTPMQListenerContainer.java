package com.pelbevia.client.support;

import org.springframework.beans.factory.DisposableBean;

/**
 * An extension of {@link DisposableBean} for performing clean-up tasks in a
 * listener container.
 *
 */
public interface HTPMQListenerContainer extends DisposableBean {
}
