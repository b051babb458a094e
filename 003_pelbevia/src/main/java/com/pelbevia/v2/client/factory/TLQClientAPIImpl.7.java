package com.pelbevia.v2.client.factory;

import com.pelbevia.v2.client.common.BrokerClusterInfo;
import com.pelbevia.v2.client.common.BrokerConfigInfo;
import com.pelbevia.v2.client.common.BrokerRaftInfo;
import com.pelbevia.v2.client.common.MessageUtils;
import com.pelbevia.v2.client.config.ClientConfig;
import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.message.BuildMessage;
import com.pelbevia.v2.client.message.MessageConsumerStats;
import com.pelbevia.v2.client.remoting.RemotingClient;
import com.pelbevia.v2.client.remoting.body.ConsumerStats;
import com.pelbevia.v2.client.remoting.body.DiskIoStats;
import com.pelbevia.v2.client.remoting.body.NetIoStats;
import com.pelbevia.v2.client.remoting.body.NsTopicGroup;
import com.pelbevia.v2.client.remoting.body.ProcessResource;
import com.pelbevia.v2.client.remoting.body.ServerResource;
import com.pelbevia.v2.client.remoting.common.CommonMessage;
import com.pelbevia.v2.client.remoting.enums.ResponseCode;
import com.pelbevia.v2.client.remoting.enums.ResponseCodeType;
import com.pelbevia.v2.client.remoting.exception.RemotingConnectException;
import com.pelbevia.v2.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.v2.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.v2.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.v2.client.remoting.protocol.RemotingCommand;
import com.pelbevia.v2.client.tools.admin.common.AdminResult;
import com.pelbevia.v2.htp.client.proto.Broker;
import com.pelbevia.v2.htp.client.proto.ClientNamesvr;
import com.pelbevia.v2.htp.client.proto.CommonHeader;
import com.pelbevia.v2.htp.client.proto.HtpAdmin;
import com.pelbevia.v2.htp.client.proto.Metrics;
import com.pelbevia.v2.protobuf.ByteString;
import com.pelbevia.v2.protobuf.InvalidProtocolBufferException;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

public class TLQClientAPIImpl {

    private final RemotingClient remotingClient;

