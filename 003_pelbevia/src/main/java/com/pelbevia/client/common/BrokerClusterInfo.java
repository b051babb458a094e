/*
 * Groups one broker's configuration with a list of raft details in a single mutable holder. The
 * list reference is stored and returned as given, and is null until set.
 */
package com.pelbevia.client.common;

import java.util.List;

public class BrokerClusterInfo {

    private BrokerConfigInfo brokerConfigInfo;

    private List<BrokerRaftInfo> brokerRaftInfoList;

    public BrokerConfigInfo getBrokerConfigInfo() {
        return brokerConfigInfo;
    }

    public void setBrokerConfigInfo(BrokerConfigInfo brokerConfigInfo) {
        this.brokerConfigInfo = brokerConfigInfo;
    }

    public List<BrokerRaftInfo> getBrokerRaftInfoList() {
        return brokerRaftInfoList;
    }

    public void setBrokerRaftInfoList(List<BrokerRaftInfo> brokerRaftInfoList) {
        this.brokerRaftInfoList = brokerRaftInfoList;
    }
}
