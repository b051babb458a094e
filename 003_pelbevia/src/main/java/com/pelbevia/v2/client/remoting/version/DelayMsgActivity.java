package com.pelbevia.v2.client.remoting.version;

import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.remoting.common.CommonMessage;
import com.pelbevia.v2.slf4j.Logger;
import com.pelbevia.v2.slf4j.LoggerFactory;

/**
 * Rejects delayed-message requests when the negotiated version on the message is below 1, the
 * first version that supports them.
 */
public class DelayMsgActivity implements RequestVersionProcessor {

    private static final Logger log = LoggerFactory.getLogger(DelayMsgActivity.class);
    private static final int version = 1;
    @Override
    public void processRequest(CommonMessage request) throws TLQClientException {
        if (version > request.getVersion()) {
            throw new TLQClientException(11013, "The server-side version does not " +
                "support delayed messages");
        }
    }
}
