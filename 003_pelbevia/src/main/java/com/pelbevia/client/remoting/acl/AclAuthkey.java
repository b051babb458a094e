/*
 * Meant as a map key: equality and hash both use the address and the command type, so two keys
 * built separately for the same server and command find the same entry. A null address equals only
 * another null address.
 */
package com.pelbevia.client.remoting.acl;

import java.util.Objects;

/**
 * Key of a cached permission error: the server address and the command type it refused.
 */
public class AclAuthkey {
    private final String addr;
    private final int commandType;

    public AclAuthkey(String addr, int commandType) {
        this.addr = addr;
        this.commandType = commandType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AclAuthkey that = (AclAuthkey) o;
        return commandType == that.commandType && Objects.equals(addr, that.addr);
    }

    @Override
    public int hashCode() {
        return Objects.hash(addr, commandType);
    }

    @Override
    public String toString() {
        return "AclAuthkey{addr='" + addr + "', commandType=" + commandType + '}';
    }
}
