package com.pelbevia.client.remoting.acl;

/**
 * Permission codes of the ACL entries (0:any 1:deny 2:pub 3:sub, as the account listing shows
 * them).
 */
public enum PermCode {
    ANY(0, "ANY"),
    DENY(1, "DENY"),
    PUB(2, "PUB"),
    SUB(3, "SUB");

    private final int code;
    private final String msg;

    PermCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Returns null for an unknown code.
     */
    public static PermCode getPerm(int code) {
        // Linear scan. The codes match BrokerAclAccount.getString's 0..3 mapping, so both give the
        // same label for a code.
        for (PermCode permCode : values()) {
            if (permCode.code == code) {
                return permCode;
            }
        }
        return null;
    }

    public String getMsg() {
        return msg;
    }
}
