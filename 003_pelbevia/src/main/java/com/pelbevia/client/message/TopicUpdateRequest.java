/*
 * Request carrying a list of CNTopicZoneInfo entries along with the shared CommonMessage fields.
 */
package com.pelbevia.client.message;

import com.pelbevia.client.common.CNTopicZoneInfo;
import com.pelbevia.client.remoting.common.CommonMessage;

import java.util.List;

public class TopicUpdateRequest extends CommonMessage {
    /**
     * Null until setInfoList runs; the list reference is stored as given.
     */
    private List<CNTopicZoneInfo> infoList;

    public List<CNTopicZoneInfo> getInfoList() {
        return infoList;
    }

    public void setInfoList(List<CNTopicZoneInfo> infoList) {
        this.infoList = infoList;
    }
}
