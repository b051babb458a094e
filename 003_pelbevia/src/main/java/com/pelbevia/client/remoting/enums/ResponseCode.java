/*
 * Maps each response outcome to the kind of service that sends it, a numeric state code and a
 * readable remark. Codes are not unique: broker and name-server codes reuse the same numbers, and
 * some broker codes appear twice. getStateCodeForRemark turns a kind and a code back into text,
 * while getResponseEnum turns a bare code into a constant. Both scan values() in declaration
 * order, so the position of a constant decides which duplicate wins. The setters change the shared
 * constants that both scans read.
 */
package com.pelbevia.client.remoting.enums;

public enum ResponseCode {
    /**
     * Broker codes start here. A caller resolving a broker reply to text must pass
     * ResponseCodeType.BROKER, because codes 0 to 32 recur with other meanings under NAMESVR.
     */
    CB_SUCCESS(ResponseCodeType.BROKER, 0, "成功"), 
    CB_FAIL(ResponseCodeType.BROKER, 1, "失败"), 
    CB_INVALID_ARGUMENT(ResponseCodeType.BROKER, 2, "参数无效"),
    CB_NO_ENOUGH_MEMORY(ResponseCodeType.BROKER,3,"内存不足"), 
    CB_REQUEST_TIMEOUT(ResponseCodeType.BROKER,4,"请求超时"),
    CB_ENCODE_ERR(ResponseCodeType.BROKER,5,"编码异常"), 
    CB_DECODE_ERR(ResponseCodeType.BROKER,6,"解码异常"), 
    CB_OUTOF_DISK_SPACE(ResponseCodeType.BROKER, 7, "磁盘空间不足"), 
    CB_TOPIC_NOT_EXIST(ResponseCodeType.BROKER, 8,"topic不存在"), 
    CB_QUEUE_NOT_EXIST(ResponseCodeType.BROKER, 9,"队列不存在"), 
    CB_MESSAGE_SIZE_INCORRECT(ResponseCodeType.BROKER,10, "消息大小错误"), 
    CB_CONSUME_QUEUE_BUSY(ResponseCodeType.BROKER, 11,"目前没有合适consmequeue分配"),
    CB_CONSUME_QUEUE_NO_FOUND(ResponseCodeType.BROKER, 12,"consumer队列没有找到"), 
    CB_CONSUME_HAS_REGISTER(ResponseCodeType.BROKER, 13,"消费者已注册"), 
    CB_CONSUMER_NOT_REGISTER(ResponseCodeType.BROKER, 14,"消费者未注册"), 
    CB_PRODUCER_HAS_REGISTER(ResponseCodeType.BROKER, 15,"生产者已经注册"), 
    CB_PRODUCER_NOT_REGISTER(ResponseCodeType.BROKER, 16,"生产者未注册"),
    CB_COMMITLOG_ERROR(ResponseCodeType.BROKER, 17,"持久化消息异常"), 
    CB_INVALID_CMDTYPE(ResponseCodeType.BROKER, 18,"CMDTYPE无效"), 
    CB_UNPACK_PROTOBUF_ERR(ResponseCodeType.BROKER, 19,"解包协议错误"), 
    CB_OTHER_FILE_TRANSMIT(ResponseCodeType.BROKER, 20,"有其它未传输完成的文件消息正在传输"),
    CB_MESSAGE_NOT_FOUND(ResponseCodeType.BROKER, 21, "MESSAGE_NOT_FOUND"),
    CB_NO_HISTORY(ResponseCodeType.BROKER, 22, "BN_NO_HISTORY"), 
    CB_REQUESTOR_HAS_REGISTER(ResponseCodeType.BROKER, 23, "请求者已经注册"), 
    CB_REQUESTOR_NOT_REGISTER(ResponseCodeType.BROKER, 24, "请求者未注册"), 
    CB_REPLIER_HAS_REGISTER(ResponseCodeType.BROKER, 25, "应答者已经注册"), 
    CB_REPLIER_NOT_REGISTER(ResponseCodeType.BROKER, 26, "应答者未注册"), 
    CB_RESOURCE_BUSY(ResponseCodeType.BROKER, 27, "资源繁忙"), 
    CB_UNKNOWN_ERR(ResponseCodeType.BROKER, 28, "未知错误"), 
    CB_REQRPL_SERVICE_CLOSE(ResponseCodeType.BROKER, 29, "请求应答服务未开启或已关闭"), 
    CB_SVCNAME_ADD_ERROR(ResponseCodeType.BROKER, 30, "服务名添加失败"), 
    CB_REPLIER_ADD_ERROR(ResponseCodeType.BROKER, 31, "应答者添加失败"), 
    CB_REPLIER_TID_INVALID(ResponseCodeType.BROKER, 32, "应答者tid无效"), 
    CB_REQUEST_FWD_ERROR(ResponseCodeType.BROKER, 33, "请求转发失败"), 
    CB_REQUEST_QUEUE_BUSY(ResponseCodeType.BROKER, 34, "请求队列已满"), 
    CB_CONN_REG_MULTIPLE(ResponseCodeType.BROKER, 35, "连接重复注册"), 
    CB_CONN_REG_FORBID(ResponseCodeType.BROKER, 36, "连接被禁止注册"),
    CB_DOMAIN_NOT_EXIST(ResponseCodeType.BROKER, 37, "域名不存在"),
    CB_PLAYBACK_FILE_NOT_EXIST(ResponseCodeType.BROKER,38,"回放文件不存在"), 
    CB_PB_DOMAIN_HISTORY_NOT_EXIST(ResponseCodeType.BROKER,39,"回放域名历史不存在"),
    CB_TOPIC_NOT_SUBSCRIPTION(ResponseCodeType.BROKER, 40, "该主题未订阅"),
    CB_TOPIC_SUBSCRIPTION_BUSY(ResponseCodeType.BROKER, 41, "改主题被订阅数超过最大值"),
    CB_REQUEST_REPLIER_NOT_EXIST(ResponseCodeType.BROKER, 42, "请求的对应服务没有应答者"), 
    CB_SVCNAME_HAS_ADVERTISED(ResponseCodeType.BROKER, 43, "服务名已发布"), 
    CB_SVCNAME_NOT_ADVERTISE(ResponseCodeType.BROKER, 44, "服务名未发布"), 
    CB_MESSAGE_DELETE(ResponseCodeType.BROKER, 45, "消息不存在"), 
    CB_MSG_OFFSET_OVERFLOW(ResponseCodeType.BROKER, 46, "指定offset消息不存在"), 
    /**
     * Broker numbering jumps from 46 to 200 for these node-state codes, so no constant has a code
     * from 47 to 199.
     */
    CB_RAFT_NOT_LEADER(ResponseCodeType.BROKER, 200, "消息请求节点并非Leader节点"),
    CB_RAFT_LEADERSHIP_LOST(ResponseCodeType.BROKER, 201, "leader节点状态切换"), 
    CB_RAFT_BROKER_STOP(ResponseCodeType.BROKER, 202, "节点停止"),
    
