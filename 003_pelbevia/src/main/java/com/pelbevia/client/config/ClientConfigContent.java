/*
 * Plain holder for client settings read from a configuration file: work mode, manager address,
 * update time, client ID, manager and broker reconnect counts, a resend count and an auto-commit
 * flag. Every field is a boxed type, so a value that is never set stays null rather than zero or
 * false. Code that copies these values into primitive fields will throw a NullPointerException on
 * unboxing if a value is missing. No setter checks its input.
 */
package com.pelbevia.client.config;

public class ClientConfigContent {
	/**
	 * 工作模式
	 */
	private String configMode;
	/**
	 * 管理器地址
	 */
	private String managerAddress;
	/**
	 * 更新时间
	 */
	private Integer updateTime;
	/**
	 * 客户ID
	 */
	private String clientID;
	/**
	 * Manager重新连接次数
	 */
	private Integer managerReconnectCount;
	/**
	 * Broker重连次数
	 */
	private Integer brokerReconnectCount;
	/**
	 * 消息重复发送次数
	 */
	private Integer messageRepeatSendCount;
	/**
	 * 自动消息提交
	 */
	private Boolean autoCommit;

	/**
	 * Returns a Boolean that may be null, so unboxing it straight into a boolean throws when the
	 * flag was never set.
	 */
	public Boolean getAutoCommit() {
		return autoCommit;
	}

	public void setAutoCommit(Boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	public String getConfigMode() {
		return configMode;
	}

	public void setConfigMode(String configMode) {
		this.configMode = configMode;
	}

	public String getManagerAddress() {
		return managerAddress;
	}

	public void setManagerAddress(String managerAddress) {
		this.managerAddress = managerAddress;
	}

	public Integer getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Integer updateTime) {
		this.updateTime = updateTime;
	}

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public Integer getManagerReconnectCount() {
		return managerReconnectCount;
	}

	public void setManagerReconnectCount(Integer managerReconnectCount) {
		this.managerReconnectCount = managerReconnectCount;
	}

	public Integer getBrokerReconnectCount() {
		return brokerReconnectCount;
	}

	public void setBrokerReconnectCount(Integer brokerReconnectCount) {
		this.brokerReconnectCount = brokerReconnectCount;
	}

	public Integer getMessageRepeatSendCount() {
		return messageRepeatSendCount;
	}

	public void setMessageRepeatSendCount(Integer messageRepeatSendCount) {
		this.messageRepeatSendCount = messageRepeatSendCount;
	}

	@Override
	public String toString() {
		// Lists every field except autoCommit. messageRepeatSendCount is wrapped in quotes like
		// the string fields, even though it is a number.
		return "ClientConfigContent{" +
				"configMode='" + configMode + '\'' +
				", managerAddress='" + managerAddress + '\'' +
				", updateTime=" + updateTime +
				", clientID='" + clientID + '\'' +
				", managerReconnectCount=" + managerReconnectCount +
				", brokerReconnectCount=" + brokerReconnectCount +
				", messageRepeatSendCount='" + messageRepeatSendCount + '\'' +
				'}';
	}
}
