package com.pelbevia.client.common;

/**
 * 发送完一条消息之后动态记录断点状态标记
 */
public enum BreakPointState {
    // 无后续
    NO_SEQUEL,

    // 续传中
    CONTINUATION,

}
