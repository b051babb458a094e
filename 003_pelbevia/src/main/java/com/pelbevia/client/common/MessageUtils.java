/*
 * Turns client-side models (acks, pull and download requests, registrations, rollbacks, single and
 * batched sends, file chunks, offset lookups) into fresh wire request objects and stamps each with
 * a numeric command type. The send path runs buildSendMessage or buildBatchMessage through
 * getCommonMessage, which freezes each message, attaches user attributes, fills send and deliver
 * times and chooses the command type from the reconsume count, delay level and deliver time. File
 * uploads reuse getMessageHeader and getMessageAttr inside bulidFileMessage. Calls share no state
 * except the logger and the read-only delay table, so the builders can be called in any order.
 */
package com.pelbevia.client.common;

import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.ConsumerAckRequest;
import com.pelbevia.client.consumer.common.DownloadRequest;
import com.pelbevia.client.consumer.common.PullMessageReq;
import com.pelbevia.client.consumer.common.PullMessageRequest;
import com.pelbevia.client.consumer.common.RollbackByTimeRequest;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.message.BatchMessage;
import com.pelbevia.client.message.BuildMessage;
import com.pelbevia.client.message.ConsumerRollBack;
import com.pelbevia.client.message.DownloadFileRequest;
import com.pelbevia.client.message.FileRequest;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageBuffer;
import com.pelbevia.client.message.MessageRequest;
import com.pelbevia.client.message.QueryGroupProgressRequest;
import com.pelbevia.client.message.Request;
import com.pelbevia.client.message.SplitFileMessage;
import com.pelbevia.client.message.TimestampOffsetRequest;
import com.pelbevia.client.message.TopicExistRequest;
import com.pelbevia.client.message.TopicUpdateRequest;
import com.pelbevia.client.remoting.RemotingSerializable;
import com.pelbevia.client.remoting.common.CommonMessage;
import com.pelbevia.client.remoting.common.MessageAttr;
import com.pelbevia.client.remoting.common.MessageHeader;
import com.pelbevia.client.remoting.common.SystemProperties;
import com.pelbevia.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.request.common.RequestMessage;
import com.pelbevia.client.request.common.RequestorResp;
import com.pelbevia.client.utils.MessagePropertiesUtil;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageUtils {

   private static Logger  log = LoggerFactory.getLogger(MessageUtils.class);
   /**
    * 4 * 1024 * 1024 = 4,194,304 bytes.
    */
   public static final long UPLOAD_FILE_SIZE=4*1024*1024;
   /**
    * Delay in milliseconds, indexed by delay level, so valid levels are 0 to 18: level 1 is 1000
    * ms and level 18 is 7,200,000 ms; getCommonMessage reads it only for a positive level.
    */
   private static long[] DelayLevelMs={0,1000,5000,10000,30000,60000,120000,180000,240000,300000,360000,420000,480000,540000,600000,1200000,1800000,3600000,7200000};


   /**
    * Copies the ack fields one to one; the consumer id is copied only when non-empty, so the
    * request otherwise keeps whatever default it was created with.
    */
   public static ConsumerAckRequest bulidConsumerMessageAck(ConsumerAck message,int commandType) {
	   ConsumerAckRequest commonMessage=new ConsumerAckRequest();
	   commonMessage.setCommandType(commandType);
	   commonMessage.setClientId(message.getClientId());
	   if(!Validators.isEmpty(message.getConsumerId())){
		   commonMessage.setConsumerId(message.getConsumerId());	
		}
	   commonMessage.setGroupName(message.getGroupName());
	   commonMessage.setTopic(message.getTopic());
	   commonMessage.setQueueID(message.getQueueId());
	   commonMessage.setMinConsumeQueueOffset(message.getMinConsumeQueueOffset());
	   commonMessage.setMaxConsumeQueueOffset(message.getMaxConsumeQueueOffset());
	   commonMessage.setConsumeHistoryOffset(message.getConsumeHistoryOffset());
	   commonMessage.setAckNum(message.getAckNum());
	   commonMessage.setDomain(message.getDomain());
       commonMessage.setOffset(message.getOffset());
       return commonMessage;
   }

   /**
    * The source's suspend timeout becomes the request's timeout, and its queue id is written
    * through setQueueID.
    */
   public static PullMessageReq bulidMessage(PullMessageRequest message,int commandType){
	   PullMessageReq  commonMessage=new PullMessageReq();
	   commonMessage.setCommandType(commandType);
	   commonMessage.setClientId(message.getClientId());
	   commonMessage.setGroupName(message.getGroupName());
	   commonMessage.setTopic(message.getTopic());
	   commonMessage.setConsumerId(message.getConsumerId());
	   commonMessage.setPullNum(message.getPullNum());
	   commonMessage.setRecvBufSize(message.getRecvBufSize());
	   commonMessage.setQueueID(message.getQueid());
	   commonMessage.setConsumeFlag(message.getConsumeFlag());//永久订阅或者临时订阅
	   commonMessage.setDomain(message.getDomain());
	   commonMessage.setAutoCommit(message.isAutoCommit());
	   commonMessage.setTimeout(message.getSuspendTimeout());
	   commonMessage.setConsumeModeInt(message.getConsumeModeInt());
	   commonMessage.setOffset(message.getOffset());
	   return commonMessage;
   }

   public static DownloadFileRequest bulidDownloadMessage(DownloadRequest message, int commandType) {
	   DownloadFileRequest commonMessage=new DownloadFileRequest();
	   commonMessage.setCommandType(commandType);
	   commonMessage.setMsgId(message.getMsgId());
	   commonMessage.setFileName(message.getFileName());
	   commonMessage.setConsumerId(message.getConsumerId());
	   commonMessage.setBeginOffset(message.getBeginOffset());
	   commonMessage.setEndOffset(message.getEndOffset());
	   commonMessage.setFileId(message.getFileId());
	   return commonMessage;
   }

   /**
    * Client id and domain are set only when non-empty, while producer id, identifier, mode type
    * and topic are always assigned, even when null.
    */
   public static CommonMessage registerProducer(String clientId, String domain,ModeType modeType,String topic,String producerId,int commandType, long identifier){
	   CommonMessage commonMessage=new CommonMessage();
	   commonMessage.setCommandType(commandType);
	   if(!Validators.isEmpty(clientId)){
		   commonMessage.setClientId(clientId);
		}
	   if(!Validators.isEmpty(domain)){
		   commonMessage.setDomain(domain);
	   }
	   commonMessage.setProducerID(producerId);
	   commonMessage.setIdentifier(identifier);
	   commonMessage.setModeType(modeType);
	   commonMessage.setTopic(topic);
	   return commonMessage;
   }

	public static CommonMessage unRegisterProducer(String clientId, String producerId,int commandType, long identifier) {
		CommonMessage commonMessage=new CommonMessage();
		commonMessage.setCommandType(commandType);
		if(!Validators.isEmpty(clientId)){
			commonMessage.setClientId(clientId);
		}
		commonMessage.setProducerID(producerId);
		commonMessage.setIdentifier(identifier);
		return commonMessage;
	}

	/**
	 * Produces the same fields as unRegisterProducer: command type, optional client id, producer
	 * id and identifier.
	 */
	public static CommonMessage registerAndUnRegisterRequest(String clientId, String producerId,int commandType, long identifier){
		CommonMessage commonMessage=new CommonMessage();
		commonMessage.setCommandType(commandType);
		if(!Validators.isEmpty(clientId)){
			commonMessage.setClientId(clientId);
		}
		commonMessage.setProducerID(producerId);
		commonMessage.setIdentifier(identifier);
		return commonMessage;
	}

	 /**
	  * Client id and service name are optional; consumer id and identifier are always assigned.
	  */
	 public static CommonMessage registerAndUnRegisterServer(String clientId, String consumerId, String svcname,int commandType,  long identifier){
		 CommonMessage commonMessage=new CommonMessage();
		 commonMessage.setCommandType(commandType);
		 if(!Validators.isEmpty(clientId)){
			 commonMessage.setClientId(clientId);
		 }
		 if(!Validators.isEmpty(svcname)){
			 commonMessage.setSvcname(svcname);
		 }
		 commonMessage.setConsumerId(consumerId);
		 commonMessage.setIdentifier(identifier);
		 return commonMessage;		
	 }

	 /**
	  * Consume flag becomes 0 for TLQ_SUB_DURABLE and 1 for any other non-null subscribe type; a
	  * null subscribe type leaves the flag untouched.
	  */
	 public static CommonMessage registerAndUnRegisterConsumer(String clientId, String GroupName,
			 String topicName,String consumerId, String domain,ModeType modeType,SubscribeType subscribeType,int commandType, long identifier){
		 CommonMessage commonMessage=new CommonMessage();
		 commonMessage.setCommandType(commandType);
		 if(subscribeType!=null ){
			 if(subscribeType==SubscribeType.TLQ_SUB_DURABLE){
				 commonMessage.setConsumeFlag(0);
			 }else{
				 commonMessage.setConsumeFlag(1);//临时订阅
			 }
		 }
		 if(!Validators.isEmpty(clientId)){
			 commonMessage.setClientId(clientId);
		 }
		 if(!Validators.isEmpty(GroupName)){
			 commonMessage.setGroupName(GroupName);
		 }
		 if(!Validators.isEmpty(domain)){
			 commonMessage.setDomain(domain);
		 }
		 commonMessage.setTopic(topicName);
		 commonMessage.setModeType(modeType);
		 commonMessage.setConsumerId(consumerId);
		 commonMessage.setIdentifier(identifier);
		 return commonMessage;
	 }

	   public static RollbackByTimeRequest bulidRollBackMessage(ConsumerRollBack rollBack, int commandType) {
		   RollbackByTimeRequest common = new RollbackByTimeRequest();
		   common.setCommandType(commandType);
		   common.setClientId(rollBack.getClientId());
		   common.setTopic(rollBack.getTopicName());
		   common.setGroupName(rollBack.getGroupName());
		   common.setRollbackTimeStamp(rollBack.getRollbackTimeStamp());
		   common.setDomain(rollBack.getDomain());
		   common.setIdentifier(rollBack.getIdentifier());
		   return common;
	   }
       /**
        * Each message is converted with the batch's client, producer and group and the configured
        * max reconsume times. The whole request takes its command type from the first converted
        * message, so a batch whose messages would get different types is sent under the first
        * one's type. With a null or empty message list, neither the list nor the command type is
        * set, but the credentials still are.
        */
       public static MessageRequest buildBatchMessage(BatchMessage batchMessage,String domain,ClientConfig clientConfig){
    	   MessageRequest common=new MessageRequest();
    	   common.setClientId(batchMessage.getClientId());
    	   common.setGroupName(batchMessage.getGroupName());
    	   if(batchMessage.getMessages()!=null&&!batchMessage.getMessages().isEmpty()){
    		   List<MessageBuffer>  batch=new ArrayList<MessageBuffer>();
    		   for(Message message:batchMessage.getMessages()){
    			   batch.add(getCommonMessage(message, batchMessage.getClientId(),batchMessage.getProducerId(),batchMessage.getGroupName(),domain,clientConfig.getMaxReconsumeTimes()));
    		   }
    		   // batch is non-empty here because the enclosing check rejected a null or empty
    		   // list.
    		   common.setCommandType(batch.get(0).getCommandType());
    		   common.setMessageRequest(batch);
    	   }
    	   common.setUsername(clientConfig.getUsername());
		   common.setPassword(clientConfig.getPassword());
	       return common;
       }

	   /**
	    * When the message has any property, all four keys EXPIRY, PERSISTENCE, PRIORITY and
	    * DELAYTIME must hold integer strings, because Integer.parseInt throws
	    * NumberFormatException on null or non-numeric text. With no properties, those header
	    * fields keep their defaults.
	    */
	   public static MessageHeader getMessageHeader(Message message, String domain){
		   MessageHeader header=new MessageHeader();
		   if(message.getProperties()!=null&&!message.getProperties().isEmpty()){
			   header.setExpiry(Integer.parseInt((String) message.getProperties().get("EXPIRY")));
			   header.setPersistence(Integer.parseInt((String) message.getProperties().get("PERSISTENCE")));
			   header.setPriority(Integer.parseInt(message.getProperty("PRIORITY")));
			   header.setDelayTime(Integer.parseInt(message.getProperty("DELAYTIME")));
		   }
		   header.setMsgID(message.getMsgId());
		   header.setTopicName(message.getTopic());
		   header.setDomain(domain);
		   // Whole seconds since the epoch, truncated to int; for example, 5,999 ms becomes 5.
		   int time = (int) (System.currentTimeMillis() / 1000);
		   header.setTime(time);
		   return header;
	   }
   /**
    * Serializes the attribute map twice: first into a 65,535-byte scratch buffer only to learn the
    * encoded length, then into an array of exactly that length. A null or empty map gives an attr
    * object with no count and no data.
    */
   public static MessageAttr getMessageAttr(Message message){
		   MessageAttr attr=new MessageAttr();
		   if(message.getAttr()!=null&&message.getAttr().size()>0){
			   attr.setAttrCount(message.getAttr().size());
				int attrSize = MessagePropertiesUtil.propsToBytes(message.getAttr(), new byte[65535]);
				byte[] attrBytes = new byte[attrSize];
				MessagePropertiesUtil.propsToBytes(message.getAttr(), attrBytes);
			   attr.setAttrData(attrBytes);
		   }
		   return attr;
	   }
	/**
	 * Builds the per-message send buffer and chooses its command type. The SystemProperties object
	 * returned by the message is updated (send time, deliver time, delay level) and then attached
	 * to the buffer, so whatever the caller sees through it reflects those changes.
	 */
	public static MessageBuffer getCommonMessage(Message message, String clientId, String producerId,String groupName,String domain,int maxReconsumeTimes){
		MessageBuffer commonMessage=new MessageBuffer();
		// The message is frozen before any of its fields are read into the buffer.
		message.nonModifiable();
		commonMessage.setBody(message.getBody());
		setUserAttributes(commonMessage, message);
		SystemProperties systemProperties = message.getSystemProperties();
		long currentTimeMillis = System.currentTimeMillis();
		// A send time of 0 means unset and is filled with the current time in seconds; a preset
		// send time is kept.
		if(systemProperties.getSendTime()==0){
			systemProperties.setSendTime(currentTimeMillis/1000);
		}
		// Messages that are being re-sent after failed consumption take this branch. A delay level
		// of -1, or a reconsume count above the limit, gives 2114; otherwise 2112. For example,
		// with reconsumeTimes 3, delay level 0 and maxReconsumeTimes -1, the limit is 32, 3 <= 32,
		// so the type is 2112.
		if(systemProperties.getReconsumeTimes()!=null&&systemProperties.getReconsumeTimes()>0){
			if(systemProperties.getDelayLevel()!=null&&systemProperties.getDelayLevel()==-1){
				setCommandType(commonMessage,2114);
				log.debug("code:{},topic:{},msgId:{},delayLevel:{},systemProperties:{}",2114,message.getTopic(),message.getMsgId(),systemProperties.getDelayLevel(),systemProperties.toString());
			}else if(systemProperties.getReconsumeTimes() <= MessageUtils.getMaxReconsumeTimes(maxReconsumeTimes)){
				setCommandType(commonMessage, 2112);
				// When no delay level is set, the logged level is reconsumeTimes + 1, so the
				// example above logs 4.
				log.debug("code:{},topic:{},msgId:{},delayLevel:{},systemProperties:{}",2112,message.getTopic(),message.getMsgId(),systemProperties.getDelayLevel()==null||systemProperties.getDelayLevel()==0?systemProperties.getReconsumeTimes()+1:systemProperties.getDelayLevel(),systemProperties.toString());
			}else {
				setCommandType(commonMessage,2114);
				log.debug("code:{},topic:{},msgId:{},delayLevel:{},systemProperties:{}",2114,message.getTopic(),message.getMsgId(),systemProperties.getDelayLevel(),systemProperties.toString());
			}
		}else{
			// With no future deliver time and no positive delay level, this is a plain send with
			// type 2004; anything else goes to 2116.
			if((systemProperties.getDeliverTime()<=systemProperties.getSendTime())&&(systemProperties.getDelayLevel()==null||systemProperties.getDelayLevel()<=0)){
				setCommandType(commonMessage, 2004);
			}else{
				// Reaching here with deliverTime 0 and a positive send time means the delay level
				// is positive, so the table lookup gets a non-null level. For example, level 3
				// with no deliver time gives a deliver time of now + 10,000 ms.
				if(systemProperties.getDeliverTime()==0&&systemProperties.getDelayLevel()>0){
					systemProperties.setDeliverTime(currentTimeMillis+DelayLevelMs[systemProperties.getDelayLevel()]);
				}
				// The level is cleared so the delay is carried only by the absolute deliver time
				// in milliseconds.
				systemProperties.setDelayLevel(null);
				setCommandType(commonMessage,2116);
				log.debug("code:{},topic:{},msgId:{},deliverTime:{},systemProperties:{}",2116,message.getTopic(),message.getMsgId(),systemProperties.getDeliverTime(),systemProperties.toString());
			}
		}
        commonMessage.setSystemProperties(systemProperties);
		commonMessage.setClientId(clientId);
		commonMessage.setProducerID(producerId);
		commonMessage.setGroupName(groupName);
		commonMessage.setDomain(domain);
		commonMessage.setTopic(message.getTopic());
		return commonMessage;
	}
	/**
	 * Order matters: the attribute map is first serialized to JSON, then a non-blank explicit
	 * user-attribute string overwrites it. When both are present, the explicit string wins.
	 */
	private static void setUserAttributes(MessageBuffer commonMessage,Message message) {
		if(message.getAttr()!=null&&message.getAttr().size()>0){
			commonMessage.setUserAttr(RemotingSerializable.toJson(message.getAttr(),true));
		}
		if(!UtilAll.isBlank(message.getUserAttr())){
			commonMessage.setUserAttr(message.getUserAttr());
		}
	}
	
	private static void setCommandType(CommonMessage commonMessage,int code){
		commonMessage.setCommandType(code);	
	}

	// -1 selects the default limit of 32
	private static int getMaxReconsumeTimes(int maxReconsumeTimes) {
    	if (maxReconsumeTimes == -1) {
    		return 32;
		}
		return maxReconsumeTimes;
	}

	/**
	 * The single buffer goes into an immutable singleton list. The outer request copies the
	 * buffer's command type so both carry the type chosen in getCommonMessage. The oneway flag is
	 * true only for CommunicationMode.ONEWAY.
	 */
	public static MessageRequest buildSendMessage(Message message, BuildMessage build, CommunicationMode communicationMode) {
       MessageRequest messageRequest = new MessageRequest();
	   MessageBuffer sendMessageRequest = getCommonMessage(message, build.getClientId(),
			   build.getProducerId(), build.getGroupname(), build.getDomain(),build.getMaxReconsumeTimes());
	   messageRequest.setMessageRequest(Collections.singletonList(sendMessageRequest));
	   messageRequest.setGroupName(build.getGroupname());
	   messageRequest.setClientId(build.getClientId());
	   messageRequest.setCommandType(sendMessageRequest.getCommandType());
	   messageRequest.setOneway(communicationMode.equals(CommunicationMode.ONEWAY));
	   messageRequest.setUsername(build.getUsername());
	   messageRequest.setPassword(build.getPassword());
       return messageRequest;
	}

	/**
	 * The requestor id is carried in the producer id field of the reply request.
	 */
	public static Request getRequestResponseMessage(RequestorResp message) {
		Request commonMessage=new Request();
		commonMessage.setBody(message.getBody());
		commonMessage.setProducerID(message.getRequestorID());
		commonMessage.setRequestId(message.getRequestId());
		commonMessage.setRequestData(message.getRequestData());
		return commonMessage;
	}

	/**
	 * Stamps the request with the current time in whole seconds, truncated to int.
	 */
	public static Request getRequestMessage(RequestMessage message, String clientId, String producerId) {
		Request commonMessage=new Request();
		commonMessage.setBody(message.getBody());
		commonMessage.setClientId(clientId);
		commonMessage.setProducerID(producerId);
		commonMessage.setDelayTime(message.getDelayTime());
		commonMessage.setEncryptKey(message.getEncryptKey());
		commonMessage.setEncryptType(message.getEncryptType());
		commonMessage.setTime((int) (System.currentTimeMillis() / 1000));
		commonMessage.setSvcnames(message.getSvcnames());
		return commonMessage;
	}
	/**
	 * Topic and domain are stored both as strings and as bytes from String.getBytes(), which uses
	 * the platform default charset, so both must be non-null. The group list always holds exactly
	 * the one given name.
	 */
	public static QueryGroupProgressRequest getQueryGroupProgressRequest(String domain, String topic, String groupName) {
		QueryGroupProgressRequest commonMessage = new QueryGroupProgressRequest();
		commonMessage.setTopicName(topic.getBytes());
		commonMessage.setTopic(topic);
		commonMessage.setDomainName(domain.getBytes());
		commonMessage.setDomain(domain);
		List<String> list = new ArrayList<>();
		list.add(groupName);
		commonMessage.setGroupName(list);
		return commonMessage;
	}
	/**
	 * The client type is the ordinal of the register type enum, so reordering that enum's
	 * constants changes the value sent. Each command type copies only the fields listed in its
	 * case; an unlisted type leaves the command type at its default. Username and password are
	 * attached for every type, listed or not.
	 */
	public static CommonMessage bulidMessage(BuildMessage build) {

		CommonMessage commonMessage=new CommonMessage();
		if(build.getRegisterType()!=null){
			commonMessage.setClientType(build.getRegisterType().ordinal());
		}

		switch (build.getCommandType()) {
		case 1:
			commonMessage.setCommandType(1);
			commonMessage.setDomain(build.getDomain());
			commonMessage.setTopic(build.getTopic());
			commonMessage.setClusterName(build.getClusterName());
			break;
		case 5:
			commonMessage.setCommandType(5);
			commonMessage.setDomain(build.getDomain());
			commonMessage.setClusterName(build.getClusterName());
			break;
		case 7:
			commonMessage.setCommandType(7);
			commonMessage.setClusterName(build.getClusterName());
			break;
		case 9:
			commonMessage.setCommandType(9);
            break;
		case 11:
			commonMessage.setCommandType(11);
			break;
		case 17:
			commonMessage.setCommandType(17);
			break;
		case 15:
			commonMessage.setCommandType(15);
			commonMessage.setClusterName(build.getClusterName());
			commonMessage.setBrokerName(build.getBrokerName());
			commonMessage.setRaftId(build.getRaftId());
			// Command types 15, 2060 and 2023 are the only ones here that carry version 1.
			commonMessage.setVersion(1);
			break;
		case 2000:
			commonMessage.setCommandType(2000);
			commonMessage.setClientId(build.getClientId());
			commonMessage.setLinkId(build.getLinkId());
			commonMessage.setGroupName(build.getGroupname());
			commonMessage.setDomain(build.getDomain());
			commonMessage.setTopic(build.getTopic());
			break;
		case  2002:
			commonMessage.setCommandType(2002);
			break;
		case  2032:
			commonMessage.setCommandType(2032);
			commonMessage.setGroupName(build.getGroupname());
			break;
		case  2060:
			commonMessage.setCommandType(2060);
			commonMessage.setGroupName(build.getGroupname());
			commonMessage.setTopic(build.getTopic());
			commonMessage.setDomain(build.getDomain());
			commonMessage.setVersion(1);
			break;
		case  2023:
			commonMessage.setCommandType(2023);
			commonMessage.setVersion(1);
			break;
		default:
			break;
		}
		commonMessage.setUsername(build.getUsername());
		commonMessage.setPassword(build.getPassword());
		return commonMessage;
	}

	/**
	 * Every listed type carries client id and identifier. Types 8 and 12 add the IPv4 address,
	 * port and IPv6 address, while 9 and 13 add the domain and the given service name. Unlike
	 * bulidMessage, no credentials are attached, and an unlisted type returns an object with only
	 * the client type possibly set.
	 */
	public static CommonMessage bulidRequestReplyMessage(BuildMessage build, String srvName) {
		CommonMessage commonMessage=new CommonMessage();
		if(build.getRegisterType()!=null){
			commonMessage.setClientType(build.getRegisterType().ordinal());
		}

		switch (build.getCommandType()) {
		case 8:
			commonMessage.setCommandType(8);
			commonMessage.setClientId(build.getClientId());
			commonMessage.setIdentifier(build.getIdentifier());
			commonMessage.setIpaddr(build.getIpaddr());
			commonMessage.setPort(build.getPort());
			commonMessage.setIpaddr6(build.getIpaddr6());
			break;
		case 9:
			commonMessage.setCommandType(9);
			commonMessage.setClientId(build.getClientId());
			commonMessage.setIdentifier(build.getIdentifier());
			commonMessage.setDomain(build.getDomain());
			commonMessage.setSvcname(srvName);
			break;
		case 10: 
			commonMessage.setCommandType(10);
			commonMessage.setClientId(build.getClientId());
			commonMessage.setIdentifier(build.getIdentifier());
			break;
		case 11:
			commonMessage.setCommandType(11);
			commonMessage.setClientId(build.getClientId());
			commonMessage.setIdentifier(build.getIdentifier());
			break;
		case 12:
			commonMessage.setCommandType(12);
			commonMessage.setClientId(build.getClientId());
			commonMessage.setIdentifier(build.getIdentifier());
			commonMessage.setIpaddr(build.getIpaddr());
			commonMessage.setPort(build.getPort());
			commonMessage.setIpaddr6(build.getIpaddr6());
			break;
		case 13:
			commonMessage.setCommandType(13);
			commonMessage.setClientId(build.getClientId());
			commonMessage.setIdentifier(build.getIdentifier());
			commonMessage.setDomain(build.getDomain());
			commonMessage.setSvcname(srvName);
			break;
		case 14:
			commonMessage.setCommandType(14);
			commonMessage.setClientId(build.getClientId());
			commonMessage.setIdentifier(build.getIdentifier());
			break;
		case 15:
			commonMessage.setCommandType(15);
			commonMessage.setClientId(build.getClientId());
			commonMessage.setIdentifier(build.getIdentifier());
			break;
		default:
            break;
		}

		return commonMessage;
	}

	/**
	 * Type 1012 sends a chunk with full file metadata, header and attributes; type 1014 sends a
	 * chunk addressed by message and file id. Any other type returns an empty FileRequest.
	 */
	public static FileRequest bulidFileMessage(SplitFileMessage message, BuildMessage build) {
		FileRequest fileRequest=new FileRequest();
		switch (build.getCommandType()) {
		case 1012:
			fileRequest.setCommandType(1012);
			fileRequest.setClientId(build.getClientId());
			fileRequest.setTopic(message.getTopic());
			if(!Validators.isEmpty(message.getProducerID())){
				fileRequest.setProducerID(message.getProducerID());
			}
			fileRequest.setFileName(message.getFileName());
			fileRequest.setFileHash(message.getFileHash());
			fileRequest.setFilePath(message.getFilePath());
			fileRequest.setRealFileSize(message.getRealFileSize());
			fileRequest.setOriginalSize(message.getOriginalSize());
			fileRequest.setIndex(message.getIndex());
			fileRequest.setSplitFileHash(message.getSplitFileHash());
			fileRequest.setData(message.getBody());
			fileRequest.setBreakPointTrans(message.getBreakPointTrans());
			fileRequest.setStartPosition(message.getStartPosition());
			fileRequest.setEndPosition(message.getEndPosition());
			// Attributes are added only when present, so a message without them sends no msgAttr
			// at all rather than an empty one.
			if(message.getAttr()!=null&&message.getAttr().size()>0){
				fileRequest.setMsgAttr(getMessageAttr(message));
			}
			// Uses the message's own domain, and the property rules of getMessageHeader apply to
			// the file message too.
			MessageHeader header=getMessageHeader(message,message.getDomain());
			fileRequest.setMsgHeader(header);
			break;
		case 1014:
			fileRequest.setCommandType(1014);
			if(!Validators.isEmpty(message.getProducerID())){
				fileRequest.setProducerID(message.getProducerID());
			}
			fileRequest.setStartPosition(message.getPosition());
			// The end position is derived from the start and chunk size: position 4,194,304 with
			// upload size 1,048,576 gives end 5,242,880.
			fileRequest.setEndPosition(message.getPosition()+message.getUploadSize());
			fileRequest.setData(message.getBody());
			fileRequest.setIndex(message.getIndex());
			fileRequest.setMsgId(message.getMsgId());
			fileRequest.setFileId(message.getFileId());
			break;
		default:
			break;
		}
		return fileRequest;
	}

	public static TopicExistRequest bulidTopicPullRequest(BuildMessage build, List<CNTopicZoneDataInfo> dataInfoList) {
		TopicExistRequest topicRequest=new TopicExistRequest();
		// Command type 6 is fixed here, whatever the command type of build is.
		topicRequest.setCommandType(6);
		topicRequest.setClientId(build.getClientId());
		topicRequest.setDataInfoList(dataInfoList);
		return topicRequest;
	}

	public static TopicUpdateRequest bulidTopicUpdateRequest(BuildMessage build, List<CNTopicZoneInfo> dataInfoList) {
		TopicUpdateRequest topicRequest=new TopicUpdateRequest();
		// Command type 7 is fixed here, whatever the command type of build is.
		topicRequest.setCommandType(7);
		topicRequest.setClientId(build.getClientId());
		topicRequest.setInfoList(dataInfoList);
		return topicRequest;
	}



	/**
	 * Writes the bytes in hex to standard output, then reads one object with Java serialization.
	 * Any exception is logged and printed, and null is returned, so callers must treat null as a
	 * failed conversion.
	 */
	public static Object ByteToObject(byte[] bytes) {
		System.out.println(UtilAll.byte2Hex(bytes));
		Object obj = null;
		try {
			ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
			ObjectInputStream oi = new ObjectInputStream(bi);
			obj = oi.readObject();
			bi.close();
			oi.close();
		} catch (Exception e) {
			log.error("Custom Attribute Conversion Exception", e);
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Maps every topic to the same timestamp under command type 1022. Duplicate topics collapse
	 * into one HashMap entry, and a null timestamp is stored as is.
	 */
	public static CommonMessage buildOffsetFetchMessage(Collection<String> topics,String domain,Integer timestamp,String clientId){
		TimestampOffsetRequest timestampOffsetRequest=new TimestampOffsetRequest();
		timestampOffsetRequest.setClientId(clientId);
		timestampOffsetRequest.setDomain(domain);
		HashMap<String,Integer> tpToTime = new HashMap<>();
		topics.forEach(tp ->{Integer integer = tpToTime.put(tp,timestamp);});
		timestampOffsetRequest.setTopicToTimestamp(tpToTime);
		timestampOffsetRequest.setCommandType(1022);
		return timestampOffsetRequest;
	}

	/**
	 * Takes per-topic timestamps already built by the caller and passes the map straight to the
	 * setter, under the same command type 1022.
	 */
	public static CommonMessage buildOffsetFetchMessage(Map<String,Integer> topicToTimestamp,String domain,String clientId){
		TimestampOffsetRequest timestampOffsetRequest=new TimestampOffsetRequest();
		timestampOffsetRequest.setClientId(clientId);
		timestampOffsetRequest.setDomain(domain);
		timestampOffsetRequest.setTopicToTimestamp(topicToTimestamp);
		timestampOffsetRequest.setCommandType(1022);
		return timestampOffsetRequest;
	}

	/**
	 * Builds a command type 2031 request from the topic and request info of a received command,
	 * including its username and password, and encodes it through MessageEncoderUtils into a new
	 * RemotingCommand; the incoming command is only read.
	 */
	public static RemotingCommand buildMsgRollback(RemotingCommand remotingCommand) {
		PullMessageReq commonMessage=new PullMessageReq();
		commonMessage.setCommandType(2031);
		commonMessage.setTopic(remotingCommand.getTopic());
		commonMessage.setGroupName(remotingCommand.getRequestInfo().getGroup());
		commonMessage.setClientId(remotingCommand.getRequestInfo().getClientid());
		commonMessage.setDomain(remotingCommand.getRequestInfo().getDomain());
		commonMessage.setUsername(remotingCommand.getRequestInfo().getUsername());
		commonMessage.setPassword(remotingCommand.getRequestInfo().getPassword());
		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
		return request;
	}
}
