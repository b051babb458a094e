/*
 * Rejects a delayed-message request whose negotiated version is below 1 by raising error 11013;
 * VersionController runs it after setting the version.
 */
package com.pelbevia.client.remoting.version;

import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.common.CommonMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelayMsgActivity implements RequestVersionProcessor {

    private static final Logger log = LoggerFactory.getLogger(DelayMsgActivity.class);
    private static final int version = 1;
    @Override
    public void processRequest(CommonMessage request) throws TLQClientException {
        // A version of 0, which VersionController sets when either side has none for the command,
        // fails here.
        if (version > request.getVersion()) {
            throw new TLQClientException(11013, "The server-side version does not " +
                "support delayed messages");
        }
    }
}
