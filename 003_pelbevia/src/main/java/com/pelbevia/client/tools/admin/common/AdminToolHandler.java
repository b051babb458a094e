/*
 * Single-method contract for an admin tool: run it and return its AdminResult, letting any
 * exception propagate.
 */
package com.pelbevia.client.tools.admin.common;

public interface AdminToolHandler {

    /**
     * 执行工具，返回处理结果集
     * @return
     */
    AdminResult doExecute() throws Exception;
}
