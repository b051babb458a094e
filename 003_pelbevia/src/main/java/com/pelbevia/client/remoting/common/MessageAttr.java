/*
 * Pairs an attribute count with the raw attribute bytes, both stored and returned as given;
 * toString turns the bytes into readable properties through MessagePropertiesUtil.getProperties.
 */
package com.pelbevia.client.remoting.common;

import com.pelbevia.client.utils.MessagePropertiesUtil;

public class MessageAttr {
    /**
     * attrCount is set on its own and is never checked against the contents of attrData.
     */
    private int attrCount;
    private byte[] attrData;

    public int getAttrCount() {
        return attrCount;
    }

    public void setAttrCount(int attrCount) {
        this.attrCount = attrCount;
    }

    public byte[] getAttrData() {
        return attrData;
    }

    public void setAttrData(byte[] attrData) {
        this.attrData = attrData;
    }

    @Override
    public String toString() {
        return "MessageAttr{" +
                "attrCount=" + attrCount +
                ", attrData=" + MessagePropertiesUtil.getProperties(attrData) +
                '}';
    }
}
