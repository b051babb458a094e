package com.pelbevia.client.filter;

import com.pelbevia.client.filter.expression.Expression;
import com.pelbevia.client.message.MessageExt;

/**
 *  MessageFilter接口用于判断msg是否匹配条件
 */
public interface MessageFilter {
    /**
     * 判断msg是否匹配条件
     *
     *
     * @param ex   表达式
     * @param msg  消息
     * @return true匹配
     */
    boolean isMatchedByMessage(Expression ex, MessageExt msg);
}
