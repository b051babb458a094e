/*
 * Writes one commit-log unit as a flat big-endian record. It holds fixed numeric fields, identity
 * strings as raw bytes and the two timestamp byte arrays. Then come the body with an int length,
 * the topic with a one-byte length and the properties with a short length. The buffer is
 * over-allocated, and only the bytes written are returned.
 */
package com.pelbevia.client.remoting.protocol.primary;

import java.nio.ByteBuffer;

public class TLQCommitLogSerializer {
    public static final int COM_CLIENT_MAX_LEN = 8;
    public static final int COM_MAX_NAME_LEN = 48;
    public static final int COM_DOMAIN_MAX_LEN = 64;
    public static final int COM_MSGID_LEN = 64;
    public static final int TLQDEFAULT_TIMELEN = 8;
    public static final int TLQDEFAULT_ADDRLEN = 16;

    public static byte[] serialize(CommitLogUnit commitLogUnit) {
        // The 512 bytes must hold the 95 bytes of fixed numeric and length fields plus every
        // unprefixed string and timestamp. If those exceed it, put throws BufferOverflowException.
        ByteBuffer allocate = ByteBuffer.allocate(512 + commitLogUnit.getBodyLength()
                + commitLogUnit.getTopic().getBytes().length + commitLogUnit.getPropertiesLength());
        allocate.putInt(commitLogUnit.getTotalSize());
        allocate.putInt(commitLogUnit.getMagicCode());
        allocate.putInt(commitLogUnit.getBodyCrc());
        allocate.putInt(commitLogUnit.getQueueId());
        allocate.putInt(commitLogUnit.getFlag());
        allocate.putLong(commitLogUnit.getQueueOffset());
        allocate.putLong(commitLogUnit.getPhysicalOffset());
        allocate.putLong(commitLogUnit.getSrcPhysicalOffset());
        allocate.putInt(commitLogUnit.getDelayLevel());
        allocate.putInt(commitLogUnit.getIsPersist());
        allocate.putInt(commitLogUnit.getMsgType());
        allocate.putInt(commitLogUnit.getSysFlag());
        allocate.putLong(commitLogUnit.getIdentifier());
        // These strings use the platform default charset and are written with no length prefix or
        // padding.
        allocate.put(commitLogUnit.getClientId().getBytes());
        allocate.putLong(commitLogUnit.getBrokerId());
        allocate.put(commitLogUnit.getBrokerName().getBytes());
        allocate.put(commitLogUnit.getDomainName().getBytes());
        allocate.put(commitLogUnit.getClusterName().getBytes());
        allocate.put(commitLogUnit.getMsgId().getBytes());

        allocate.put(commitLogUnit.getBornTimeStamp());
        allocate.put(commitLogUnit.getBornHost().getBytes());

        allocate.put(commitLogUnit.getStoreTimeStamp());
        allocate.put(commitLogUnit.getStoreHostAddress().getBytes());

        allocate.putInt(commitLogUnit.getReConsumeTimes());
        allocate.putLong(commitLogUnit.getPreparedTransactionOffset());

        allocate.putInt(commitLogUnit.getBodyLength());
        allocate.put(commitLogUnit.getBody());
        // The cast keeps the low 8 bits, so the length byte is exact only for topics up to 255
        // bytes. A 300-byte topic is written as 44.
        allocate.put((byte) commitLogUnit.getTopic().getBytes().length);
        allocate.put(commitLogUnit.getTopic().getBytes());

        allocate.putShort(commitLogUnit.getPropertiesLength());

        allocate.put(commitLogUnit.getProperties());

        // Flip and copy return only what was written, for example 400 bytes out of a larger
        // allocation.
        allocate.flip();
        byte[] bytes = new byte[allocate.limit()];
        allocate.get(bytes);

        return bytes;
    }
}
