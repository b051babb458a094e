/*
 * Turns a selector expression string into an Expression through SelectorParser and returns null
 * instead of throwing when parsing fails.
 */
package com.pelbevia.client.filter.util;

import com.pelbevia.client.filter.expression.Expression;
import com.pelbevia.client.filter.expression.MQFilterException;
import com.pelbevia.client.filter.parser.SelectorParser;

public class ExpressionUtils {
	/**
	 * 工具类，将expression格式生成Expression类型数据
	 */
	public static Expression genExp(String exp) {
		Expression expression = null;
		try {
			expression = SelectorParser.parse(exp);
		} catch (MQFilterException e) {
			// The parse failure is only printed, so expression stays null and callers must check
			// the result for null.
			e.printStackTrace();
		}
		return expression;
	}
}
