/*
 * Lets filter expressions read a message's property map by name; the map is held and returned by
 * reference, not copied.
 */
package com.pelbevia.client.filter;

import com.pelbevia.client.filter.expression.EvaluationContext;

import java.util.Map;

/**
 * 以消息属性作为表达式计算的上下文：表达式里的每个名称按属性名取值
 */
public class MessageEvaluationContext implements EvaluationContext {

    private final Map<String, Object> properties;

    public MessageEvaluationContext(Map<String, Object> properties) {
        this.properties = properties;
    }

    @Override
    public Object get(String name) {
        // With no map, every name reads as null rather than failing.
        if (this.properties == null) {
            return null;
        }
        return this.properties.get(name);
    }

    @Override
    public Map<String, Object> keyValues() {
        return this.properties;
    }
}
