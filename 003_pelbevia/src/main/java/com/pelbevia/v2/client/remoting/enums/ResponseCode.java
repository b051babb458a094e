/*
 * Lists the numeric status codes a remote call can return. Each constant binds a ResponseCodeType
 * source, an integer code and an English message. The codes are grouped in numeric blocks by
 * subject: most broker codes are below 10000, NAMESVR codes run from 10001 to 10030, and a few
 * extra codes such as -1, 403 and 11003 come last. Two static lookups scan the constants in
 * declaration order. One maps a source and a code to a message, and the other maps a code alone to
 * a constant. All three fields have public setters, so changing a constant alters every later
 * lookup in the running program.
 */
package com.pelbevia.v2.client.remoting.enums;

public enum ResponseCode {

	// Broker
	SUCCESS(ResponseCodeType.BROKER, 0, "success"),
	FAIL(ResponseCodeType.BROKER, 1, "fail"),
	CB_NO_ENOUGH_MEMORY(ResponseCodeType.BROKER, 2,  "Out of memory"),
	CB_REQUEST_TIMEOUT(ResponseCodeType.BROKER, 3,  "The request timed out"),
	CB_OUTOF_DISK_SPACE(ResponseCodeType.BROKER, 4,  "Insufficient disk space"),
	CB_INVALID_PARAMETER(ResponseCodeType.BROKER, 5,  "The parameter check is illegal"),

	/**
	 * Broker codes step by hundreds per subject: 100s for topics, 200s for namespaces, 300s for
	 * service names, 400s for consumers, and so on up to the 2000s for request and reply.
	 */
	CB_TOPIC_NOT_EXIST(ResponseCodeType.BROKER, 100,  "The topic does not exist"),
	CB_TOPIC_ALREADY_EXIST(ResponseCodeType.BROKER, 101,  "The topic already exists"),

	CB_DOMAIN_NOT_EXIST(ResponseCodeType.BROKER, 200,  "The namespace does not exist"),
	CB_DOMAIN_ALREADY_EXIST(ResponseCodeType.BROKER, 201,  "The namespace already exists"),
	CB_DOMAIN_COUNT_EXCEED_LICENSE(ResponseCodeType.BROKER, 202,  "The number of namespaces exceeds the maximum number of licenses"),
	CB_DOMAIN_NAME_INVALID(ResponseCodeType.BROKER, 203,  "The domain name is illegal and can only contain letters, numbers, and . _ -"),

	CB_SCVNAME_NOT_EXIST(ResponseCodeType.BROKER, 300,  "The service name does not exist"),
	CB_SVCNAME_ADD_ERROR(ResponseCodeType.BROKER, 301,  "Failed to add the service name"),
	CB_SVCNAME_HAS_ADVERTISED(ResponseCodeType.BROKER, 302,  "The service name has been published"),
	CB_SVCNAME_NOT_ADVERTISE(ResponseCodeType.BROKER, 303,  "The service name is not published"),

	CB_CONSUME_HAS_REGISTER(ResponseCodeType.BROKER, 400,  "The consumer is registered"),
	CB_CONSUMER_NOT_REGISTER(ResponseCodeType.BROKER, 401,  "The consumer is not registered"),

	CB_PRODUCER_HAS_REGISTER(ResponseCodeType.BROKER, 500,  "The producer is already registered"),
	CB_PRODUCER_NOT_REGISTER(ResponseCodeType.BROKER, 501,  "The producer is not registered"),

	CB_COMMITLOG_ERROR(ResponseCodeType.BROKER, 600,  "An error occurred while saving the message"),

	CB_MESSAGE_NOT_FOUND(ResponseCodeType.BROKER, 700,  "There is currently no message on the topic"),
	CB_MSG_DELETE(ResponseCodeType.BROKER, 701,  "The message is deleted, and the offset specified when pulling the message is less than the subject minimum offset"),
	CB_MSG_OFFSET_OVERFLOW(ResponseCodeType.BROKER, 702,  "When pulling a message, specify that the offset is greater than the maximum displacement of the topic"),
	CB_MSG_REACHED_TOPIC_END(ResponseCodeType.BROKER, 703,  "The topic message has been consumed to the end"),
	CB_MSG_WAITACK(ResponseCodeType.BROKER, 704,  "The consumer has assigned a message, and there is still a message that has not been returned to the ACK"),

	CB_SCHEDULED_TIME_EXCEEDS_LIMIT(ResponseCodeType.BROKER, 705,  "The timer exceeds the timer limit"),
	CB_SCHEDULED_TIME_PRECEDES_SYS(ResponseCodeType.BROKER, 706,  "The timing time is less than the broker system time"),
	CB_SCHEDULED_MSG_NUM_EXCEEDED(ResponseCodeType.BROKER, 707,  "The number of scheduled messages exceeds the limit"),

