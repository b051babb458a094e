/*
 * Turns a message's topic, domain and attributes into a flat property map, and estimates message
 * size as body length plus attribute size. Attributes come either from the attribute map or, when
 * that map is empty, from the user attribute string.
 */
package com.pelbevia.client.utils;

import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageExt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("all")
public class MessageUtil {
    public static final String TOPIC          = "topic";
    public static final String DOMAIN         = "domain";
    public static final String ATTR           = "userAttr";

    /**
     * 提取属性值
     */
    public static Map<String, Object> getMessageProperties(MessageExt messageExt) {
        Map<String, Object> properties = null;
        // A null message yields null, not an empty map.
        if (messageExt == null) {
            return properties;
        }
        properties = new HashMap<>();
        properties.put(TOPIC,  messageExt.getTopic());
        properties.put(DOMAIN, messageExt.getDomain());
        Map<String, Object> attr = messageExt.getAttr();
        // With no attribute map, the user attribute value is stored under the single key userAttr.
        if (attr == null || attr.isEmpty()) {
            properties.put(ATTR, messageExt.getUserAttr());
        } else {
            for (Map.Entry<String, Object> entry : attr.entrySet()) {
                Object value = entry.getValue();
                // Only entries with String values are copied, and they sit at the top level beside
                // topic and domain. For example, attr {"k":"v","n":5} adds only "k"->"v", and an
                // attribute named "topic" overwrites the message topic.
                if (value == null || !(value instanceof String)) {
                    continue;
                }
                properties.put(entry.getKey(), entry.getValue());
            }
        }

        return properties;
    }

    /**
     * 获取消息大小 (消息体 + 属性值)
     */
    public static int getMessageSize(Message msg) {
        int arrtSize = getAttrMessageSize(msg);
        // For example, a 10-byte body with user attribute "ab" and no attribute map gives 10 + 2 =
        // 12 under a single-byte default charset.
        return msg.getBody().length + arrtSize;
    }

    /**
     * 获取消息大小 (消息体 + 属性值)
     */
    public static int getMessageSize(List<Message> msg) {
        int arrtSize = 0;
        for (Message message : msg) {
            // Each message adds its own body length plus attribute size, so an empty list gives 0.
            arrtSize  += message.getBody().length + getAttrMessageSize(message);
        }
        return arrtSize;
    }

    /**
     * 获取消息属性值的大小
     */
    private static int getAttrMessageSize(Message msg){
        int arrtSize = 0;
        Map<String, Object> attr = msg.getAttr();
        if (attr == null || attr.isEmpty()) {
            if (!UtilAll.isBlank(msg.getUserAttr())) {
                // The byte count uses the platform default charset. A blank user attribute counts
                // as 0.
                arrtSize = msg.getUserAttr().getBytes().length;
            }
        } else {
            // A fresh 0xFFFF-byte buffer is passed each call, and whatever count propsToBytes
            // returns is used as the attribute size.
            arrtSize = MessagePropertiesUtil.propsToBytes(attr, new byte[0xFFFF]);
        }
        return arrtSize;
    }
}
