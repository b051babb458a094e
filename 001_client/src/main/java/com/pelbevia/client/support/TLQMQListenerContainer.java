/*
 * Listener containers get DisposableBean, so Spring calls destroy when the context closes.
 */
package com.pelbevia.client.support;

import org.springframework.beans.factory.DisposableBean;

public interface TLQMQListenerContainer extends DisposableBean {}