	CB_RESOURCE_BUSY(ResponseCodeType.BROKER, 800,  "Resources are busy"),

	CB_CONN_REG_MULTIPLE(ResponseCodeType.BROKER, 900,  "Connect to duplicate registrations"),
	CB_CONN_REG_FORBID(ResponseCodeType.BROKER, 901,  "The connection is forbidden to register"),
	CB_SESSION_NOT_REGISTER(ResponseCodeType.BROKER, 902,  "The connection is not registered"),
	CB_CLIENT_COUNT_EXCEED_LICENSE(ResponseCodeType.BROKER, 910,  "The number of clients exceeds the license limit"),

	CB_RAFT_NOT_LEADER(ResponseCodeType.BROKER, 1000,  "The message requesting node is not a leader node"),
	CB_RAFT_LEADERSHIP_LOST(ResponseCodeType.BROKER, 1001,  "raft leader node status switching"),
	CB_RAFT_BROKER_STOP(ResponseCodeType.BROKER, 1002,  "raft node stop"),

	CB_PUSH_MSG_RSP_NO_MSG(ResponseCodeType.BROKER, 1100,  "Push Service Response - No Message"),
	CB_PUSH_MSG_RSP_HAS_MSG(ResponseCodeType.BROKER, 1101,  "Push Service Response - There is a message"),
	CB_PUSH_MSG_RSP_TIMEOUT(ResponseCodeType.BROKER, 1102,  "Push Service Response - Task timed out"),

	CB_GROUP_IN_CONSUMING(ResponseCodeType.BROKER, 1200,  "There are consumers in the consumer group who are spending"),
	CB_CONSUMEQUEUE_INFO_NOT_EXIST(ResponseCodeType.BROKER, 1201,  "The consumption index does not exist"),
	CB_GROUP_NO_SPACE(ResponseCodeType.BROKER, 1202,  "The consumer group space is full"),
	CB_GROUP_NOT_EXIST(ResponseCodeType.BROKER, 1203,  "The consumer group does not exist"),

	CB_ACCOUNT_ALREADY_EXIST(ResponseCodeType.BROKER, 1500,  "The account already exists"),
	CB_ACCOUNT_NOT_EXIST(ResponseCodeType.BROKER, 1501,  "The account does not exist"),
	CB_WADDR_ALREADY_INCLUDED(ResponseCodeType.BROKER, 1502,  "The whitelist address already exists"),
	CB_WADDR_NOT_EXIST(ResponseCodeType.BROKER, 1503,  "The whitelist does not exist"),
	CB_AUTH_FAILED(ResponseCodeType.BROKER, 1504,  "Account authentication failed"),
	CB_WADDR_NUM_EXCEED(ResponseCodeType.BROKER, 1505,  "The total number of whitelists exceeds the limit"),
	CB_ACCOUNT_LEN_INVALID(ResponseCodeType.BROKER, 1506,  "The length of the account is invalid, with a maximum of 128 bytes"),
	CB_SECRET_LEN_INVALID(ResponseCodeType.BROKER, 1507,  "The length of the account password is invalid, ranging from 8 to 20 bytes"),

	CB_PERM_ADMIN_DENY(ResponseCodeType.BROKER, 1508,  "There are no administrative privileges"),
	CB_PERM_GROUP_DENY(ResponseCodeType.BROKER, 1509,  "The group has no access"),
	CB_PERM_DOMAIN_DENY(ResponseCodeType.BROKER, 1510,  "The namespace has no access permissions"),
	CB_PERM_TOPIC_DENY(ResponseCodeType.BROKER, 1511,  "The theme has no access permissions"),

	CB_REQUESTOR_HAS_REGISTER(ResponseCodeType.BROKER, 2000,  "The requestor is already registered"),
	CB_REQUESTOR_NOT_REGISTER(ResponseCodeType.BROKER, 2001,  "The requestor is not registered"),
	CB_REPLIER_HAS_REGISTER(ResponseCodeType.BROKER, 2002,  "The respondent is already registered"),
	CB_REPLIER_NOT_REGISTER(ResponseCodeType.BROKER, 2003,  "The respondent is not registered"),
	CB_REQRPL_SERVICE_CLOSE(ResponseCodeType.BROKER, 2004,  "The request answering service is not turned on or turned off"),
	CB_REPLIER_ADD_ERROR(ResponseCodeType.BROKER, 2005,  "Respondent add failed"),
	CB_REPLIER_TID_INVALID(ResponseCodeType.BROKER, 2006,  "The respondent TID is invalid"),
	CB_REQUEST_FWD_ERROR(ResponseCodeType.BROKER, 2007,  "The request failed to be forwarded"),
	CB_REQUEST_QUEUE_BUSY(ResponseCodeType.BROKER, 2008,  "The request queue is full"),
	CB_REQUEST_REPLIER_NOT_EXIST(ResponseCodeType.BROKER, 2009,  "There is no answerer for the requested service"),

