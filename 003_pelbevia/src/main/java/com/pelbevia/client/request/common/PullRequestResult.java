/*
 * Outcome of a request pull: a status plus the messages found.
 */
package com.pelbevia.client.request.common;

import com.pelbevia.client.consumer.PullStatus;

import java.util.ArrayList;
import java.util.List;

public class PullRequestResult {

    private PullStatus pullStatus;
    /**
     * Starts empty for the status-only constructor; the two-argument constructor replaces it, and
     * TLQServerImpl passes lists that may be null with NO_NEW_MSG.
     */
    private List<RequestMessage> msgFoundList=new ArrayList<>();

    public PullRequestResult(PullStatus pullStatus, List<RequestMessage> msgFoundList){
        this.pullStatus=pullStatus;
        this.msgFoundList=msgFoundList;
    }

    public PullRequestResult(PullStatus pullStatus){
        this.pullStatus=pullStatus;
    }

    public PullStatus getPullStatus() {
        return pullStatus;
    }

    public void setPullStatus(PullStatus pullStatus) {
        this.pullStatus = pullStatus;
    }

    public List<RequestMessage> getMsgFoundList() {
        return msgFoundList;
    }

    public void setMsgFoundList(List<RequestMessage> msgFoundList) {
        this.msgFoundList = msgFoundList;
    }

    @Override
    public String toString() {
        return "PullRequestResult{" +
                "pullStatus=" + pullStatus +
                ", msgFoundList=" + msgFoundList +
                '}';
    }
}
