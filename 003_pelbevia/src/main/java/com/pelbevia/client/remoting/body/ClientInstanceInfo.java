/*
 * Holds a socket connection count with separate producer and consumer client lists of the same
 * element type. It computes nothing, and toString prints the three fields in declaration order.
 */
package com.pelbevia.client.remoting.body;

import java.util.List;

public class ClientInstanceInfo {
    //socket连接数
    private int socketConnNum;
    /**
     * Both lists have no initializer, so readers should expect null when the matching setter was
     * never called.
     */
    private List<ProducerAndConsumerClient> producerClients;
    private List<ProducerAndConsumerClient> consumerClients;

    public int getSocketConnNum() {
        return socketConnNum;
    }

    public void setSocketConnNum(int socketConnNum) {
        this.socketConnNum = socketConnNum;
    }

    public List<ProducerAndConsumerClient> getProducerClients() {
        return producerClients;
    }

    public void setProducerClients(List<ProducerAndConsumerClient> producerClients) {
        this.producerClients = producerClients;
    }

    public List<ProducerAndConsumerClient> getConsumerClients() {
        return consumerClients;
    }

    public void setConsumerClients(List<ProducerAndConsumerClient> consumerClients) {
        this.consumerClients = consumerClients;
    }

    @Override
    public String toString() {
        return "ClientInstanceInfo{" +
                "socketConnNum=" + socketConnNum +
                ", producerClients=" + producerClients +
                ", consumerClients=" + consumerClients +
                '}';
    }
}
