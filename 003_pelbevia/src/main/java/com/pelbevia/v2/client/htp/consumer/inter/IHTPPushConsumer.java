package com.pelbevia.v2.client.htp.consumer.inter;

import com.pelbevia.v2.client.consumer.listener.MessageListener;
import com.pelbevia.v2.client.exception.HTPException;
import com.pelbevia.v2.client.message.Message;

/**
 * HTP推模式消费的接口定义。
 * 
 */
public interface IHTPPushConsumer {
	
	/**
	 * 客户端启动
	 * 
	 * @throws HTPException
	 */
	void start() throws HTPException;

	/**
	 * 关闭客户端
	 */
	void shutdown();

	/**
	 * 关闭客户端
	 * 
	 * @param awaitTerminateMillis
	 */
    void shutdown(long awaitTerminateMillis);

    /**
     * 订阅主题
     * 
     * @param topic
     * @throws HTPException
     */
	void subscribe(String topic) throws HTPException;

	/**
	 * 取消订阅主题
	 * 
	 * @param topic
	 */
	void unsubscribe(String topic);
	
	/**
	 * 注册消息监听器。
	 * @param listener  
	 */
	void registerMessageListener(MessageListener listener);

	/**
	 * 确认消息
	 * 
	 * @param message
	 * @throws HTPException
	 */
	void acknowledge(Message message) throws HTPException;
   
	/**
	 * 暂停拉取消息
	 * <p>暂停后，需要调用resume恢复消息拉取
	 */
	void suspend();

	/**
	 * 暂停后，恢复消息的拉取
	 */
	void resume();
}
