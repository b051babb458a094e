package com.pelbevia.client.filter.expression;

/**
 * BooleanExpression接口继承Expression接口
 */
public interface BooleanExpression extends Expression {
    /**定义了如何算出消息是否匹配表达式
     *
     * @param context 代表所有的消息内容计算匹配的上下文环境
     * @return  匹配结果true，不匹配才false
     * @throws Exception 异常
     */
    boolean matches(EvaluationContext context) throws Exception; 
}
