/*
 * Boots the Spring application, scanning the base package plus its support and htp subpackages so
 * their configurations and components are registered.
 */
package com.torrerio.scp.mq;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = {"com.torrerio.scp.mq", "com.torrerio.scp.mq.support", "com.torrerio.scp.mq.htp"})
public class HtpApplication {
    public static void main(String[] args) {
        SpringApplication.run(HtpApplication.class, args);
    }
}
