/*
 * Groups the brokers serving one service under a domain and service name.
 */
package com.pelbevia.client.request.common;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class ServiceBrokerInfo {
    private String domain;
    private String srvName;

    /**
     * Starts as an empty HashSet, so BrokerInfo.equals and hashCode drop duplicates; the getter
     * returns this same set, and the setter replaces it, possibly with null.
     */
    private Set<BrokerInfo> brokerInfos = new HashSet<>();

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getSrvName() {
        return srvName;
    }

    public void setSrvName(String srvName) {
        this.srvName = srvName;
    }

    public Set<BrokerInfo> getBrokerInfos() {
        return brokerInfos;
    }

    public void setBrokerInfos(Set<BrokerInfo> brokerInfos) {
        this.brokerInfos = brokerInfos;
    }

    /**
     * Compares domain, service name and set contents, so two instances listing the same brokers in
     * any order are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServiceBrokerInfo that = (ServiceBrokerInfo) o;
        return Objects.equals(domain, that.domain) &&
                Objects.equals(srvName, that.srvName) &&
                Objects.equals(brokerInfos, that.brokerInfos);
    }

    /**
     * Includes the set contents, so changing the brokers changes the hash; an instance stored in a
     * hashed collection must not be changed afterwards.
     */
    @Override
    public int hashCode() {
        return Objects.hash(domain, srvName, brokerInfos);
    }

    @Override
    public String toString() {
        return "ServiceBrokerInfo{" +
                "domain='" + domain + '\'' +
                ", srvName='" + srvName + '\'' +
                ", brokerInfos=" + brokerInfos +
                '}';
    }
}