    /**
     * NAMESVR
     */
    CN_SUCCESS(ResponseCodeType.NAMESVR, 0, "成功"),
    CN_FAIL(ResponseCodeType.NAMESVR, 1, "失败"), 
    /**
     * From code 2 on, name-server numbers diverge from broker ones. For example, 7 here is
     * CN_TOPIC_NOT_EXIST, while broker 7 is CB_OUTOF_DISK_SPACE, so the kind must be known to read
     * a code.
     */
    CN_UNMATCHED_CONDITIONS(ResponseCodeType.NAMESVR, 2, "没有匹配到对应的broker"),
    CN_NO_ENOUGH_MEMORY(ResponseCodeType.NAMESVR, 3, "内存分配失败"),
    CN_REQUEST_TIMEOUT(ResponseCodeType.NAMESVR, 4, "请求超时"),
    CN_ENCODE_ERR(ResponseCodeType.NAMESVR, 5, "编码异常"),
	CN_DECODE_ERR(ResponseCodeType.NAMESVR, 6, "解码异常"),
	CN_TOPIC_NOT_EXIST(ResponseCodeType.NAMESVR,7, "主题不存在"),
	CN_QUEUE_NOT_EXIST(ResponseCodeType.NAMESVR, 8, "队列不存在"),
	CN_MESSAGE_SIZE_INCORRECT(ResponseCodeType.NAMESVR, 9, "消息大小错误"),
	CN_INVALID_PARAMETER(ResponseCodeType.NAMESVR,10, "无效的参数"),
	CN_QUERY_ERROR(ResponseCodeType.NAMESVR,11, "查询失败"),
	CN_UNKNOWN_ERR(ResponseCodeType.NAMESVR, 12,"未知错误"),
	CN_BUILD_RELEVANCY_FAIL(ResponseCodeType.NAMESVR, 13,"建立关联失败"),
	CN_CLIENT_NOT_EXIST(ResponseCodeType.NAMESVR, 14,"客户端不存在"), 
	CN_ADD_TOPIC_FAILED(ResponseCodeType.NAMESVR, 15,"添加主题失败"),
	CN_ZONE_NOT_EXIST(ResponseCodeType.NAMESVR, 16,"通信域不存在"), 
	CN_SAVE_TO_XML_FAILED(ResponseCodeType.NAMESVR, 17,"保存xml文件失败"),
	CN_RELATED_ZONE_NOT_EXIST(ResponseCodeType.NAMESVR, 18,"关联域不存在"), 
	CN_ADD_ZONE_FAILED(ResponseCodeType.NAMESVR, 19,"添加通信域失败"),
	CN_DEL_ZONE_FAILED(ResponseCodeType.NAMESVR, 20,"删除通信域失败"), 
	CN_DEL_TOPIC_FAILED(ResponseCodeType.NAMESVR, 21,"删除主题失败"), 
	CN_TOPIC_MODIFY_FAILED(ResponseCodeType.NAMESVR, 22,"主题修改失败"), 
	CN_TOPIC_TYPE_INVALID(ResponseCodeType.NAMESVR, 23,"主题类型无效"),
	CN_TOPIC_INACCESSIBLE(ResponseCodeType.NAMESVR, 24,"主题不能访问"), 
	CN_SERVICE_INACCESSIBLE(ResponseCodeType.NAMESVR, 25,"服务不能访问"), 
	CN_TOPIC_ALREADY_EXIST(ResponseCodeType.NAMESVR, 26,"主题已经存在"), 
	CN_PARTIALLY_SUCCESS(ResponseCodeType.NAMESVR, 27,"部分成功"), 
	CN_ACCOUNT_ROLE_INVALID(ResponseCodeType.NAMESVR, 28,"当前用户角色失效"), 
	CN_ADD_SERVICE_FAILED(ResponseCodeType.NAMESVR, 29,"添加服务失败"),
	CN_SERVICE_NOT_EXIST(ResponseCodeType.NAMESVR, 30,"服务不存在"), 
	CN_ZONE_EXCEED_MAX_CT(ResponseCodeType.NAMESVR, 31, "通信域数量超过最大限制"), 
	CN_ZONE_ALREADY_EXIST(ResponseCodeType.NAMESVR, 32, "通信域已经存在"),

