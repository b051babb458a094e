package com.pelbevia.client.remoting.protocol;

import com.pelbevia.client.remoting.common.CommonMessage;

import java.util.List;

/**
 * What the client kept of a pull request, beside the encoded frame: the broker address, the
 * identity and credentials of the puller, and the tags it filters on. It stays local and is read
 * by the request processors and by the rollback built from a pull.
 */
public class RequestInfo {
    private final String addr;
    private final String group;
    private final String clientid;
    private final String consumerId;
    private final String domain;
    private final String username;
    private final String password;
    private List<String> tagFilter;

    /**
     * Copies the message fields once, so later changes to the message do not show here. tagFilter
     * stays null until setTagFilter.
     */
    public RequestInfo(String addr, CommonMessage message) {
        this.addr = addr;
        this.group = message.getGroupName();
        this.clientid = message.getClientId();
        this.consumerId = message.getConsumerId();
        this.domain = message.getDomain();
        this.username = message.getUsername();
        this.password = message.getPassword();
    }

    /**
     * Key of a broker address and group in a group filter table, for example
     * "127.0.0.1:10911@group1".
     */
    public static String buildFilterKey(String addr, String group) {
        return addr + "@" + group;
    }

    /**
     * Uses the address and group fixed at construction, so this object's key never changes.
     */
    public String getFilterKey() {
        return buildFilterKey(addr, group);
    }

    public String getAddr() {
        return addr;
    }

    public String getGroup() {
        return group;
    }

    public String getClientid() {
        return clientid;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public String getDomain() {
        return domain;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public List<String> getTagFilter() {
        return tagFilter;
    }

    public void setTagFilter(List<String> tagFilter) {
        this.tagFilter = tagFilter;
    }
}
