package com.pelbevia.v2.client.remoting.version;

import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.remoting.common.CommonMessage;

/**
 * Checks a request against the negotiated protocol version, and throws to stop it being sent.
 */
public interface RequestVersionProcessor {

    void processRequest(CommonMessage request) throws TLQClientException;

}
