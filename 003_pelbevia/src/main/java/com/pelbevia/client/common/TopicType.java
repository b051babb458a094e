/*
 * Topic kinds passed to TLQManager.createTopic, as TlqTemplateTest does with NORMAL.
 */
package com.pelbevia.client.common;

public enum TopicType {
	NORMAL, BACKUP
}
