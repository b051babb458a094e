/*
 * Describes one consumer group as a mutable bean with its name, a list of resources, a consume
 * model, a pull type and the queue allocation strategy object. It defines no equals or hashCode,
 * so two instances with equal contents remain distinct members of the HashSet in HeartbeatData.
 */
package com.pelbevia.client.remoting.common;

import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.PullType;

import java.util.List;

public class ConsumerData {
    private String groupName;
    private List<Resource> resource;
    private ConsumeModel messageModel;
    private PullType pullType;
    /**
     * The field shares its name with its type. In expression position Java resolves the simple
     * name to the field, so the setter and toString below act on this field.
     */
    private AllocateMessageQueueStrategy AllocateMessageQueueStrategy;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<Resource> getResource() {
        return resource;
    }

    public void setResource(List<Resource> resource) {
        this.resource = resource;
    }

    public ConsumeModel getMessageModel() {
        return messageModel;
    }

    public void setMessageModel(ConsumeModel messageModel) {
        this.messageModel = messageModel;
    }

    public PullType getPullType() {
        return pullType;
    }

    public void setPullType(PullType pullType) {
        this.pullType = pullType;
    }

    public AllocateMessageQueueStrategy getAllocateMessageQueueStrategy() {
        return AllocateMessageQueueStrategy;
    }

    public void setAllocateMessageQueueStrategy(AllocateMessageQueueStrategy allocateMessageQueueStrategy) {
        AllocateMessageQueueStrategy = allocateMessageQueueStrategy;
    }

    @Override
    public String toString() {
        // Prints the strategy's getName() rather than the object itself, and prints null instead
        // of calling getName() when no strategy is set.
        return "ConsumerData{" +
                "groupName='" + groupName + '\'' +
                ", resource=" + resource +
                ", messageModel=" + messageModel +
                ", pullType=" + pullType +
                ", AllocateMessageQueueStrategy=" +
                (AllocateMessageQueueStrategy == null ? null : AllocateMessageQueueStrategy.getName()) +
                '}';
    }
}