    private final ClientConfig clientConfig;
    private static final Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);

    /**
     * This queries a broker for its process, memory, disk and network statistics and flattens them
     * into a ServerResource. It can throw InvalidProtocolBufferException when the response data
     * does not parse.
     */
    public AdminResult brokerResourceMoni(String addr, long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, InvalidProtocolBufferException {
        Map<String,Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.BROKER_RESOURCES.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());
        Broker.BrokerStats.Builder builder = Broker.BrokerStats.newBuilder();
        int clientVersion = 1;
        builder.setCommonHeader(CommonHeader.Common.newBuilder().setVersion(clientVersion).build());
        // The request body is the serialized BrokerStats, carrying only the common header with the
        // client version. The same version is also put as a plain "version" attribute.
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),builder.build().toByteArray());
        pro.put("version",clientVersion);
        // The credentials are attached only when a username is set. With no username, null
        // properties are passed and no access key or secret is sent.
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties(){{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
        }});
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        // This assert runs only when assertions are enabled. Otherwise a null response fails with
        // NullPointerException on the next line.
        assert response != null;

        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("brokerResourceMoni,---->BrokerAddr:[{}],[{}]", addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        // A non-success status is returned as a failure result rather than thrown. It carries the
        // broker's remark.
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("query resource from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        ServerResource resource = new ServerResource();
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            // Attribute names arrive as UTF-8 bytes and are compared against the enum name. If
            // several RESPONSE_DATA attributes are present, each one overwrites the process and
            // system data set by the one before. If none is present, an empty ServerResource is
            // returned as a success.
            if(htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())){
                Broker.BrokerStats brokerStats = Broker.BrokerStats.parseFrom(htpAttr.getValue());
                // Only the first process entry is read. An empty stat list makes get(0) throw.
                CommonHeader.HtpProcStats htpProcStats = brokerStats.getStatList().get(0);
                ProcessResource processResource = new ProcessResource();
                processResource.setName(htpProcStats.getName().toStringUtf8().trim());
                processResource.setTitle(htpProcStats.getTitle().toStringUtf8().trim());
                processResource.setPid(htpProcStats.getPid());
                processResource.setParentId(htpProcStats.getParent());
                processResource.setPgid(htpProcStats.getPgid());
                processResource.setSessionId(htpProcStats.getSessid());
                processResource.setUid(htpProcStats.getUid());
                processResource.setEuid(htpProcStats.getEuid());
                processResource.setGid(htpProcStats.getGid());
                processResource.setEgid(htpProcStats.getEgid());
                processResource.setContextSwitches(htpProcStats.getContextSwitches());
                processResource.setVoluntarySwitches(htpProcStats.getVoluntarySwitches());
                processResource.setInvoluntarySwitches(htpProcStats.getInvoluntarySwitches());
                processResource.setStartTime(htpProcStats.getStartTime());
                processResource.setTimeSpent(htpProcStats.getTimeSpent());
                processResource.setNice(htpProcStats.getNice());
                // The state is stored as the enum ordinal, so it depends on the declaration order
                // of the state enum.
                processResource.setState(htpProcStats.getState().ordinal());
                processResource.setCpuPercent(htpProcStats.getCpuPercent());
                processResource.setProcSize(htpProcStats.getProcSize());
                processResource.setProcResident(htpProcStats.getProcResident());


                //设置总内存
                long totalMem = brokerStats.getSystem().getMemoryList().stream().mapToLong(CommonHeader.HtpMemStats::getTotal).sum();
                processResource.setTotalMem(totalMem);

                //处理磁盘IO相关信息
                List<DiskIoStats> diskIoStatsList = new ArrayList<>();
                CommonHeader.HtpDiskIOStats storeDisk = brokerStats.getStore();
                CommonHeader.HtpDiskIOStats logDisk = brokerStats.getLog();
                String storeDiskName = storeDisk.getDiskName().toStringUtf8().trim();
                String logDiskName = logDisk.getDiskName().toStringUtf8().trim();
                // When the store and the log sit on the same device, they are merged into one
                // entry so that the disk appears once. Its write bytes are the sum of both. For
                // example, store 300 plus log 200 gives 500. The device size is counted only once.
                if (storeDiskName.equals(logDiskName)) {
                    DiskIoStats diskIoStats = new DiskIoStats();
                    diskIoStats.setDiskName(storeDiskName);
                    diskIoStats.setWriteBytes(storeDisk.getWriteBytes() + logDisk.getWriteBytes());
                    // The total size comes from the first file system whose trimmed device name
                    // matches the disk name. If none matches, get(0) throws
                    // IndexOutOfBoundsException and the whole call fails.
                    diskIoStats.setTotalSize(brokerStats.getSystem().getFileSystemList().stream().filter(fs -> fs.getDeviceName().toStringUtf8().trim().equals(storeDiskName)).collect(Collectors.toList()).get(0).getSize());
                    diskIoStatsList.add(diskIoStats);
                } else {
                    DiskIoStats diskIoStore = new DiskIoStats();
                    diskIoStore.setDiskName(storeDiskName);
                    diskIoStore.setWriteBytes(storeDisk.getWriteBytes());
                    diskIoStore.setTotalSize(brokerStats.getSystem().getFileSystemList().stream().filter(fs -> fs.getDeviceName().toStringUtf8().trim().equals(storeDiskName)).collect(Collectors.toList()).get(0).getSize());
                    diskIoStatsList.add(diskIoStore);
                    DiskIoStats diskIoLog = new DiskIoStats();
                    diskIoLog.setDiskName(logDiskName);
                    diskIoLog.setWriteBytes(logDisk.getWriteBytes());
                    diskIoLog.setTotalSize(brokerStats.getSystem().getFileSystemList().stream().filter(fs -> fs.getDeviceName().toStringUtf8().trim().equals(logDiskName)).collect(Collectors.toList()).get(0).getSize());
                    diskIoStatsList.add(diskIoLog);
                }
                processResource.setDiskIoStatsList(diskIoStatsList);

                //处理网络IO信息
                List<NetIoStats> netIoStatsList = new ArrayList<>();
                List<CommonHeader.HtpNetIOStats> listenNioList = brokerStats.getListenNioList();
                List<CommonHeader.HtpNetIOStats> raftNioList = brokerStats.getRaftNioList();
                // Merging is tried only when each list holds exactly one interface. With any other
                // sizes, every listen and raft interface is listed on its own, even if names
                // repeat.
                if (listenNioList.size() == 1 && raftNioList.size() == 1) {
                    CommonHeader.HtpNetIOStats listenNet = listenNioList.get(0);
                    CommonHeader.HtpNetIOStats raftNet = raftNioList.get(0);
                    String listenNetName = listenNet.getInterfaceName().toStringUtf8().trim();
                    String raftNetName = raftNet.getInterfaceName().toStringUtf8().trim();
                    // The listen and raft traffic on a shared interface is summed field by field.
                    // For example, rx of 1000 plus 400 gives 1400. This keeps the interface from
                    // being reported twice.
                    if(listenNetName.equals(raftNetName)){
                        NetIoStats netIoStats = new NetIoStats();
                        netIoStats.setInterfaceName(listenNetName);
                        netIoStats.setRx(listenNet.getRx()+ raftNet.getRx());
                        netIoStats.setTx(listenNet.getTx()+raftNet.getTx());
                        netIoStats.setIpackets(listenNet.getIpackets()+raftNet.getIpackets());
                        netIoStats.setOpackets(listenNet.getOpackets()+raftNet.getOpackets());
                        netIoStats.setIerrors(listenNet.getIerrors()+raftNet.getIerrors());
                        netIoStats.setOerrors(listenNet.getOerrors()+raftNet.getOerrors());
                        netIoStatsList.add(netIoStats);
                    }else {
                        //设置两个
                        NetIoStats netIoListen = new NetIoStats(listenNetName, listenNet.getTx(), listenNet.getRx(), listenNet.getIpackets(), listenNet.getOpackets(), listenNet.getIerrors(), listenNet.getOerrors());
                        NetIoStats netIoRaft = new NetIoStats(raftNetName, raftNet.getTx(), raftNet.getRx(), raftNet.getIpackets(), raftNet.getOpackets(), raftNet.getIerrors(), raftNet.getOerrors());
                        netIoStatsList.add(netIoListen);
                        netIoStatsList.add(netIoRaft);
                    }
                } else {
                    listenNioList.forEach(listenNet -> netIoStatsList.add(new NetIoStats(listenNet.getInterfaceName().toStringUtf8().trim(), listenNet.getTx(), listenNet.getRx(), listenNet.getIpackets(), listenNet.getOpackets(), listenNet.getIerrors(), listenNet.getOerrors())));
                    raftNioList.forEach(raftNet -> netIoStatsList.add(new NetIoStats(raftNet.getInterfaceName().toStringUtf8().trim(), raftNet.getTx(), raftNet.getRx(), raftNet.getIpackets(), raftNet.getOpackets(), raftNet.getIerrors(), raftNet.getOerrors())));
                }
                processResource.setNetIoStatsList(netIoStatsList);
                resource.setProcessResource(processResource);
                resource.setSystemResource(brokerStats.getSystem());
                resource.setAcqTime(brokerStats.getTime());
            }
        }
        return AdminResult.success(resource);
    }


    /**
     * This asks the broker at addr for consumer statistics on the given namespace, topic and group
     * entries. It returns a list of ConsumerStats on success, or a failure result carrying the
     * status and remark.
     */
    public AdminResult queryConsumerStats(String addr, List<NsTopicGroup> nsTopicGroupList, long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        MessageConsumerStats buildMessage = new MessageConsumerStats();
        buildMessage.setCommandType(2060);
        buildMessage.setNsTopicGroupList(nsTopicGroupList);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        buildMessage.setVersion(1);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(buildMessage);

        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);

        assert response != null;

        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("queryConsumerStats,---->broker:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("queryConsumerStats from  broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }

        // This assumes a success response always carries a CbConsumerStatsRsp. Any other message
        // type throws ClassCastException.
        Metrics.CbConsumerStatsRsp message = ((Metrics.CbConsumerStatsRsp) response.getMessage());
        assert message != null;
        List<ConsumerStats> returnList = new ArrayList<>();
        List<Metrics.ConsumerStats> consumerStatsList = message.getConsumerStatsList();
        for (Metrics.ConsumerStats consumerStats : consumerStatsList) {
            ConsumerStats cs = new ConsumerStats();
            // The domain field of the protobuf is exposed as the namespace. All names are trimmed
            // of surrounding whitespace.
            cs.setNamespace(consumerStats.getConsumer().getDomain().toStringUtf8().trim());
            cs.setTopic(consumerStats.getConsumer().getTopic().toStringUtf8().trim());

            cs.setGroup(consumerStats.getConsumer().getGroup().toStringUtf8().trim());
            cs.setConsumerMsgSize(consumerStats.getMsgTotalSize());
            cs.setConsumerMsgOffset(consumerStats.getAckOffset().getConsumequeueOffset());
            long minOffset = consumerStats.getTopicMinOffset().getConsumequeueOffset();
            long maxOffset = consumerStats.getTopicMaxOffset().getConsumequeueOffset();
            cs.setTopicMinOffset(minOffset);
            cs.setTopicMaxOffset(maxOffset);
            // The offsets are inclusive at both ends, so the count is max minus min plus one. For
            // example, min 5 and max 9 give 5 messages. A min offset of -1 marks a topic with no
            // messages and yields 0, whatever max holds.
            cs.setTopicMsgTotal(minOffset != -1 ? (maxOffset - minOffset + 1) : 0);
            cs.setConsumerOnlineCount(consumerStats.getConsumerOnlineCount());
            cs.setPullRequestCount(consumerStats.getPullRequestCount());
            cs.setConsumeModel(consumerStats.getConsumeModelValue());
            returnList.add(cs);

        }
        return AdminResult.success(returnList);
    }



    /**
     * This fetches from the name server the brokers of clusterName along with their raft nodes.
     * Unlike the other calls here, a non-success status is thrown as TLQClientException instead of
     * being returned.
     */
    public List<BrokerClusterInfo> getBrokerCluster(String addr, String clusterName, long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQClientException {
        List<BrokerClusterInfo> result = new ArrayList<>();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(7);
        buildMessage.setClusterName(clusterName);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;

        int resultCode = response.getStatusCode();
        // The remark here is derived from the status code through the name server code table, not
        // taken from the response remark.
        String remark = ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR, resultCode);
        ClientNamesvr.CnGetBrokerClusterResp cnGetBrokerClusterResp = (ClientNamesvr.CnGetBrokerClusterResp) response.getMessage();

        log.info("getBrokerCluster,---->nameserver:[{}],[{}]", addr, remark);

        if (cnGetBrokerClusterResp != null && ResponseCode.SUCCESS.getStateCode() != resultCode) {
            log.error("getBrokerCluster from  nameserver [{}] exception {}", addr, "Error codes :" + resultCode + "，Exception :" + remark);
            throw new TLQClientException(resultCode, remark);
        }

        assert cnGetBrokerClusterResp != null;
        // The result holds one BrokerClusterInfo per broker, each with its own raft node list. An
        // empty broker list yields an empty result.
        for (ClientNamesvr.BrokerClusterInfo brokerClusterInfo1 : cnGetBrokerClusterResp.getBrokerClusterList()) {
            BrokerClusterInfo brokerClusterInfo = new BrokerClusterInfo();
            BrokerConfigInfo brokerConfigInfo = new BrokerConfigInfo();
            brokerConfigInfo.setBrokerName(brokerClusterInfo1.getBrokerConfig().getBrokerName().toStringUtf8().trim());
            brokerConfigInfo.setIp(brokerClusterInfo1.getBrokerConfig().getIp().toStringUtf8().trim());
            brokerConfigInfo.setPort(brokerClusterInfo1.getBrokerConfig().getPort());
            brokerConfigInfo.setAutoCreateTopic(brokerClusterInfo1.getBrokerConfig().getAutoCreateTopic());
            brokerConfigInfo.setClusterName(brokerClusterInfo1.getBrokerConfig().getClusterName().toStringUtf8().trim());
            brokerConfigInfo.setBrokerStatus(brokerClusterInfo1.getBrokerConfig().getBrokerStatus());

            brokerClusterInfo.setBrokerConfigInfo(brokerConfigInfo);

            List<BrokerRaftInfo> brokerRaftInfos = new ArrayList<>();
            for (ClientNamesvr.BrokerRaftInfo brokerRaftInfo1 : brokerClusterInfo1.getRaftNodesList()) {
                BrokerRaftInfo brokerRaftInfo = new BrokerRaftInfo();
                brokerRaftInfo.setBrokerId(brokerRaftInfo1.getBrokerId());
                brokerRaftInfo.setRole(brokerRaftInfo1.getRole());
                brokerRaftInfo.setRaftId(brokerRaftInfo1.getRaftId());
                brokerRaftInfo.setRaftTerm(brokerRaftInfo1.getRaftTerm());
                brokerRaftInfo.setBrokerName(brokerRaftInfo1.getBrokerName().toStringUtf8().trim());
                brokerRaftInfo.setIp(brokerRaftInfo1.getIp().toStringUtf8().trim());
                brokerRaftInfo.setPort(brokerRaftInfo1.getPort());
                brokerRaftInfo.setRegisterTime(brokerRaftInfo1.getRegisterTime());
                brokerRaftInfo.setLastActiveTime(brokerRaftInfo1.getLastActiveTime());
                brokerRaftInfo.setStatus(brokerRaftInfo1.getState());

                brokerRaftInfos.add(brokerRaftInfo);
            }
            brokerClusterInfo.setBrokerRaftInfoList(brokerRaftInfos);
            result.add(brokerClusterInfo);
        }

        return result;
    }

    /**
     * This asks the name server to remove an offline broker, identified by cluster, broker name
     * and raft id. Only the status is checked; no response body is read.
     */
    public AdminResult deleteOfflineBrokerList(String addr, String clusterName, String brokerName, String raftId, long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(15);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        buildMessage.setClusterName(clusterName);
        buildMessage.setBrokerName(brokerName);
        buildMessage.setRaftId(raftId);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);

        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR, resultCode);
        log.info("deleteOfflineBrokerList,---->nameserver:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != resultCode) {
            log.error("Delete offline brokerList from nameServer [{}] exception {}", addr, "Error codes :" + resultCode + "，Exception :" + remark);
            return AdminResult.failure(resultCode, remark);
        }
        return AdminResult.success();
    }


    /**
     * This lists the cluster names known to the name server, trimmed. If a success response
     * carries no message, an empty list is returned as a success.
     */
    public AdminResult fetchClusterName(String addr, long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {

        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(9);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR, resultCode);
        log.info("fetchClusterName,---->nameserver:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != resultCode) {
            log.error("Get clusterName from nameServer [{}] exception {}", addr, "Error codes :" + resultCode + "，Exception :" + remark);
            return AdminResult.failure(resultCode, remark);
        }
        List<String> returnList = new ArrayList<>();
        ClientNamesvr.CnGetClusterNamesResp clusterNames = (ClientNamesvr.CnGetClusterNamesResp) response.getMessage();
        if (null != clusterNames) {
            List<ByteString> clusterNamesList = clusterNames.getClusterNamesList();
            // Each name is decoded as UTF-8 and trimmed. Duplicates are kept as they arrive.
            returnList = clusterNamesList.stream().map(clusterName -> clusterName.toStringUtf8().trim()).collect(Collectors.toList());
            return AdminResult.success(returnList);
        }
        return AdminResult.success(returnList);
    }


}
