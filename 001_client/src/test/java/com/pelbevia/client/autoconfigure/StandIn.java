package com.pelbevia.client.autoconfigure;

import com.pelbevia.client.admin.TLQManager;
import com.pelbevia.client.common.TopicType;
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
        BrokerStandIn standIn = new BrokerStandIn().start(0);
        String nameServer = "tcp://" + standIn.getAddress();
        TLQManager manager = new TLQManager();
        manager.setNamesrvAddr(nameServer);
        manager.start();
        try {
            manager.createDomain(domain);
            for (String topic : topics) {
                manager.createTopic(topic, TopicType.NORMAL, domain);
            }
        } finally {
            manager.shutdown();
        }
        return nameServer;
    }
}
