package com.pelbevia.client.remoting.protocol;

import com.google.protobuf.MessageLite;
import com.pelbevia.htp.client.proto.CommonHeader;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One frame on the wire: the header fields NettyEncoder writes and NettyDecoder reads (version,
 * command type, length, opaque request id, status code, and the extra request data of commands
 * 1019 and 1519) around a protobuf body, plus what the decoder made of the body and a few local
 * fields the client keeps on the request (group, namespace, topic, broker name, request info),
 * which never go on the wire.
 */
public class RemotingCommand {
    /**
     * Shared by all instances in the process. After Integer.MAX_VALUE, getAndIncrement wraps to
     * Integer.MIN_VALUE, so opaque values can be negative.
     */
    private static final AtomicInteger requestId = new AtomicInteger(0);

    private int verNo;
    private int commandType;
    /**
     * Length of the body; the encoder adds the 4 bytes of the opaque field.
     */
    private int length;
    /**
     * Matches a response to its request; each new command takes the next value of a process-wide
     * counter.
     */
    private int opaque = requestId.getAndIncrement();
    private int statusCode;
    private int requestData;
    /**
     * The command type a permission error response (2025) refers to.
     */
    private int requestCmd;
    private String remark;
    /**
     * Raw body; the encoder writes it only when messageLite is null.
     */
    private byte[] body;
    private MessageLite messageLite;
    /**
     * The decoded protobuf message of a received frame, or null for command types whose body is
     * not parsed.
     */
    private Object message;
    private List<CommonHeader.HtpAttr> attrsList;

    private String group;
    private String namespace;
    private String topic;
    private String brokerName;
    private RequestInfo requestInfo;

    /**
     * Builds the answer to this command that reports an error: same command type, version and
     * opaque, the given status code and remark, and an empty body.
     */
    public RemotingCommand buildErrorResponse(int code, String remark) {
        // The new command draws its own opaque from the counter, and setOpaque then replaces it so
        // the answer matches the request.
        RemotingCommand response = new RemotingCommand();
        response.setVerNo(this.verNo);
        response.setCommandType(this.commandType);
        response.setOpaque(this.opaque);
        response.setStatusCode(code);
        response.setRemark(remark);
        // An empty array, not null; messageLite stays null, so this empty body is what the encoder
        // writes.
        response.setBody(new byte[0]);
        // Length, attributes and the local fields (group, namespace, topic, broker name, request
        // info) are not copied and stay at their defaults.
        return response;
    }

    public int getVerNo() {
        return verNo;
    }

    public void setVerNo(int verNo) {
        this.verNo = verNo;
    }

    public int getCommandType() {
        return commandType;
    }

    public void setCommandType(int commandType) {
        this.commandType = commandType;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getOpaque() {
        return opaque;
    }

    public void setOpaque(int opaque) {
        this.opaque = opaque;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getRequestData() {
        return requestData;
    }

    public void setRequestData(int requestData) {
        this.requestData = requestData;
    }

    public int getRequestCmd() {
        return requestCmd;
    }

    public void setRequestCmd(int requestCmd) {
        this.requestCmd = requestCmd;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public MessageLite getMessageLite() {
        return messageLite;
    }

    public void setMessageLite(MessageLite messageLite) {
        this.messageLite = messageLite;
    }

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }

    public List<CommonHeader.HtpAttr> getAttrsList() {
        return attrsList;
    }

    public void setAttrsList(List<CommonHeader.HtpAttr> attrsList) {
        this.attrsList = attrsList;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public RequestInfo getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(RequestInfo requestInfo) {
        this.requestInfo = requestInfo;
    }

    @Override
    public String toString() {
        // Leaves out body, messageLite, message, attrsList and requestInfo, so a logged command
        // shows no payload and none of the credentials held in requestInfo.
        return "RemotingCommand{" +
                "verNo=" + verNo +
                ", commandType=" + commandType +
                ", length=" + length +
                ", opaque=" + opaque +
                ", statusCode=" + statusCode +
                ", requestData=" + requestData +
                ", remark='" + remark + '\'' +
                ", group='" + group + '\'' +
                ", namespace='" + namespace + '\'' +
                ", topic='" + topic + '\'' +
                ", brokerName='" + brokerName + '\'' +
                '}';
    }
}
