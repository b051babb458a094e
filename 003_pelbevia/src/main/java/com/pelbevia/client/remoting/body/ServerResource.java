/*
 * Pairs a process-level resource snapshot with a system-level one taken from the generated header
 * types, plus an acquisition time, as a mutable bean.
 */
package com.pelbevia.client.remoting.body;

import com.pelbevia.htp.client.proto.CommonHeader;

public class ServerResource {
    private ProcessResource processResource;
    private CommonHeader.HtpSystemInfo systemResource;
    /**
     * A long that reads 0 until set; toString below leaves it out, so read it through getAcqTime.
     */
    private long acqTime;

    public long getAcqTime() {
        return acqTime;
    }

    public void setAcqTime(long acqTime) {
        this.acqTime = acqTime;
    }

    public ProcessResource getProcessResource() {
        return processResource;
    }

    public void setProcessResource(ProcessResource processResource) {
        this.processResource = processResource;
    }

    @Override
    public String toString() {
        // Relies on each part's own toString for its text, and a null part prints as null.
        return "ServerResource{" +
                "processResource=" + processResource +
                ", systemResource=" + systemResource +
                '}';
    }

    public CommonHeader.HtpSystemInfo getSystemResource() {
        return systemResource;
    }

    public void setSystemResource(CommonHeader.HtpSystemInfo systemResource) {
        this.systemResource = systemResource;
    }
}
