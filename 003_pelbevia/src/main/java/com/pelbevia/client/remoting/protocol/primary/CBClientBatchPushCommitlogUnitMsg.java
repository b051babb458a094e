/*
 * Holds a batch of commit-log units for a push and serializes it into one byte array. The order
 * is: common header, producer id, batch id, message count, then each unit as built by
 * TLQCommitLogSerializer. clientid and messages are kept and printed by toString, but they are not
 * part of the byte layout.
 */
package com.pelbevia.client.remoting.protocol.primary;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CBClientBatchPushCommitlogUnitMsg {
    private TLQCommonHeader commonHeader;
    private String clientid;
    private String producerId;
    private long batchId;
    private int messageNum;
    private byte[] messages;
    private CommitLogUnit[] commitLogUnits;

    public TLQCommonHeader getCommonHeader() {
        return commonHeader;
    }

    public void setCommonHeader(TLQCommonHeader commonHeader) {
        this.commonHeader = commonHeader;
    }

    public String getClientid() {
        return clientid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public String getProducerId() {
        return producerId;
    }

    public void setProducerId(String producerId) {
        this.producerId = producerId;
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public int getMessageNum() {
        return messageNum;
    }

    public void setMessageNum(int messageNum) {
        this.messageNum = messageNum;
    }

    public byte[] getMessages() {
        return messages;
    }

    public void setMessages(byte[] messages) {
        this.messages = messages;
    }

    public CommitLogUnit[] getCommitLogUnits() {
        return commitLogUnits;
    }

    public void setCommitLogUnits(CommitLogUnit[] commitLogUnits) {
        this.commitLogUnits = commitLogUnits;
    }

    /**
     * commonHeader, producerId and commitLogUnits must be non-null. An empty units array yields
     * only the header, producer id, batch id and count.
     */
    public byte[] toByteArray() {
        byte[] headerBytes = commonHeader.serialize();
        // The producer id uses the platform default charset and is written with no length prefix
        // or terminator.
        byte[] producerBytes = producerId.getBytes();
        byte[][] unitBytes = new byte[commitLogUnits.length][];
        // The fixed part is 8 bytes for batchId and 4 for messageNum. Example: a 20-byte header,
        // producer id "p1" and units of 300 and 310 bytes give 20 + 2 + 12 + 610 = 644.
        int size = headerBytes.length + producerBytes.length + 8 + 4;
        for (int i = 0; i < commitLogUnits.length; i++) {
             // Each unit is serialized once and the bytes are kept, so the bytes that sized the
             // buffer are the same ones written below.
             unitBytes[i] = TLQCommitLogSerializer.serialize(commitLogUnits[i]);
             size += unitBytes[i].length;
        }
        ByteBuffer allocate = ByteBuffer.allocate(size);
        allocate.put(headerBytes);
        allocate.put(producerBytes);
        allocate.putLong(batchId);
        // messageNum is written as set; it is not derived from commitLogUnits.length.
        allocate.putInt(messageNum);
        for (int i = 0; i < commitLogUnits.length; i++) {
             allocate.put(unitBytes[i]);
        }
        // The buffer is sized exactly, so flip and copy return all size bytes.
        allocate.flip();
        byte[] bytes = new byte[allocate.limit()];
        allocate.get(bytes);
        return bytes;
    }

    @Override
    public String toString() {
        return "CBClientBatchPushCommitlogUnitMsg{" +
                "commonHeader=" + commonHeader +
                ", clientid='" + clientid + '\'' +
                ", producerId='" + producerId + '\'' +
                ", batchId=" + batchId +
                ", messageNum=" + messageNum +
                ", messages=" + Arrays.toString(messages) +
                '}';
    }
}
