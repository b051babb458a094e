/*
 * A message with a topic, a byte body and three kinds of metadata. A string properties map is
 * seeded with EXPIRY "-1", PERSISTENCE "0" and PRIORITY "0". There are two attribute forms: an
 * attr map and a userAttr string. A SystemProperties object is created lazily by setters and holds
 * the id, delay level, reconsume count, send time, deliver time, tag and communication mode. Most
 * getters return null or 0 when SystemProperties is absent and do not create it. Calling
 * nonModifiable() locks only the body.
 */
package com.pelbevia.client.message;

import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.remoting.common.SystemProperties;
import com.pelbevia.client.utils.Validators;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class Message implements Serializable {
    private static final long serialVersionUID = 8445773977080406428L;
    /**
     * setMessageProperties writes the same literal values instead of these constants, so changing
     * a constant does not change the seeded default. DELAYTIME is never seeded.
     */
    public static final String EXPIRY = "-1";
    public static final String PERSISTENCE = "0";
    public static final String PRIORITY = "0";
    public static final String DELAYTIME = "0";
    /**
     * Starts as true; this class only stores the flag and never reads it itself.
     */
    private boolean messageIdAutoGeneration = true;
    private String topic;
    /**
     * volatile, so a lock set by one thread is visible to another thread that calls setBody.
     */
    private volatile boolean nonModifiable = false;
    private SystemProperties systemProperties;
    private Map<String, String> properties;
    private Map<String, Object> attr;
    private String userAttr;
    private byte[] body;

    public String getMsgId() {
        // Returns null when there are no system properties, without creating them, unlike
        // getSystemProperties.
        if (this.systemProperties == null) {
            return null;
        } else {
            return this.systemProperties.getMsgId() == null ? null : this.systemProperties.getMsgId();
        }
    }

    public void setMsgId(String msgId) {
        if (null == this.systemProperties) {
            this.systemProperties = new SystemProperties();
        }

        // A null or empty id leaves any existing id as it was, but the SystemProperties object has
        // still been created.
        if (msgId != null && !"".equals(msgId)) {
            this.systemProperties.setMsgId(msgId);
        }

    }

    public Message() {
        this.setMessageProperties();
    }

    /**
     * Used by the no-argument, body-only and topic-plus-body constructors. The six-argument
     * constructor skips it, so properties may be null there, and the lazy null checks in the
     * setters cover that case.
     */
    private void setMessageProperties() {
        if (null == this.properties) {
            this.properties = new HashMap();
        }

        // put overwrites, so calling this again would reset any expiry, persistence or priority
        // already set back to the defaults.
        this.properties.put("EXPIRY", "-1");
        this.properties.put("PERSISTENCE", "0");
        this.properties.put("PRIORITY", "0");
    }

    /**
     * This is one-way: nothing in the class clears the flag, and only setBody checks it.
     */
    public void nonModifiable() {
        this.nonModifiable = true;
    }

    public Message(byte[] body) {
        this.body = body;
        this.setMessageProperties();
    }

    public Message(String topic, byte[] body) {
        this.topic = topic;
        this.body = body;
        this.setMessageProperties();
    }

    /**
     * Stores every reference as given, with no default properties and no copying.
     */
    public Message(String topic, byte[] body, Map<String, Object> attr, String userAttr, SystemProperties systemProperties, Map<String, String> properties) {
        this.topic = topic;
        this.body = body;
        this.attr = attr;
        this.userAttr = userAttr;
        this.systemProperties = systemProperties;
        this.properties = properties;
    }

    @Deprecated
    public Map<String, String> getProperties() {
        return this.properties;
    }

    public SystemProperties getSystemProperties() {
        if (null == this.systemProperties) {
            this.systemProperties = new SystemProperties();
        }

        return this.systemProperties;
    }

    public void setSystemProperties(SystemProperties systemProperties) {
        this.systemProperties = systemProperties;
    }

    public int getDelayTimeLevel() {
        // A null delay level inside SystemProperties is turned into 0 by Optional before unboxing,
        // so this never returns null.
        return this.systemProperties == null ? 0 : (Integer)Optional.ofNullable(this.systemProperties.getDelayLevel()).orElse(0);
    }

    public void setDelayTimeLevel(int level) {
        if (null == this.systemProperties) {
            this.systemProperties = new SystemProperties();
        }

        this.systemProperties.setDelayLevel(level);
    }

    public int getReconsumeTimes() {
        return this.systemProperties == null ? 0 : this.systemProperties.getReconsumeTimes();
    }

    public void setReconsumeTimes(int reconsumeTimes) {
        if (null == this.systemProperties) {
            this.systemProperties = new SystemProperties();
        }

        this.systemProperties.setReconsumeTimes(reconsumeTimes);
    }

    public long getSendTime() {
        return this.systemProperties == null ? 0L : this.systemProperties.getSendTime();
    }

    public void setSendTime(long sendTime) {
        if (null == this.systemProperties) {
            this.systemProperties = new SystemProperties();
        }

        this.systemProperties.setSendTime(sendTime);
    }

    /**
     * No range check is done; the value is stored as its decimal string, so setExpiry(30) stores
     * "30".
     */
    public void setExpiry(int expire) {
        if (null == this.properties) {
            this.properties = new HashMap();
        }

        this.properties.put("EXPIRY", String.valueOf(expire));
    }

    public void setPersistence(int persistence) {
        if (null == this.properties) {
            this.properties = new HashMap();
        }

        // The check receives the string form. A rejected value throws and leaves the earlier
        // PERSISTENCE entry in place.
        if (!Validators.checkPersistence(String.valueOf(persistence))) {
            throw new IllegalArgumentException("Parameter Exception! [0 non-persistent 1 persistent]");
        } else {
            this.properties.put("PERSISTENCE", String.valueOf(persistence));
        }
    }

    public void setPriority(int priority) {
        if (null == this.properties) {
            this.properties = new HashMap();
        }

        // The exception text gives 0 to 9 as the range. A rejected value throws without changing
        // PRIORITY.
        if (!Validators.checkPriority(String.valueOf(priority))) {
            throw new IllegalArgumentException("Parameter Exception! [priority priority 0 - 9]");
        } else {
            this.properties.put("PRIORITY", String.valueOf(priority));
        }
    }

    void clearProperty(String name) {
        if (null != this.properties) {
            this.properties.remove(name);
        }

    }

    /**
     * Creates an empty map even on a read, then returns null for a missing key.
     */
    public String getProperty(String name) {
        if (null == this.properties) {
            this.properties = new HashMap();
        }

        return (String)this.properties.get(name);
    }

    public Map<String, Object> getAttr() {
        if (null == this.attr) {
            this.attr = new HashMap();
        }

        return this.attr;
    }

    public Object getAttr(String key) {
        return this.attr == null ? null : this.attr.get(key);
    }

    /**
     * The map form and the string form replace each other. setAttr and putAttr clear userAttr, and
     * setUserAttr swaps in a new empty map. toString shows userAttr when it is not blank and attr
     * otherwise.
     */
    public void setAttr(Map<String, Object> attr) {
        this.attr = attr;
        this.userAttr = null;
    }

    public void putAttr(String key, Object value) {
        if (this.attr == null) {
            this.attr = new HashMap();
        }

        this.attr.put(key, value);
        this.userAttr = null;
    }

    public String getUserAttr() {
        return this.userAttr;
    }

    public void setUserAttr(String userAttr) {
        this.userAttr = userAttr;
        this.attr = new HashMap();
    }

    void putProperty(String name, String value) {
        if (null == this.properties) {
            this.properties = new HashMap();
        }

        this.properties.put(name, value);
    }

    public String getTopic() {
        return this.topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    @Deprecated
    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public boolean isMessageIdAutoGeneration() {
        return this.messageIdAutoGeneration;
    }

    public void setMessageIdAutoGeneration(boolean messageIdAutoGeneration) {
        this.messageIdAutoGeneration = messageIdAutoGeneration;
    }

    public CommunicationMode getCommunicationMode() {
        // Unlike the other getters, this one neither checks for null nor creates systemProperties.
        // Call it only after a setter or getSystemProperties has created that object.
        return this.systemProperties.getCommunicationMode();
    }

    public void setCommunicationMode(CommunicationMode communicationMode) {
        if (null == this.systemProperties) {
            this.systemProperties = new SystemProperties();
        }

        this.systemProperties.setCommunicationMode(communicationMode);
    }

    @Deprecated
    public String getTopicOrQueue() {
        return this.topic;
    }

    @Deprecated
    public void setTopicOrQueue(String topicOrQueue) {
        this.topic = topicOrQueue;
    }

    public String getTag() {
        return this.systemProperties == null ? null : this.systemProperties.getTag();
    }

    /**
     * Both of these go through getSystemProperties, so even a read creates the SystemProperties
     * object.
     */
    public String getMsgidOffset() {
        return this.getSystemProperties().getMsgidOffset();
    }

    public void setMsgidOffset(String msgidOffset) {
        this.getSystemProperties().setMsgidOffset(msgidOffset);
    }

    public byte[] getBody() {
        return this.body;
    }

    public void setBody(byte[] body) {
        // Once nonModifiable() has been called, every later attempt to replace the body throws.
        if (this.nonModifiable) {
            throw new RuntimeException("message is sending, body can not be modified");
        } else {
            this.body = body;
        }
    }

    public String toString() {
        // The body is decoded with the platform's default charset, so non-text bodies may print
        // unreadably.
        return "Message{topic='" + this.topic + '\'' + ", properties=" + this.properties + ", systemProperties=" + this.systemProperties + ", attr=" + (UtilAll.isBlank(this.userAttr) ? this.attr : this.userAttr) + ", body=" + (this.body == null ? null : new String(this.body)) + ", msgId='" + this.getMsgId() + '\'' + '}';
    }

    public void setDelayTime(long sec) {
        if (null == this.systemProperties) {
            this.systemProperties = new SystemProperties();
        }

        // setDelayTime, setDelayTimeMs and setDeliveryTime all write the same deliverTime, so the
        // last call wins. Here the validator turns seconds into the stored timestamp.
        long timeStamp = Validators.checkDelayTime(sec);
        this.systemProperties.setDeliverTime(timeStamp);
    }

    public void setDelayTimeMs(long timeMs) {
        if (null == this.systemProperties) {
            this.systemProperties = new SystemProperties();
        }

        long timeStamp = Validators.checkDelayTimeMs(timeMs);
        this.systemProperties.setDeliverTime(timeStamp);
    }

    public void setDeliveryTime(long timestamp) {
        if (null == this.systemProperties) {
            this.systemProperties = new SystemProperties();
        }

        // The validator's result is not used; the timestamp is stored exactly as passed once the
        // check returns.
        Validators.checkDeliverTime(timestamp);
        this.systemProperties.setDeliverTime(timestamp);
    }

    /**
     * Returns 0 when no delay or delivery time was ever set.
     */
    public long getDeliverTime() {
        return this.systemProperties == null ? 0L : this.systemProperties.getDeliverTime();
    }
}
