/*
 * Adds consumer and producer entry sets to the inherited CommonMessage fields. The sets start
 * empty and have no setters, so callers fill them by adding to the live sets the getters return.
 */
package com.pelbevia.client.remoting.common;

import java.util.HashSet;
import java.util.Set;

public class HeartbeatData extends CommonMessage {
    private Set<ConsumerData> consumerDataSet = new HashSet<ConsumerData>();
    private Set<ProducerData> producerDataSet = new HashSet<ProducerData>();

    public Set<ConsumerData> getConsumerDataSet() {
        return consumerDataSet;
    }

    public Set<ProducerData> getProducerDataSet() { return producerDataSet; }

    @Override
    public String toString() {
        // Prints only the two sets and none of the inherited CommonMessage fields.
        return "HeartbeatData{" +
                "consumerDataSet=" + consumerDataSet +
                ", producerDataSet=" + producerDataSet +
                '}';
    }
}