	/**
	 * These BN_ codes sit in the 5000s under BROKER, apart from the CB_ blocks.
	 */
	BN_DOMAIN_NUM_EXCEEDED(ResponseCodeType.BROKER, 5011,  "The number of Namspass in Brock exceeds the limit"),
	BN_TOPIC_NUM_EXCEEDED(ResponseCodeType.BROKER, 5012,  "The number of topics in the broker exceeds the limit"),

	// Namesvr
	CN_UNMATCHED_CONDITIONS(ResponseCodeType.NAMESVR, 10001,  "fail"),
	CN_NO_ENOUGH_MEMORY(ResponseCodeType.NAMESVR, 10002,  "Out of memory"),
	CN_REQUEST_TIMEOUT(ResponseCodeType.NAMESVR, 10003,  "The request timed out"),
	CN_ENCODE_ERR(ResponseCodeType.NAMESVR, 10004,  "Coding errors"),
	CN_DECODE_ERR(ResponseCodeType.NAMESVR, 10005,  "Decoding error"),
	CN_TOPIC_NOT_EXIST(ResponseCodeType.NAMESVR, 10006,  "The topic does not exist"),
	CN_QUEUE_NOT_EXIST(ResponseCodeType.NAMESVR, 10007,  "The queue does not exist"),
	CN_MESSAGE_SIZE_INCORRECT(ResponseCodeType.NAMESVR, 10008,  "The message size is abnormal"),
	/**
	 * This constant shares code 10009 with the next one but is tagged BROKER. As declared,
	 * getResponseEnum(10009) returns this constant, while getStateCodeForRemark tells the two
	 * apart by their type.
	 */
	CN_INVALID_PARAMETER(ResponseCodeType.BROKER, 10009,  "Invalid arguments"),
	CN_INVALID_PARAMETER_N(ResponseCodeType.NAMESVR, 10009,  "Invalid arguments"),
	CN_QUERY_ERROR(ResponseCodeType.NAMESVR, 10010,  "Query error"),
	CN_UNKNOWN_ERR(ResponseCodeType.NAMESVR, 10011,  "Unknown error"),
	CN_BUILD_RELEVANCY_FAIL(ResponseCodeType.NAMESVR, 10012,  "Failed to establish association"),
	CN_CLIENT_NOT_EXIST(ResponseCodeType.NAMESVR, 10013,  "The client does not exist"),
	CN_ADD_TOPIC_FAILED(ResponseCodeType.NAMESVR, 10014,  "Failed to add topic"),
	CN_ZONE_NOT_EXIST(ResponseCodeType.NAMESVR, 10015,  "The namespace does not exist"),
	CN_SAVE_TO_XML_FAILED(ResponseCodeType.NAMESVR, 10016,  "Failed to save to XML file"),
	CN_RELATED_ZONE_NOT_EXIST(ResponseCodeType.NAMESVR, 10017,  "The associated namespace does not exist"),
	CN_ADD_ZONE_FAILED(ResponseCodeType.NAMESVR, 10018,  "Failed to add domain"),
	CN_DEL_ZONE_FAILED(ResponseCodeType.NAMESVR, 10019,  "Delete to add domain"),
	CN_DEL_TOPIC_FAILED(ResponseCodeType.NAMESVR, 10020,  "Failed to delete topic"),
	CN_TOPIC_MODIFY_FAILED(ResponseCodeType.NAMESVR, 10021,  "Failed to update topic"),
	CN_TOPIC_TYPE_INVALID(ResponseCodeType.NAMESVR, 10022,  "The topic type is invalid"),

