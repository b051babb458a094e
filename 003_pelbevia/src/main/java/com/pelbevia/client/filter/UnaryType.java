package com.pelbevia.client.filter;

/**
 *  UnaryType枚举代表了表达式过滤的方式，具体如下：
 */
public enum UnaryType {
	/**
	 *  非
	 */
    NEGATE,
    /**
     *  包含
     */
    IN,
    /**
     * 不
     */
    NOT,
    /**
     * 布尔值
     */
    BOOLEANCAST,
    /**
     *  匹配
     */
    LIKE;
}
