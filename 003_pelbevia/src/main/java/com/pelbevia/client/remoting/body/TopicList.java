/*
 * Holds two maps keyed by namespace: one maps to lists of namespace entries and the other to lists
 * of topic entries. The class extends RemotingSerializable.
 */
package com.pelbevia.client.remoting.body;

import com.pelbevia.client.remoting.RemotingSerializable;

import java.util.List;
import java.util.Map;

public class TopicList extends RemotingSerializable {
    private Map<String, List<NamespaceList>> namespaceTable;
    private Map<String, List<TopicInfo>> namespaceTopicTable;

    /**
     * This getter and setBrokerAddr read and write namespaceTable; the class has no separate
     * broker address field.
     */
    public Map<String, List<NamespaceList>> getBrokerAddr() {
        return namespaceTable;
    }

    public void setBrokerAddr(Map<String, List<NamespaceList>> namespaceTable) {
        this.namespaceTable = namespaceTable;
    }

    public Map<String, List<TopicInfo>> getNamespaceTopicTable() {
        return namespaceTopicTable;
    }

    /**
     * Returns null for a namespace that is missing from the map, and throws NullPointerException
     * if the map was never set.
     */
    public List<TopicInfo> getNamespaceTopicTable(String namespace) {
        return namespaceTopicTable.get(namespace);
    }

    /**
     * The setter spells the name "NameSpace", while both getters spell it "Namespace".
     */
    public void setNameSpaceTopicTable(Map<String, List<TopicInfo>> namespaceTopicTable) {
        this.namespaceTopicTable = namespaceTopicTable;
    }
}
