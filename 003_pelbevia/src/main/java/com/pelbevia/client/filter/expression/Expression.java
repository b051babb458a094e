package com.pelbevia.client.filter.expression;

/**
 *  Expression接口通过方法evaluate计算参数context的值，判断是否匹配表达式。
 */
public interface Expression {
    /**
     * 评估该expression是否根据给定的参数匹配
     * @param context 评估上下文
     * @return 评估结果
     * @throws Exception 异常报错
     */
    Object evaluate(EvaluationContext context) throws Exception;
}
