/*
 * Callback that receives a consuming exception together with the message body involved.
 */
package com.torrerio.scp.mq.support;

/**
 * 消费异常处理接口
 */
public interface MessageConsumerExceptionProcess {

    void exceptionHandle(Exception e, String messageBody);
}
