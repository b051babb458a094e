/*
 * Empty marker type extended by the concurrent, orderly and topic-change listener interfaces.
 */
package com.pelbevia.client.consumer.listener;

public interface MessageListener {
}
