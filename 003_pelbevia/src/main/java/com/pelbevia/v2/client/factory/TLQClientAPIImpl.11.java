package com.pelbevia.v2.client.factory;
import com.pelbevia.v2.client.common.CNTopicZoneDataInfo;
import com.pelbevia.v2.client.common.CNTopicZoneInfo;
import com.pelbevia.v2.client.common.ClientRegisterType;
import com.pelbevia.v2.client.common.CommunicationMode;
import com.pelbevia.v2.client.common.MessageUtils;
import com.pelbevia.v2.client.common.RegisterResult;
import com.pelbevia.v2.client.common.UtilAll;
import com.pelbevia.v2.client.config.ClientConfig;
import com.pelbevia.v2.client.consumer.PullCallback;
import com.pelbevia.v2.client.consumer.PullFileCallback;
import com.pelbevia.v2.client.consumer.PullFileResult;
import com.pelbevia.v2.client.consumer.PullResult;
import com.pelbevia.v2.client.consumer.PullStatus;
import com.pelbevia.v2.client.consumer.common.DownloadRequest;
import com.pelbevia.v2.client.consumer.common.DownloadResponse;
import com.pelbevia.v2.client.consumer.common.PullMessageReq;
import com.pelbevia.v2.client.consumer.common.PullMessageRequest;
import com.pelbevia.v2.client.exception.TLQBrokerException;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.message.BuildMessage;
import com.pelbevia.v2.client.message.DownloadFileRequest;
import com.pelbevia.v2.client.message.MessageExt;
import com.pelbevia.v2.client.message.MessageOffset;
import com.pelbevia.v2.client.message.TopicExistRequest;
import com.pelbevia.v2.client.message.TopicUpdateRequest;
import com.pelbevia.v2.client.remoting.BaseInvokeCallback;
import com.pelbevia.v2.client.remoting.RemotingClient;
import com.pelbevia.v2.client.remoting.RemotingSerializable;
import com.pelbevia.v2.client.remoting.ResponseFuture;
import com.pelbevia.v2.client.remoting.common.SystemProperties;
import com.pelbevia.v2.client.remoting.enums.ResponseCode;
import com.pelbevia.v2.client.remoting.enums.ResponseCodeType;
import com.pelbevia.v2.client.remoting.exception.RemotingCommandException;
import com.pelbevia.v2.client.remoting.exception.RemotingConnectException;
import com.pelbevia.v2.client.remoting.exception.RemotingException;
import com.pelbevia.v2.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.v2.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.v2.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.v2.client.remoting.protocol.RemotingCommand;
import com.pelbevia.v2.client.remoting.protocol.RequestInfo;
import com.pelbevia.v2.client.remoting.version.VersionController;
import com.pelbevia.v2.htp.client.proto.ClientBroker;
import com.pelbevia.v2.htp.client.proto.CommonHeader;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TLQClientAPIImpl {

    private final static Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);
    private final RemotingClient remotingClient;
    private final ClientConfig clientConfig;
    private final VersionController versionController;
    
    /**
     * Only SYNC returns a result. ASYNC returns null and reports through pullCallback. ONEWAY is
     * rejected by assertion and returns null when assertions are off.
     */
    public PullResult pullMessage(final String addr, //
	    final PullMessageRequest pullMessageRequest,  //
	    final long timeoutMillis, //
	    final CommunicationMode communicationMode, final PullCallback pullCallback)
	    throws RemotingException, TLQBrokerException, InterruptedException ,TLQClientException {

	// 构建请求
	PullMessageReq commonMessage = MessageUtils.bulidMessage(pullMessageRequest, //
		2034);

	// Credentials and version fields are set on the message before it is encoded. Setting them
	// after encoding would leave them out of the request.
	commonMessage.setUsername(clientConfig.getUsername());
	commonMessage.setPassword(clientConfig.getPassword());
	versionController.versionControl(commonMessage, addr);
	
	RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
			commonMessage);

	// Broker name and topic are set on the command because processPullResponse reads them back
	// from the request to label the result and build message ids.
	request.setBrokerName(pullMessageRequest.getBrokerName());
	request.setTopic(pullMessageRequest.getTopic());
	
	// The request info ties the target address to the built message on the command.
	RequestInfo requestInfo = new RequestInfo(addr,commonMessage);
	
	request.setRequestInfo(requestInfo);
	switch (communicationMode) {
	case ONEWAY:
	    assert false;
	    return null;
	case ASYNC:
	    pullMessageAsync(addr, request, timeoutMillis, pullCallback);
	    return null;
	case SYNC:
	    return pullMessageSync(addr, request, timeoutMillis);
	default:
	    assert false;
	    break;
	}

	return null;
    }

    /**
     * 拉取文件消息
     * 
     * @param addr
     * @param pullMessageRequest
     * @param timeoutMillis
     * @param communicationMode
     *            同步,异步
     * @param pullFileCallback
     * @return
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     */
    @Deprecated
    public PullFileResult pullFileMessage(final String addr, //
	    final PullMessageRequest pullMessageRequest, //
	    final long timeoutMillis, //
	    final CommunicationMode communicationMode, final PullFileCallback pullFileCallback)
	    throws RemotingException, TLQBrokerException, InterruptedException {

	// 构建请求
	PullMessageReq commonMessage = MessageUtils.bulidMessage(pullMessageRequest, //
		2034);

	RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
		commonMessage);
	request.setBrokerName(pullMessageRequest.getBrokerName());
	request.setTopic(pullMessageRequest.getTopic());

	switch (communicationMode) {
	case ONEWAY:
	    assert false;
	    return null;
	case ASYNC:
	    pullFileMessageAsync(addr, request, timeoutMillis, pullFileCallback);
	    return null;
	case SYNC:
	    return pullFileMessageSync(addr, request, timeoutMillis);
	default:
	    assert false;
	    break;
	}

	return null;
    }

    /**
     * 下载文件信息
     * 
     * @param addr
     * @param downloadRequest
     * @param timeoutMillis
     * @return
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     */
    @Deprecated
    public DownloadResponse downloadFileMessage(final String addr,
			    final DownloadRequest downloadRequest, //
			    final long timeoutMillis) throws RemotingException, TLQBrokerException, InterruptedException {

		DownloadFileRequest commonMessage = MessageUtils.bulidDownloadMessage(downloadRequest, //
				1013);

		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
				commonMessage);
		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		return processDownloadFileResponse(response);

    }

    /**
     * Sends the pull without waiting. The callback gets onSuccess with the parsed result, or
     * onException for a processing error, a failed send, a timeout or an unknown cause. In every
     * case it receives exactly one of these.
     */
    private void pullMessageAsync(final String addr, final RemotingCommand request, //
	    final long timeoutMillis, final PullCallback pullCallback) throws RemotingException,
	    InterruptedException {
		this.remotingClient.invokeAsync(addr, request, timeoutMillis, new BaseInvokeCallback(this) {
	    @Override
	    public void onComplete(ResponseFuture responseFuture) {
		RemotingCommand response = responseFuture.getResponseCommand();
		if (response != null) {
		    log.info("RequestId:[{}]，Broker:[{}]----> [{}]", //
			    request.getOpaque(), addr, response.getRemark());
		    try {
				PullResult pullResult = TLQClientAPIImpl.this.processPullResponse(response, //
						request);
				assert pullResult != null;
				pullCallback.onSuccess(pullResult);
		    } catch (Exception e) {
				pullCallback.onException(e);
		    }
		} else {
			// With no response, the future's state tells the failure apart. A failed send is
			// checked first, then a timeout.
			if (!responseFuture.isSendRequestOK()) {
			    pullCallback.onException(new TLQClientException(
			    "send request failed to " + addr + ". Request: " + request, responseFuture
				    .getCause()));
			} else if (responseFuture.isTimeout()) {
				pullCallback.onException(new TLQClientException("wait response from " + addr
					+ " timeout :" + responseFuture.getTimeoutMillis() + "ms" + ". Request: "
									+ request, responseFuture.getCause()));
			} else {
				pullCallback.onException(new TLQClientException("unknown reason. addr: " + addr
					+ ", timeoutMillis: " + timeoutMillis + ". Request: " + request,
					responseFuture.getCause()));
			}
		}
	    }
	});
    }

    /**
     * Same callback contract as pullMessageAsync. Because processPullFileResponse always throws, a
     * reply that arrives ends in onException.
     */
    private void pullFileMessageAsync(final String addr, final RemotingCommand request, //
	    final long timeoutMillis, final PullFileCallback pullCallback) throws RemotingException,
	    InterruptedException {
		this.remotingClient.invokeAsync(addr, request, timeoutMillis, new BaseInvokeCallback(this) {
	    @Override
	    public void onComplete(ResponseFuture responseFuture) {
		RemotingCommand response = responseFuture.getResponseCommand();
		if (response != null) {

		    try {
				PullFileResult pullResult = TLQClientAPIImpl.this.processPullFileResponse(response);
				assert pullResult != null;
				pullCallback.onSuccess(pullResult);
		    } catch (Exception e) {
				pullCallback.onException(e);
		    }
		} else {
			if (!responseFuture.isSendRequestOK()) {
			    pullCallback.onException(new TLQClientException(
			    "send request failed to " + addr + ". Request: " + request, responseFuture
				    .getCause()));
			} else if (responseFuture.isTimeout()) {
				pullCallback.onException(new TLQClientException("wait response from " + addr
					+ " timeout :" + responseFuture.getTimeoutMillis() + "ms" + ". Request: "
									+ request, responseFuture.getCause()));
			} else {
				pullCallback.onException(new TLQClientException("unknown reason. addr: " + addr
					+ ", timeoutMillis: " + timeoutMillis + ". Request: " + request,
					responseFuture.getCause()));
			}
		}
	    }
	});
    }
    
    private PullResult processPullResponse(final RemotingCommand response, RemotingCommand request) //
	    throws TLQBrokerException {

	if (null == response) {
	    throw new TLQBrokerException(0, "The response of the pull buff message is empty");
	}

	// Maps the broker status code to a PullResult. Only SUCCESS can yield FOUND, and only
	// MSG_DELETE yields MSG_DELETED. All other listed codes yield NO_NEW_MSG with the raw code
	// stored so callers can tell them apart.
	if (ResponseCode.SUCCESS.getStateCode() == response.getStatusCode()) {
	    PullResult pullResult = new PullResult(PullStatus.NO_NEW_MSG);
	    ClientBroker.CbConsumerPullMsgResp pushMsg = (ClientBroker.CbConsumerPullMsgResp) response.getMessage();
	    
	    // A SUCCESS reply must carry a pull response body. Without one, every offset read below
	    // would fail, so it is reported as a broker error with code 0.
	    if (null == pushMsg) {
		throw new TLQBrokerException(0, "The body of the response to the pull buff message is empty");
	    }
	    
	    log.info("msg size = "+pushMsg.getMessagesList().size());
	    // Topic, status code and messages are filled in only when the batch is non-empty. An empty
	    // SUCCESS reply stays NO_NEW_MSG but still gets the topic's min and max offsets.
	    if (pushMsg.getMessagesList().size() > 0) {
			pullResult.setPullStatus(PullStatus.FOUND);
			pullResult.setStatueCode(response.getStatusCode());
			pullResult.setTopic(request.getTopic()); 
			String brokerName = request.getBrokerName();
			parseMessageInfo(pushMsg.getMessagesList(), pullResult, clientConfig.getAttr2map(), brokerName);
	    }

	    pullResult.setMinConsumeOffset(new  MessageOffset(pushMsg.getTopicMinOffset().getConsumequeueOffset(),pushMsg.getTopicMinOffset().getRaftEntryIndex()));
	    pullResult.setMaxConsumeOffset(new  MessageOffset(pushMsg.getTopicMaxOffset().getConsumequeueOffset(),pushMsg.getTopicMaxOffset().getRaftEntryIndex()));
	    pullResult.setMinConsumeQueueOffset(pushMsg.getTopicMinOffset().getConsumequeueOffset());
	    pullResult.setMaxConsumeQueueOffset(pushMsg.getTopicMaxOffset().getConsumequeueOffset());
	    //获取批次最大消费偏移量
	    pullResult.setConsumeHistoryOffset(pullResult.getMaxBatchConsumeOffset().getConsumequeueOffset());
	    return pullResult;
	} else if (ResponseCode.CB_INVALID_PARAMETER.getStateCode() == response.getStatusCode()
		|| 2025 == response.getCommandType()) {
	    PullStatus pullStatus = PullStatus.NO_NEW_MSG;
	    PullResult pullResult = new PullResult(pullStatus);
	    pullResult.setStatueCode(response.getStatusCode());
	    return pullResult;
	} else if (CommonHeader.StatusCode.CB_MESSAGE_NOT_FOUND.getNumber() == response.getStatusCode()) {
	    PullStatus pullStatus = PullStatus.NO_NEW_MSG;
	    PullResult pullResult = new PullResult(pullStatus);
	    pullResult.setStatueCode(response.getStatusCode());
	    return pullResult;
	} else if (CommonHeader.StatusCode.CB_PUSH_MSG_RSP_NO_MSG.getNumber() == response.getStatusCode()) {
	    PullStatus pullStatus = PullStatus.NO_NEW_MSG;
	    PullResult pullResult = new PullResult(pullStatus);
	    pullResult.setStatueCode(response.getStatusCode());
	    return pullResult;
	} else if (CommonHeader.StatusCode.CB_PUSH_MSG_RSP_HAS_MSG.getNumber() == response.getStatusCode()) {
	    PullStatus pullStatus = PullStatus.NO_NEW_MSG;
	    PullResult pullResult = new PullResult(pullStatus);
	    pullResult.setStatueCode(response.getStatusCode());
	    return pullResult;
	} else if (CommonHeader.StatusCode.CB_TOPIC_NOT_EXIST.getNumber() == response.getStatusCode()) {
	    PullStatus pullStatus = PullStatus.NO_NEW_MSG;
	    PullResult pullResult = new PullResult(pullStatus);
	    pullResult.setStatueCode(response.getStatusCode());
	    return pullResult;
	} else if (450 == response.getStatusCode()) {
	    PullStatus pullStatus = PullStatus.NO_NEW_MSG;
	    PullResult pullResult = new PullResult(pullStatus);
	    pullResult.setStatueCode(response.getStatusCode());
	    return pullResult;
	} else if (CommonHeader.StatusCode.CB_MSG_OFFSET_OVERFLOW.getNumber() == response.getStatusCode()) { 
	    PullStatus pullStatus = PullStatus.NO_NEW_MSG;
	    PullResult pullResult = new PullResult(pullStatus);
	    pullResult.setStatueCode(response.getStatusCode());
	    return pullResult;
	} else if (CommonHeader.StatusCode.CB_MSG_REACHED_TOPIC_END.getNumber() == response.getStatusCode()) { 
	    PullStatus pullStatus = PullStatus.NO_NEW_MSG;
	    PullResult pullResult = new PullResult(pullStatus);
	    pullResult.setStatueCode(response.getStatusCode());
	    return pullResult;
	} else if (CommonHeader.StatusCode.CB_MSG_DELETE.getNumber() == response.getStatusCode()) { 
	    // Unlike the SUCCESS path, this body is not checked for null. A MSG_DELETE reply without a
	    // body fails at the min-offset read below.
	    ClientBroker.CbConsumerPullMsgResp pushMsg = (ClientBroker.CbConsumerPullMsgResp) response.getMessage();
	    // MSG_DELETE is the only non-success status that reports both the min and max offsets. The
	    // caller can use them to move past the deleted range instead of retrying.
	    PullStatus pullStatus = PullStatus.MSG_DELETED;
	    PullResult pullResult = new PullResult(pullStatus);
	    pullResult.setStatueCode(response.getStatusCode());
	    pullResult.setMinConsumeOffset(new  MessageOffset(pushMsg.getTopicMinOffset().getConsumequeueOffset(),pushMsg.getTopicMinOffset().getRaftEntryIndex()));
	    pullResult.setMaxConsumeOffset(new  MessageOffset(pushMsg.getTopicMaxOffset().getConsumequeueOffset(),pushMsg.getTopicMaxOffset().getRaftEntryIndex()));
	    return pullResult;
	} else if (CommonHeader.StatusCode.CB_MSG_WAITACK.getNumber() == response.getStatusCode()) { 
	    
	    log.warn("[{}]:[{}]",response.getStatusCode(),ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));

	    PullStatus pullStatus = PullStatus.NO_NEW_MSG;
	    PullResult pullResult = new PullResult(pullStatus);
	    pullResult.setStatueCode(response.getStatusCode());
	    return pullResult;
	} else {
	    throw new TLQBrokerException(response.getStatusCode(),ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
	}

    }

    //自定义判断是否是Json格式的方法
    public static boolean getJSONType(String str){  
        boolean result = false;
        if(UtilAll.isBlank(str)){
            return result;
        }else{
            str = str.trim();
            if(str.startsWith("{") && str.endsWith("}") ){
                result = true;
            }else if(str.startsWith("[") && str.endsWith("]")) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Turns the broker's message buffers into MessageExt objects in wire order. It records the
     * highest consume-queue offset in the batch, with its raft entry index, as the batch maximum
     * on the result.
     */
    private static void parseMessageInfo(List<ClientBroker.ConsumerMessageBuffer> bufferList, PullResult pullResult, boolean attrJson2map,String brokerName) {
	List<MessageExt> messageExtList = new ArrayList<MessageExt>();
	MessageExt messageExt = null;
	long maxOffset = 0;
	long maxRaftEntryIndex = 0;
	StringBuffer sb = new StringBuffer(pullResult.getTopic() + "_" + brokerName + "_");
	int length = sb.length();
	for (ClientBroker.ConsumerMessageBuffer messageBuffer : bufferList) {   
	    messageExt = new MessageExt();

	    messageExt.setBody(messageBuffer.getMessage().getData().toByteArray());
	    if (null != messageBuffer.getMessage().getUserAttr()) {
			String userAttr = messageBuffer.getMessage().getUserAttr().toStringUtf8();
			// The user attribute becomes a map only when it looks like JSON and the client is
			// configured for it. Otherwise it is kept as the raw UTF-8 string.
			if (getJSONType(userAttr) && attrJson2map) {
				try {
					Map<String, Object> properties = (Map<String, Object>) RemotingSerializable.fromJson(userAttr, Map.class);
					messageExt.setAttr(properties);
				} catch (Exception e) {
					messageExt.setAttr(new HashMap<String,Object>());
					log.error("json=[" + messageBuffer.getMessage().getUserAttr().toStringUtf8() + "]", e);
					log.error("parse messageId {} properties error,cause:{}", messageExt.getMsgId(),e.getMessage());
				}
			} else {
				messageExt.setUserAttr(messageBuffer.getMessage().getUserAttr().toStringUtf8());
			}
	    }

	    if (null != messageBuffer.getMessage().getSystemAttr()) {
		messageExt.setDelayTimeLevel((int)messageBuffer.getMessage().getSystemAttr().getDelayLevel());
		messageExt.setMsgId(messageBuffer.getMessage().getSystemAttr().getMessageId().toStringUtf8());
		messageExt.setReconsumeTimes(messageBuffer.getMessage().getSystemAttr().getReconsumTimes());
		
		// The system properties object is read from the message, updated, then set back. Tag,
		// source domain, source topic and the two times all come from the same system attribute
		// block.
		SystemProperties systemProperties = messageExt.getSystemProperties();
		systemProperties.setTag(messageBuffer.getMessage().getSystemAttr().getTag().toStringUtf8());
		systemProperties.setSourceDomain(messageBuffer.getMessage().getSystemAttr().getSourceDomain().toStringUtf8());
		systemProperties.setSourceTopic(messageBuffer.getMessage().getSystemAttr().getSourceTopic().toStringUtf8());
		systemProperties.setSendTime(messageBuffer.getMessage().getSystemAttr().getSendTime());
		systemProperties.setDeliverTime(messageBuffer.getMessage().getSystemAttr().getDeliveryTime());
		messageExt.setSystemProperties(systemProperties);
	    }

	    // The buffer is reused across messages. Cutting it back to the saved prefix length drops
	    // the offset appended for the previous message. With topic "t" and broker "b", each id is
	    // "t_b_" followed by the offset's string form.
	    sb.setLength(length);
	    messageExt.setMsgidOffset(sb.append(messageBuffer.getOffset()).toString());
	    MessageOffset messageOffset = new MessageOffset(messageBuffer.getOffset().getConsumequeueOffset(),messageBuffer.getOffset().getRaftEntryIndex());
	    messageExt.setOffset(messageOffset);
	    messageExt.setCommitLogOffset(messageBuffer.getOffset().getConsumequeueOffset()); //这里是偏移量
	    // Uses >= rather than >, so when two messages share the highest consume-queue offset, the
	    // raft entry index comes from the later one in the list. maxOffset starts at 0, so a batch
	    // whose offsets are all negative keeps 0 and 0.
	    if (messageOffset.getConsumequeueOffset() >= maxOffset) { 
			maxOffset = messageOffset.getConsumequeueOffset();
			maxRaftEntryIndex = messageOffset.getRaftEntryIndex();
	    }
	    messageExtList.add(messageExt);
	}
	pullResult.setMaxBatchConsumeOffset(new MessageOffset(maxOffset, maxRaftEntryIndex));//本批次最大偏移量
	pullResult.setMsgFoundList(messageExtList);
    }

    /**
     * Apart from a null reply, any response, including a successful one, is turned into a
     * TLQBrokerException built from its status code.
     */
    private DownloadResponse processDownloadFileResponse(final RemotingCommand response) //
	    throws TLQBrokerException, RemotingCommandException {

	if (null == response) {
	    throw new TLQBrokerException(0, "Download file message response is empty");
	}

	throw new TLQBrokerException(response.getStatusCode(),ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
    }

    private PullFileResult processPullFileResponse(final RemotingCommand response)
	    throws TLQBrokerException, RemotingCommandException {

	// Always throws, whatever the status code. The pull-file paths therefore never return a
	// result.
	throw new TLQBrokerException(response.getStatusCode(),ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
    }

    /**
     * Sends the pull and blocks until a reply arrives or the timeout passes. A null reply is
     * reported as a broker error with code 0.
     */
    private PullResult pullMessageSync(final String addr, final RemotingCommand request, //
	    final long timeoutMillis) throws RemotingException, InterruptedException,
	    TLQBrokerException {
	RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);

	if (null == response) {
	    throw new TLQBrokerException(0, "The pull message response is empty");
	}
	
	log.info("RequestId:[{}]，Broker:[{}]-----> [{}][{}] ", //
		request.getOpaque(),addr,response.getStatusCode(), response.getRemark());
	    
	return processPullResponse(response, request);
    }

    /**
     * Blocking form of the file pull. Any reply that arrives ends in the exception thrown by
     * processPullFileResponse.
     */
    private PullFileResult pullFileMessageSync(final String addr, final RemotingCommand request, //
	    final long timeoutMillis) throws RemotingException, InterruptedException,
	    TLQBrokerException {
	RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);

	if (null == response) {
	    throw new TLQBrokerException(0, "The pull file message response is empty");
	}

	log.info("RequestId:[{}]，Broker:[{}]-----> [{}] ", //
		request.getOpaque(),addr, response.getRemark());
	    
	return processPullFileResponse(response);
    }

    /**
     * 向服务端发送topic更新请求，返回的列表为空
     * 
     * @param infoList
     * @param addr
     * @param clientId
     * @param timeoutMillis
     * @return
     * @throws InterruptedException
     * @throws RemotingTimeoutException
     * @throws RemotingSendRequestException
     * @throws RemotingConnectException
     * @throws TLQBrokerException
     */
    @Deprecated
    public List<CNTopicZoneInfo> getUpdateTopicForNameServer(
	    List<CNTopicZoneInfo> infoList, String addr, String clientId, long timeoutMillis)
	    throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException,
	    RemotingConnectException, TLQBrokerException {
	List<CNTopicZoneInfo> result = new ArrayList<CNTopicZoneInfo>();
	BuildMessage buildMessage =new BuildMessage();
	buildMessage.setCommandType(7);
	buildMessage.setClientId(clientId);
	TopicUpdateRequest commonMessage = MessageUtils.bulidTopicUpdateRequest(buildMessage,
		infoList);

	RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
		commonMessage);

	// The broker's reply is not read, so the returned list is always empty.
	this.remotingClient.invokeSync(addr, request, timeoutMillis);

	return result;
    }

    /**
     * 向服务端发送topic查询请求，返回的列表为空
     * 
     * @param dataInfoList
     * @param addr
     * @param clientId
     * @param timeoutMillis
     * @return
     * @throws InterruptedException
     * @throws RemotingTimeoutException
     * @throws RemotingSendRequestException
     * @throws RemotingConnectException
     * @throws TLQBrokerException
     */
    @Deprecated
    public List<CNTopicZoneInfo> getTopicListOfServer(List<CNTopicZoneDataInfo> dataInfoList,
	    String addr, String clientId, long timeoutMillis) throws InterruptedException,
	    RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException,
	    TLQBrokerException {
	List<CNTopicZoneInfo> infoList = new ArrayList<CNTopicZoneInfo>();
	BuildMessage buildMessage =new BuildMessage();
	buildMessage.setCommandType(6);
	buildMessage.setClientId(clientId);
	TopicExistRequest commonMessage = MessageUtils.bulidTopicPullRequest(buildMessage,
		dataInfoList);

	RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
		commonMessage);

	// The reply is not read, so the returned list is always empty.
	this.remotingClient.invokeSync(addr, request, timeoutMillis);

	return infoList;
    }
    
    /**
	 * 客户端注册到manager
	 * @param addr
	 * @param clientId
	 * @param timeoutMillis
	 * @param identifier
	 * @param registerType
	 * @throws RemotingException
	 * @throws InterruptedException
	 * @throws TLQBrokerException 
	 */
	public RegisterResult registerRequestForManager(String addr, String clientId,
			long timeoutMillis, long identifier, ClientRegisterType registerType)
			throws RemotingException, InterruptedException, TLQBrokerException {
		// REPLY_CLUSTER registers with command type 12. Every other register type uses 8.
		return registerOrUnRegisterRequest(addr, clientId, timeoutMillis, registerType.equals(ClientRegisterType.REPLY_CLUSTER)?12:8, identifier, registerType, null);
	}
}
