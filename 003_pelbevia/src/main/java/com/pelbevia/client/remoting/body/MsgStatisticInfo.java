/*
 * Pairs two message totals with a per-topic list of MsgTopicInfo entries. No code here sums the
 * list, so the totals need not match it; they are only what the setters stored.
 */
package com.pelbevia.client.remoting.body;

import java.util.List;

public class MsgStatisticInfo {
    private long totalMsgNum;
    private long domainMsgNum;
    /**
     * Null until setMsgTopicInfos is called, and toString then prints msgTopicInfos=null.
     */
    private List<MsgTopicInfo> msgTopicInfos;

    public long getTotalMsgNum() {
        return totalMsgNum;
    }

    public void setTotalMsgNum(long totalMsgNum) {
        this.totalMsgNum = totalMsgNum;
    }

    public List<MsgTopicInfo> getMsgTopicInfos() {
        return msgTopicInfos;
    }

    public void setMsgTopicInfos(List<MsgTopicInfo> msgTopicInfos) {
        this.msgTopicInfos = msgTopicInfos;
    }

    public long getDomainMsgNum() {
        return domainMsgNum;
    }

    public void setDomainMsgNum(long domainMsgNum) {
        this.domainMsgNum = domainMsgNum;
    }

    @Override
    public String toString() {
        return "MsgStatisticInfo{" +
                "totalMsgNum=" + totalMsgNum +
                ", domainMsgNum=" + domainMsgNum +
                ", msgTopicInfos=" + msgTopicInfos +
                '}';
    }
}
