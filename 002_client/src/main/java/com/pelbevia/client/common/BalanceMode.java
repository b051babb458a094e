/*
 * Names the two balance modes with their int codes: CLIENT is 1, SERVER is 0.
 */
package com.pelbevia.client.common;

public enum BalanceMode {
    CLIENT(1),
    SERVER(0);

    private int value;

    BalanceMode(int value) {
        this.value = value;
    }

    /**
     * Only 1 yields CLIENT; any other code, e.g. 5, falls back to SERVER.
     */
    public static BalanceMode parseMode(int value) {
        return value == CLIENT.value ? CLIENT : SERVER;
    }
}