	// the codes below are those of the other version's copy, which the built callers use
	SUCCESS(ResponseCodeType.BROKER, 0, "success"),
	/**
	 * This constant shares BROKER code 5 with CB_ENCODE_ERR, which is declared earlier, so lookups
	 * by (BROKER, 5) or by 5 alone return CB_ENCODE_ERR, and this one is reached only by name.
	 * SUCCESS shares BROKER 0 with CB_SUCCESS in the same way.
	 */
	CB_INVALID_PARAMETER(ResponseCodeType.BROKER, 5,  "The parameter check is illegal"),
	CB_GROUP_NOT_EXIST(ResponseCodeType.BROKER, 1203,  "The consumer group does not exist"),
	CB_AUTH_FAILED(ResponseCodeType.BROKER, 1504,  "Account authentication failed"),
	CB_PERM_ADMIN_DENY(ResponseCodeType.BROKER, 1508,  "There are no administrative privileges"),
	CB_PERM_GROUP_DENY(ResponseCodeType.BROKER, 1509,  "The group has no access"),
	CB_PERM_DOMAIN_DENY(ResponseCodeType.BROKER, 1510,  "The namespace has no access permissions"),
	CB_PERM_TOPIC_DENY(ResponseCodeType.BROKER, 1511,  "The theme has no access permissions"),
	/**
	 * -1 is the only negative code, and codes here reach 11003, so callers cannot assume a small
	 * or contiguous range.
	 */
	BROKER_PARAM_VALID_FAIL(ResponseCodeType.BROKER, -1, "Invalid or unmodified brokerConfig parameters"),
	SERVER_VER_LOW(ResponseCodeType.BROKER, 403, "If the server version is low, upgrade the server version"),
	CLIENT_BROKER_NOT_EXIST(ResponseCodeType.BROKER, 11003, "The specified broker does not exist in the topic routing address")
	;
	
