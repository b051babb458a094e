/*
 * Decides whether a message passes a filter by evaluating the expression over the message's
 * properties, and accepts only a Boolean true result.
 */
package com.pelbevia.client.filter;

import com.pelbevia.client.filter.expression.Expression;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.utils.MessageUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;

public class ExpressionMessageFilter implements MessageFilter {
    private static Logger log = LoggerFactory.getLogger(ExpressionMessageFilter.class);

    @Override
    public boolean isMatchedByMessage(Expression ex, MessageExt msg) {
        // With no expression or no message, every message counts as a match.
        if (ex == null || msg == null) {
            return true;
        }
        Map<String, Object> tempProperties = MessageUtil.getMessageProperties(msg);
        Object ret = null;
        try {
            MessageEvaluationContext context = new MessageEvaluationContext(tempProperties);
            ret = ex.evaluate(context);
        } catch (Throwable e) {
            log.error("Message Filter error, " + ex + ", " + tempProperties, e);
        }
        log.debug("Pull eval result: {}, {}, {}", ret, ex, tempProperties);
        // Any result that is not a Boolean, such as a string or a number, counts as no match.
        if (ret == null || !(ret instanceof Boolean)) {
            return false;
        }
        return (Boolean) ret;
    }
}
