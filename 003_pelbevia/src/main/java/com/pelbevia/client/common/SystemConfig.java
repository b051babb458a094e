/*
 * Shared length, size, count and port limits for the client. As interface fields they are
 * implicitly public static final, so any class can read them directly or by implementing the
 * interface.
 */
package com.pelbevia.client.common;

public interface SystemConfig {

	//常量定义

	/**
	 * 客户端编号最大长度
	 * */
	int TLQ9_MAX_CLIENT_ID_LEN = 8;

	/**
	 * BROKER 编号最大长度
	 * */
	int TLQ9_MAX_BROKER_ID_LEN = 64;

	/**
	 * 主题名称最大长度
	 * */
	int TLQ9_MAX_TOPIC_LEN = 128;

	/**
	 * 域名充许的最大长度
	 */
	int TLQ9_MAX_DOMAIN_LEN = 64;

	/**
	 * 消息ID字符串长度
	 * */
	int TLQ9_MAX_MSG_ID_LEN = 64;

	/**
	 * 组名充许的最大长度
	 */
	int TLQ9_MAX_GROUP_LEN = 64;

	/**
	 * 生产者ID最大长度
	 */
	int TLQ9_MAX_PRODUCER_ID = 64;

	/**
	 * 消费者ID最大长度
	 */
	int TLQ9_MAX_CONSUMER_ID = 64;

	/**
	 * 消息属性最大长度 64K
	 * */
	int TLQ9_MAX_PROPERTY_LEN = 0x00FFFF;

	/**
	 * 消息体最大长度 4M
	 * */
	int TLQ9_MAX_MSG_LEN = 4*1024*1024;

	/**
	 * 0x00FFFF is 65535, one byte short of a full 64K (65536), the same value as
	 * TLQ9_MAX_PROPERTY_LEN.
	 */
	int TLQ9_MAX_MSG_ATTR_LEN = 0x00FFFF;
	/**
	 * UDP传输的最大长度
	 */
	int TLQ9_UDP_MAX_MSG_LEN = 1500;

	/**
	 * pull消费一批消息时消息的最大条数
	 */
	int TLQ9_MAX_PULL_NUM = 2000;

	int TLQ9_MIN_PORT = 1024;

	/**
	 * 65535 is the largest TCP/UDP port number; TLQ9_MIN_PORT sits just above the well-known ports
	 * 0 to 1023.
	 */
	int TLQ9_MAX_PORT = 65535;
	//服务名称，目标域名，生产者id，消费者id，topic, group,clientid的长度

	int TLQ9_MAX_SVCNAME_LEN = 256;


	int TLQ9_MAX_FILE_NAME_LEN = 255;

	int TLQ9_MAX_FILE_PATH_LEN = 512;

	int TLQ9_MAX_FILE_PATH_AND_NAME_LEN = 512;

	int TLQ9_MAX_REGEX_TOPIC_LEN = 4096;
}
