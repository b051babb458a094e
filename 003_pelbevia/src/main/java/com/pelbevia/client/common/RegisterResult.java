/*
 * Holds a registration outcome, a boolean flag plus the balance mode; both are mutable, and
 * balanceMode stays null until set.
 */
package com.pelbevia.client.common;

public class RegisterResult {
    private boolean flag;
    private BalanceMode balanceMode;

    public boolean getFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public BalanceMode getBalanceMode() {
        return balanceMode;
    }

    public void setBalanceMode(BalanceMode balanceMode) {
        this.balanceMode = balanceMode;
    }
}
