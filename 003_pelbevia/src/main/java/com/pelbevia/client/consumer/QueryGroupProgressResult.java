package com.pelbevia.client.consumer;

/**
 * The consume progress a broker reports for a consumer group on one topic.
 */
public class QueryGroupProgressResult {
}
