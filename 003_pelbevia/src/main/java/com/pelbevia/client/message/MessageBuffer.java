/*
 * A CommonMessage that also carries a user-attribute string, a SystemProperties object and a raw
 * body. Unlike Message, it has no properties or attr map.
 */
package com.pelbevia.client.message;

import com.pelbevia.client.remoting.common.CommonMessage;
import com.pelbevia.client.remoting.common.SystemProperties;

public class MessageBuffer extends CommonMessage {
    private String userAttr;
    private SystemProperties systemProperties;
    private byte[] body;

    /**
     * Returns null when the value was never set; unlike Message, this getter does not create a
     * SystemProperties object.
     */
    public SystemProperties getSystemProperties() {
        return this.systemProperties;
    }

    public void setSystemProperties(SystemProperties systemProperties) {
        this.systemProperties = systemProperties;
    }

    public String getUserAttr() {
        return this.userAttr;
    }

    public void setUserAttr(String userAttr) {
        this.userAttr = userAttr;
    }

    public byte[] getBody() {
        return this.body;
    }

    /**
     * Stores the array as given, with no lock against later changes.
     */
    public void setBody(byte[] body) {
        this.body = body;
    }

    public MessageBuffer() {
    }
}
