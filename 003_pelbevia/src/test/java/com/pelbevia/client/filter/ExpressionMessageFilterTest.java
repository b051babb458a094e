/*
 * Parses one SQL92 selector and checks that the filter keeps a message whose attributes satisfy it
 * and drops one whose attributes do not.
 */
package com.pelbevia.client.filter;

import com.pelbevia.client.filter.expression.Expression;
import com.pelbevia.client.filter.util.ExpressionUtils;
import com.pelbevia.client.message.MessageExt;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A SQL92 selector, parsed through ExpressionUtils, keeps a message whose attributes match it and
 * drops one whose attributes do not.
 */
class ExpressionMessageFilterTest {

    /**
     * Only the two attributes read by the selector are set on the message.
     */
    private static MessageExt message(String color, String region) {
        MessageExt msg = new MessageExt();
        msg.setTopic("t1");
        msg.putAttr("color", color);
        msg.putAttr("region", region);
        return msg;
    }

    @Test
    void sqlSelectorKeepsMatchingMessageAndDropsOther() {
        Expression expression = ExpressionUtils.genExp("color = 'red' AND region IN ('north', 'east')");
        assertNotNull(expression);
        ExpressionMessageFilter filter = new ExpressionMessageFilter();

        // Both parts hold: color is red and east is in the list.
        assertTrue(filter.isMatchedByMessage(expression, message("red", "east")));
        // The region still matches, but the color fails, so the AND as a whole fails.
        assertFalse(filter.isMatchedByMessage(expression, message("blue", "east")));
    }
}
