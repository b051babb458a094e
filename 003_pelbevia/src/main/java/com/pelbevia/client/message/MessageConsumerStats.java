/*
 * A CommonMessage that carries a list of NsTopicGroup entries. The list is stored and returned as
 * given and is null until it is set.
 */
package com.pelbevia.client.message;

import com.pelbevia.client.remoting.body.NsTopicGroup;
import com.pelbevia.client.remoting.common.CommonMessage;

import java.util.List;

public class MessageConsumerStats extends CommonMessage {
    private List<NsTopicGroup> nsTopicGroupList;

    public List<NsTopicGroup> getNsTopicGroupList() {
        return this.nsTopicGroupList;
    }

    public void setNsTopicGroupList(List<NsTopicGroup> nsTopicGroupList) {
        this.nsTopicGroupList = nsTopicGroupList;
    }

    public MessageConsumerStats() {
    }
}
