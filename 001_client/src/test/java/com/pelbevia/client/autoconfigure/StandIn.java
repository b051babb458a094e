package com.pelbevia.client.autoconfigure;

import com.pelbevia.client.StandInTopics;
import com.pelbevia.stub.BrokerStandIn;

/**
 * Starts the broker stand-in in this JVM on a free port, with a domain and its topics made through
 * TLQManager as an administrator would; it lives as long as the test JVM, like the cached Spring
 * contexts that use it.
 */
final class StandIn {

    private StandIn() {
    }

    /** The name server address of a new stand-in holding the domain and topics. */
    static String start(String domain, String... topics) throws Exception {
        // Port 0 lets the system pick a free port, so separate instances do not clash; getAddress
        // reports the port chosen.
        BrokerStandIn standIn = new BrokerStandIn().start(0);
        String nameServer = "tcp://" + standIn.getAddress();
        StandInTopics.create(nameServer, domain, topics);
        return nameServer;
    }
}
