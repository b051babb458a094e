/*
 * Turns SQL92 selector text into this project's BooleanExpression by parsing it once with the
 * RocketMQ filter parser and wrapping the result. At evaluation time, each call adapts the
 * caller's context on the spot and delegates to the wrapped expression.
 */
package com.pelbevia.client.filter.parser;

import com.pelbevia.client.filter.expression.BooleanExpression;
import com.pelbevia.client.filter.expression.EvaluationContext;
import com.pelbevia.client.filter.expression.MQFilterException;

import java.util.Map;

/**
 * SQL92 选择器解析：解析交给 rocketmq-filter 的 SelectorParser，这里只把它的结果包装成本项目的
 * filter.expression 类型，计算时再把本项目的上下文交给它。
 */
public class SelectorParser {

    /**
     * No instances: the static parse is the only entry point.
     */
    private SelectorParser() {
    }

    public static BooleanExpression parse(String sql) throws MQFilterException {
        try {
            return new ParsedExpression(org.apache.rocketmq.filter.parser.SelectorParser.parse(sql));
        } catch (org.apache.rocketmq.filter.expression.MQFilterException e) {
            // Rethrown as this project's MQFilterException with the library exception kept as
            // cause, so callers need not catch the library's type.
            throw new MQFilterException(e.getMessage(), e);
        }
    }

    /**
     * 解析结果的包装：evaluate 和 matches 都在给定上下文上计算原表达式。
     */
    private static class ParsedExpression implements BooleanExpression {
        private final org.apache.rocketmq.filter.expression.BooleanExpression expression;

        ParsedExpression(org.apache.rocketmq.filter.expression.BooleanExpression expression) {
            this.expression = expression;
        }

        @Override
        public Object evaluate(EvaluationContext context) throws Exception {
            return expression.evaluate(adapt(context));
        }

        @Override
        public boolean matches(EvaluationContext context) throws Exception {
            return expression.matches(adapt(context));
        }

        /**
         * Shows the library expression's own text form, so logs read the same as the parsed
         * selector.
         */
        @Override
        public String toString() {
            return expression.toString();
        }

        /**
         * Builds a thin view, not a copy: each get and keyValues call is forwarded to the given
         * context at the moment it is made.
         */
        private static org.apache.rocketmq.filter.expression.EvaluationContext adapt(final EvaluationContext context) {
            return new org.apache.rocketmq.filter.expression.EvaluationContext() {
                @Override
                public Object get(String name) {
                    return context.get(name);
                }

                @Override
                public Map<String, Object> keyValues() {
                    return context.keyValues();
                }
            };
        }
    }
}
