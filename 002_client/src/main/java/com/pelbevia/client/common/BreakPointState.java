/*
 * Marks whether a message stands alone or continues an interrupted transfer.
 */
package com.pelbevia.client.common;

public enum BreakPointState {

    /**
     * 没有续篇
     */
    NO_SEQUEL,
    /**
     * 断点续传续接消息
     */
    CONTINUATION
    ;
}
