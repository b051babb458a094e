package com.pelbevia.client.filter.expression;

import java.util.Map;

/**
 * EvaluationContext是一个执行表达式的上下文环境接口，定义了执行表达式所需要计算的所有消息里面的内容。
 */
public interface EvaluationContext {
    
    /**
     * 按名称获取属性值
     */
    Object get(String name);

    /**
     * 获取所有的key-value对，这里公开返回此上下文中所有的key-value信息
     */
    Map<String, Object> keyValues();


}
