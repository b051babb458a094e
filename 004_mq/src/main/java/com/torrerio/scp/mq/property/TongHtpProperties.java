/*
 * Holds the HTP connection settings that Spring binds from keys under htp, only under profile
 * publicMQ. The addresses feed the producers' name-server list, and rocksdbPath sets the retry
 * store directory.
 */
package com.torrerio.scp.mq.property;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * HTP 连接配置, bound from the settings under "htp".
 */
@Component
@Profile("publicMQ")
@ConfigurationProperties(prefix = "htp")
public class TongHtpProperties {

    /**
     * 名字服务地址, "host:port" with or without "tcp://", several separated by commas
     */
    private String addresses;

    /**
     * 用户名
     */
    private String username;

    /**
     * 密码
     */
    private String password;

    /**
     * 重试记录 RocksDB 目录
     */
    private String rocksdbPath;

    public String getAddresses() {
        return addresses;
    }

    public void setAddresses(String addresses) {
        this.addresses = addresses;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRocksdbPath() {
        return rocksdbPath;
    }

    /**
     * Spring's relaxed binding also fills this from the key htp.rocksdb-path, which is how the
     * application test sets it.
     */
    public void setRocksdbPath(String rocksdbPath) {
        this.rocksdbPath = rocksdbPath;
    }
}
