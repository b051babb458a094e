/*
 * Wraps one map from key strings to sets of strings and inherits from RemotingSerializable; the
 * map stays null until it is set.
 */
package com.pelbevia.client.remoting.body;

import com.pelbevia.client.remoting.RemotingSerializable;

import java.util.Map;
import java.util.Set;

public class NamespaceList extends RemotingSerializable {
    private Map<String, Set<String>> nameSpaceTable;

    public Map<String, Set<String>> getNameSpaceTable() {
        return nameSpaceTable;
    }

    public void setNameSpaceTable(Map<String, Set<String>> nameSpaceTable) {
        this.nameSpaceTable = nameSpaceTable;
    }
}
