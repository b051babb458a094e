package com.pelbevia.client.htp.producer.container;

import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.message.Message;

import java.util.List;
import java.util.Map;

/**
 * HttpGateway 携带者接口，调用该接口操作携带者
 */
public interface BatchMessageContainerBase extends BatchMessageContainer {
    /**
     * 添加消息信息
     *
     * @param msg               message to be added
     * @param resultFuture      信息回调结果
     * @param communicationMode 发送类型
     * @return the boolean
     */
    boolean addMsg(Message msg, ResultFuture resultFuture, CommunicationMode communicationMode);

    /**
     * Have enough space boolean.
     *
     * @param msg the msg
     * @return the boolean
     */
    boolean haveEnoughSpace(Message msg);

    /**
     * 送批量发送的信息列表
     *
     * @return the send messages
     */
    List<Message>getSendMessages();

    /**
     * 获取当前信息ID的回调信息
     *
     * @return the send result future map
     */
    Map<String, ResultFuture> getSendResultFutureMap();

    /**
     * 客户端信息
     *
     * @param index     index
     * @param totalSite total site
     */
    void setProducer(int index, int totalSite);
}