	/**
	 * Together with stateCode, this is the key that getStateCodeForRemark matches on.
	 */
	private ResponseCodeType type;
	/**
	 * The code as it appears in a response; getResponseEnum matches on it alone.
	 */
	private int stateCode;
	
	/**
	 * The text that getStateCodeForRemark returns for a match.
	 */
	private String remark;
	
	ResponseCode(ResponseCodeType type, int stateCode, String remark){
		this.type = type;
		this.stateCode = stateCode;
        this.remark = remark;
	}

	public int getStateCode() {
		return stateCode;
	}

	/**
	 * Each constant is a single shared instance, so a new value is seen by every holder and
	 * changes what both lookups match for the rest of the run. For example, after setting
	 * CB_SUCCESS to 99, getResponseEnum(0) returns CN_SUCCESS, the next constant declared with
	 * code 0.
	 */
	public void setStateCode(int stateCode) {
		this.stateCode = stateCode;
	}

    public String getRemark() {
        return remark;
    }

    /**
     * The new text is what getStateCodeForRemark returns afterwards for this constant's kind and
     * code.
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }

	public ResponseCodeType getType() {
		return type;
	}

	/**
	 * Changing the kind moves this constant to the other group for getStateCodeForRemark, but not
	 * for getResponseEnum, which ignores the kind.
	 */
	public void setType(ResponseCodeType type) {
		this.type = type;
	}
	
	/**
	 * Returns the remark of the first declared constant whose kind and code both match. For
	 * example, (NAMESVR, 7) skips CB_OUTOF_DISK_SPACE, whose kind is BROKER, and yields
	 * CN_TOPIC_NOT_EXIST's remark. A null kind matches nothing, since every constant has a kind.
	 */
	public static String getStateCodeForRemark(ResponseCodeType responseCodeType, int stateCode) {
		for (ResponseCode type : ResponseCode.values()) {
			if (responseCodeType == type.type && type.stateCode == stateCode) {
				return type.remark;
			}
		}
		// Reached only when no constant matches, so the result is an empty string and never null.
		return "";
	}

	/**
	 * Matches on the state code only and ignores the type, so the first declared constant with
	 * that code wins; unknown codes return null.
	 */
	public static ResponseCode getResponseEnum(int stateCode) {
		// For example, getResponseEnum(7) returns CB_OUTOF_DISK_SPACE even when the reply came
		// from a name server, and getResponseEnum(5) returns CB_ENCODE_ERR rather than
		// CB_INVALID_PARAMETER.
		for (ResponseCode responseCode : values()) {
			if (responseCode.getStateCode() == stateCode) {
				return responseCode;
			}
		}
		return null;
	}
}
