/*
 * Bean with a single name field; the no-argument constructor and the setter let it be created
 * empty and filled afterwards.
 */
package com.pelbevia.client.tools.admin.common.entry;

/**
 * One account name in an account export file.
 */
public class AccountName {
    private String accountName;

    public AccountName() {
    }

    public AccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
}
