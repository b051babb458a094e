package com.pelbevia.client.common;

import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.common.IpUtils;
import org.apache.commons.collections.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Selects brokers for a request by broker name and address.
 */
public class BrokerSelector {
    private String brokerName;

    private String brokerAddr;

    public BrokerSelector(){
    }

    public BrokerSelector(String brokerName){
        this.brokerName = brokerName;
    }

    /**
     * Legacy numeric view of the broker name. A name that is not a number gives 0.
     */
    @Deprecated
    public long getBrokerId() {
        try {
            return Long.parseLong(brokerName);
        }catch (Exception e){
            return 0L;
        }
    }

    /**
     * Replaces the broker name with the decimal text of the id, so 7 becomes "7".
     */
    @Deprecated
    public void setBrokerId(long brokerId) {
        this.brokerName = String.valueOf(brokerId);
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public String getBrokerAddr() {
        return brokerAddr;
    }

    /**
     * The address is stored as given, without checks.
     */
    public void setBrokerAddr(String brokerAddr) throws TLQClientException {
        this.brokerAddr = brokerAddr;
    }

    /**
     * A null or empty set gives a new empty list. Otherwise, when an address is set, the result keeps
     * only the entries whose address equals it and, when a name is set as well, whose broker name
     * equals that name; else only the entries whose broker name equals this selector's name.
     */
    public List<TopicBrokerInfo> brokerSelect(Set<TopicBrokerInfo> brokerInfos){

        if(CollectionUtils.isEmpty(brokerInfos)) return new ArrayList<TopicBrokerInfo>();

        if(!UtilAll.isBlank(brokerAddr)){
            return brokerInfos.stream().filter(o1->{
                return brokerAddr.equals(IpUtils.getAddr(o1)) && (getBrokerName() == null || o1.getBrokerName().equals(getBrokerName()));
            }).collect(Collectors.toList());
        }
        return brokerInfos.stream().filter(o1->{
            return o1.getBrokerName().equals(getBrokerName());
        }).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return "BrokerSelector{" +
                "brokerName=" + brokerName +
                ", brokerAddr='" + brokerAddr + '\'' +
                '}';
    }
}