	CN_TOPIC_INACCESSIBLE(ResponseCodeType.NAMESVR, 10023,  "Themes are not accessible"),
	CN_SERVICE_INACCESSIBLE(ResponseCodeType.NAMESVR, 10024,  "The service is not accessible"),
	CN_TOPIC_ALREADY_EXIST(ResponseCodeType.NAMESVR, 10025,  "The topic already exists"),
	CN_PARTIALLY_SUCCESS(ResponseCodeType.NAMESVR, 10026,  "Partially successful"),
	CN_ACCOUNT_ROLE_INVALID(ResponseCodeType.NAMESVR, 10027,  "The current user role is invalid"),
	CN_ADD_SERVICE_FAILED(ResponseCodeType.NAMESVR, 10028,  "Failed to add a service"),
	CN_SERVICE_NOT_EXIST(ResponseCodeType.NAMESVR, 10029,  "The service does not exist"),
	CN_CLUSTER_NOT_EXIST(ResponseCodeType.NAMESVR, 10030, "The cluster does not exist"),

	//BROKER
	BROKER_PARAM_VALID_FAIL(ResponseCodeType.BROKER, -1, "Invalid or unmodified brokerConfig parameters"),

	/**
	 * If the server version is low, upgrade the server version
	 */
	SERVER_VER_LOW(ResponseCodeType.BROKER, 403, "If the server version is low, upgrade the server version"),

	/**
	 * The specified broker does not exist in the topic routing address
	 */
	CLIENT_BROKER_NOT_EXIST(ResponseCodeType.BROKER, 11003, "The specified broker does not exist in the topic routing address");

	/**
	 * Source component that getStateCodeForRemark uses to separate codes that share a number.
	 */
	private ResponseCodeType type;

	/**
	 * Numeric code is not unique across constants (10009 appears twice), so a lookup by code alone
	 * takes the first match in declaration order.
	 */
	private int stateCode;

	/**
	 * Message text returned by getStateCodeForRemark for a matching source and code.
	 */
	private String remark;

	/**
	 * Runs once per constant, in declaration order, when the enum class is initialised.
	 */
	private ResponseCode(ResponseCodeType type, int stateCode, String remark) {
		this.type = type;
		this.stateCode = stateCode;
		this.remark = remark;
	}

	/**
	 * Both static lookups compare against this value, so it decides which constant a numeric code
	 * resolves to.
	 */
	public int getStateCode() {
		return stateCode;
	}

	/**
	 * Each constant is a single shared instance, so a new code is seen by every later lookup, and
	 * the old code stops matching this constant.
	 */
	public void setStateCode(int stateCode) {
		this.stateCode = stateCode;
	}

	public String getRemark() {
		return remark;
	}

	/**
	 * Replaces the message for every user of this constant, and getStateCodeForRemark returns the
	 * new text from then on.
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}

	public ResponseCodeType getType() {
		return type;
	}

	/**
	 * Retagging moves the constant to another source for getStateCodeForRemark. If it is set to
	 * null, only a null type argument can match it.
	 */
	public void setType(ResponseCodeType type) {
		this.type = type;
	}

	/**
	 * Find the description of the code with the given type and state code
	 *
	 * @param responseCodeType the type of the code
	 * @param stateCode the state code
	 * @return the description, or an empty string if no code matches
	 */
	public static String getStateCodeForRemark(ResponseCodeType responseCodeType, int stateCode) {
		// Scans linearly in declaration order. values() builds a fresh array on each call, so
		// every lookup costs one copy plus up to one pass over all constants.
		for (ResponseCode type : ResponseCode.values()) {
			// Identity comparison is enough for enum constants. A null responseCodeType matches no
			// constant unless one has been retyped to null. Example: (NAMESVR, 10009) skips
			// CN_INVALID_PARAMETER, typed BROKER, and returns the message of
			// CN_INVALID_PARAMETER_N.
			if (responseCodeType == type.getType()) {
				// Only constants of the requested type get here, so equal codes under another type
				// are passed over. For example, (BROKER, 100) returns the message of
				// CB_TOPIC_NOT_EXIST, not that of any NAMESVR code.
				if (type.getStateCode() == stateCode) {
					return type.getRemark();
				}
			}
		}

		// Reached for any unmatched pair and for every CLIENT query, since no constant here
		// carries the CLIENT type.
		return "";
	}

	/**
	 * Maps a bare numeric code to its constant, ignoring the source type. For example, 0 gives
	 * SUCCESS, -1 gives BROKER_PARAM_VALID_FAIL and 10006 gives CN_TOPIC_NOT_EXIST.
	 */
	public static ResponseCode getResponseEnum(int stateCode) {
		for (ResponseCode responseCode : values()) {
			// The first match wins. As declared, 10009 resolves to CN_INVALID_PARAMETER, the
			// earlier of the two constants with that code.
			if (responseCode.getStateCode() == stateCode) {
				return responseCode;
			}
		}
		// An unknown code yields null rather than an exception, so callers must null-check the
		// result. For example, 6 and 999 have no constant.
		return null;
	}
}
