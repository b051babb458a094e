package com.pelbevia.client;

import com.pelbevia.client.admin.TLQManager;
import com.pelbevia.client.common.TopicType;

/**
 * Makes a domain and its topics on a running broker stand-in through TLQManager, as a caller does
 * before it sends; the job tests (and the starter's, through the test-jar) share it.
 */
public final class StandInTopics {

    private StandInTopics() {
    }

    public static void create(String nameServer, String domain, String... topics) throws Exception {
        TLQManager manager = new TLQManager();
        manager.setNamesrvAddr(nameServer);
        manager.start();
        // The finally block shuts the manager down even when creating the domain or a topic
        // throws.
        try {
            manager.createDomain(domain);
            // With no topics given, only the domain is created.
            for (String topic : topics) {
                manager.createTopic(topic, TopicType.NORMAL, domain);
            }
        } finally {
            manager.shutdown();
        }
    }
}
