package com.pelbevia.client.common;

/**
 * One topic's route entry of a domain; TopicRouteSet groups them per domain.
 */
public class TopicRouteInfo {
}
