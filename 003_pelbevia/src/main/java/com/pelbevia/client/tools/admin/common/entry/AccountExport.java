/*
 * Holds one broker's account data for JSON export; the JSONField ordinals 1 to 4 make fastjson
 * write brokerName, accountNums, accountNameList and accountList in that order.
 */
package com.pelbevia.client.tools.admin.common.entry;

import com.pelbevia.client.remoting.body.BrokerAclAccount;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class AccountExport {
    @JSONField(ordinal = 1)
    private String brokerName;
    /**
     * accountNums is set independently of the two lists, so whoever fills this object must keep it
     * matching them.
     */
    @JSONField(ordinal = 2)
    private int accountNums;
    @JSONField(ordinal = 3)
    private List<AccountName> accountNameList;
    @JSONField(ordinal = 4)
    private List<BrokerAclAccount> accountList;

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public int getAccountNums() {
        return accountNums;
    }

    public void setAccountNums(int accountNums) {
        this.accountNums = accountNums;
    }

    /**
     * Getters hand back the stored list itself, so changes made by the caller alter this object.
     */
    public List<AccountName> getAccountNameList() {
        return accountNameList;
    }

    public void setAccountNameList(List<AccountName> accountNameList) {
        this.accountNameList = accountNameList;
    }

    public List<BrokerAclAccount> getAccountList() {
        return accountList;
    }

    public void setAccountList(List<BrokerAclAccount> accountList) {
        this.accountList = accountList;
    }
}
