package com.pelbevia.client.admin;

/**
 * 管理端客户端接口
 */
public interface AdminExtInner {

}
