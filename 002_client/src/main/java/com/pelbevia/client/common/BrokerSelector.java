/*
 * Holds a broker id and an optional address string, and uses them to pick matching entries from a
 * set of TopicBrokerInfo. brokerSelect copies the set into a list and narrows it by address when
 * an address is given. It then always narrows by id and returns a new list on each call.
 */
package com.pelbevia.client.common;

import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.common.IpUtils;
import com.pelbevia.commons.collections.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class BrokerSelector {
    /**
     * ID对应broker id
     */
    private long brokerId;

    /**
     * brokerAddr与brokerId对应,IpStrWithPort, eg:203.0.113.1:3200,brokerId对应的broker地址需要和指定的brokerAddr一致
     */
    private String brokerAddr;

    public long getBrokerId() {
        return brokerId;
    }

    public void setBrokerId(long brokerId) {
        this.brokerId = brokerId;
    }

    public String getBrokerAddr() {
        return brokerAddr;
    }

    public void setBrokerAddr(String brokerAddr) throws TLQClientException {
        this.brokerAddr = brokerAddr;
    }

    /**
     * 筛选该条件的brokerInfo
     *
     * @param brokerInfos 待筛选的broker信息
     * @return 符合条件的brokerInfo集合
     */
    public List<TopicBrokerInfo> brokerSelect(Set<TopicBrokerInfo> brokerInfos) {

        // A null or empty set returns a fresh empty list rather than null.
        if (CollectionUtils.isEmpty(brokerInfos)) {
            return new ArrayList<>();
        }

        List<TopicBrokerInfo> candidates = new ArrayList<>(brokerInfos);
        // A blank address skips the address check, so only the id decides.
        if (!UtilAll.isBlank(brokerAddr)) {
            // Exact string match against each entry's int address and port, formatted by IpUtils.
            candidates = candidates.stream().filter(o -> brokerAddr.equals(IpUtils.IntToIpWithPort(o.getIpaddr(), o.getPort()))).collect(Collectors.toList());
        }

        // The id check always runs, and an unset brokerId is 0. Example: with address A and id 1,
        // the entries id 1 at A, id 2 at A and id 1 at B leave only id 1 at A.
        return candidates.stream().filter(o -> o.getBrokerId() == getBrokerId()).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return "BrokerSelector{" +
                "brokerId=" + brokerId +
                ", brokerAddr='" + brokerAddr + '\'' +
                '}';
    }
}
