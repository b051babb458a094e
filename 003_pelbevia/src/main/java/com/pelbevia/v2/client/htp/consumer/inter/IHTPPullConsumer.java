package com.pelbevia.v2.client.htp.consumer.inter;

import com.pelbevia.v2.client.consumer.PullCallback;
import com.pelbevia.v2.client.consumer.PullResult;
import com.pelbevia.v2.client.exception.HTPException;
import com.pelbevia.v2.client.message.Message;

/**
 * HTP拉模式消费的接口定义。
 * 
 */
public interface IHTPPullConsumer {
	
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
	 * 拉取消息
	 * 
	 * @return
	 * @throws HTPException
	 */
	Message pull() throws HTPException;

	/**
	 * 拉取一组消息
	 * 
	 * @param batchSize    一组消息的最大数
	 * @return
	 * @throws HTPException
	 */	
	PullResult pull(int batchSize) throws HTPException;

	/**
	 * 同步拉取
	 * 
	 * @param batchSize
	 * @param longPollingTime
	 * @return
	 * @throws HTPException
	 */
	PullResult pull(int batchSize, long longPollingTime) throws HTPException;


	/**
	 * 默认最大的消息组大小和长轮询时间的异步拉取
	 * 
	 * @param callback
	 * @throws HTPException
	 */
	void pull(PullCallback callback) throws HTPException;

	/**
	 * 默认长轮询时间的异步拉取
	 * 
	 * @param batchSize
	 * @param callback
	 * @throws HTPException
	 */	
	void pull(int batchSize, PullCallback callback) throws HTPException;

	/**
	 * 异步拉取
	 *
	 * @param batchSize
	 * @param longPollingTime
	 * @param callback
	 * @throws HTPException
	 */	
	void pull(int batchSize, long longPollingTime, PullCallback callback) throws HTPException;

	/**
	 * 批量确认消息
	 * 
	 * @param batchResult
	 * @throws HTPException
	 */
	void acknowledge(PullResult batchResult) throws HTPException;

	/**
	 * 单次确认消息
	 * 
	 * @param message
	 * @throws HTPException
	 */
	void acknowledge(Message message) throws HTPException;

	/**
	 * 取消订阅主题
	 * @param topic
	 */
	void unsubscribe(String topic);
}
