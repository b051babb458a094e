package com.pelbevia.client.common;

/**
 * A topic of a zone (domain) as the name server's older topic requests carry it; CNTopicZoneInfo
 * pairs it with its hash position.
 */
public class CNTopicZoneDataInfo {
}
