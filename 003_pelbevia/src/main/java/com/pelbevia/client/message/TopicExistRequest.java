/*
 * Request carrying a list of CNTopicZoneDataInfo entries along with the shared CommonMessage
 * fields.
 */
package com.pelbevia.client.message;

import com.pelbevia.client.common.CNTopicZoneDataInfo;
import com.pelbevia.client.remoting.common.CommonMessage;

import java.util.List;

public class TopicExistRequest extends CommonMessage {
    /**
     * Null until setDataInfoList runs; the setter keeps the caller's list reference.
     */
    private List<CNTopicZoneDataInfo> dataInfoList;

    public List<CNTopicZoneDataInfo> getDataInfoList() {
        return dataInfoList;
    }

    public void setDataInfoList(List<CNTopicZoneDataInfo> dataInfoList) {
        this.dataInfoList = dataInfoList;
    }
}
