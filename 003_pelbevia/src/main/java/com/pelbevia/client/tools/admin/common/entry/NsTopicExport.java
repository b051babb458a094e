/*
 * Holds one broker's namespaces and topics for JSON export, with JSONField ordinals fixing the
 * written field order as brokerName, namespaceCount, namespace, nsTopic.
 */
package com.pelbevia.client.tools.admin.common.entry;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class NsTopicExport {
    @JSONField(ordinal = 1)
    private String brokerName;
    /**
     * namespaceCount is a plain field that no setter derives from the namespace list, so whoever
     * fills it must keep the two in step.
     */
    @JSONField(ordinal = 2)
    private int namespaceCount;
    @JSONField(ordinal = 3)
    private List<Namespace> namespace;
    @JSONField(ordinal = 4)
    private List<NsTopic> nsTopic;

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public int getNamespaceCount() {
        return namespaceCount;
    }

    public void setNamespaceCount(int namespaceCount) {
        this.namespaceCount = namespaceCount;
    }

    public List<Namespace> getNamespace() {
        return namespace;
    }

    public void setNamespace(List<Namespace> namespace) {
        this.namespace = namespace;
    }

    public List<NsTopic> getNsTopic() {
        return nsTopic;
    }

    public void setNsTopic(List<NsTopic> nsTopic) {
        this.nsTopic = nsTopic;
    }
}
