/*
 * A check that VersionController runs after setting a request's version; it rejects a request by
 * throwing.
 */
package com.pelbevia.client.remoting.version;

import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.common.CommonMessage;

public interface RequestVersionProcessor {

    void processRequest(CommonMessage request) throws TLQClientException;

}
