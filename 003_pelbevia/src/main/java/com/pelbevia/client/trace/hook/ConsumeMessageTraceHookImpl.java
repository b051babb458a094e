/*
 * Turns consumer hook callbacks into trace records and hands each one to the dispatcher given at
 * construction. consumeMessageBefore builds a "sub before" context from the received messages and
 * stores it on the ConsumeMessageContext. consumeMessageAfter reads that stored context back to
 * compute the per-message cost time and, for push dispatch, to reuse its trace beans, so the two
 * calls must run in that order on the same context object. consumeMessageAck builds a separate ack
 * or nack record from message offsets.
 */
package com.pelbevia.client.trace.hook;

import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.trace.TraceBean;
import com.pelbevia.client.trace.TraceContext;
import com.pelbevia.client.trace.TraceDispatcher;
import com.pelbevia.client.trace.TraceDispatcherType;
import com.pelbevia.client.trace.TraceType;
import org.apache.commons.collections.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ConsumeMessageTraceHookImpl implements ConsumeMessageHook {
    /**
     * Receives every trace context this hook produces; the hook only appends to it.
     */
    private TraceDispatcher localDispatcher;

    public ConsumeMessageTraceHookImpl(TraceDispatcher localDispatcher) {
        this.localDispatcher = localDispatcher;
    }

    @Override
    public String hookName() {
        return "ConsumeMessageTraceHook";
    }

    @Override
    public void consumeMessageBefore(ConsumeMessageContext context) {
        if (context == null) {
            return;
        }
        TraceContext traceContext = new TraceContext();
        // The context is stored before the beans are checked, so consumeMessageAfter finds it even
        // when no record was appended.
        context.setMqTraceContext(traceContext);
        // 设置跟踪上下文类型为客户端订阅开始
        traceContext.setTraceType(TraceType.client_sub_before);
        buildTraceContext(context, traceContext);
        if (context.getMsgList() != null && !context.getMsgList().isEmpty()) {

            List<TraceBean> beans = getTraceBeans(context);
            if (CollectionUtils.isNotEmpty(beans)) {
                traceContext.setTraceBeans(beans);
                // 将上下文信息添加到本地调度器中
                localDispatcher.append(traceContext);
            }
        }
    }

    @Override
    public void consumeMessageAfter(ConsumeMessageContext context) {
        TraceContext subBeforeContext = null;
        if (context == null || context.getMsgList() == null || context.getMsgList().isEmpty()) {
            return;
        }
        subBeforeContext = (TraceContext) context.getMqTraceContext();

        // For push dispatch, an empty before record means nothing was traced, so no after record
        // is made either.
        if (context.getDispatcherType().isPUSH() && (subBeforeContext.getTraceBeans() == null || subBeforeContext.getTraceBeans().isEmpty())) {
            return;
        }

        TraceContext subAfterContext = new TraceContext();
        subAfterContext.setTraceType(TraceType.client_sub_after);
        buildTraceContext(context, subAfterContext);

        // The time between the two contexts is split evenly across the batch with integer
        // division; for example, 100 ms over 3 messages gives 33.
        int costTime = (int) (subAfterContext.getTraceTime() - subBeforeContext.getTraceTime()) / context.getMsgList().size();
        subAfterContext.setCostTime(costTime);
        // Pull dispatch rebuilds beans from the current message list. Push dispatch passes on the
        // before context's bean list, so both records describe the same messages.
        if (context.getDispatcherType().isPULL()) {
            // 创建TraceBeans列表，用于存储消息的跟踪信息
            List<TraceBean> beans = getTraceBeans(context);
            if (CollectionUtils.isNotEmpty(beans)) {
                subAfterContext.setTraceBeans(beans);
                localDispatcher.append(subAfterContext);
            }
        } else {
            subAfterContext.setTraceBeans(subBeforeContext.getTraceBeans());
            localDispatcher.append(subAfterContext);
        }
    }

    @Override
    public void consumeMessageAck(ConsumeMessageContext context) {
        if (context == null || context.getOffsetList() == null || context.getOffsetList().isEmpty()) {
            return;
        }

        TraceContext traceContext = new TraceContext();
        context.setMqTraceContext(traceContext);
        // Only the ACK dispatcher type is recorded as an ack; any other type becomes a nack.
        traceContext.setTraceType(TraceDispatcherType.ACK.equals(context.getDispatcherType()) ?
            TraceType.client_ack : TraceType.client_nack);

        buildTraceContext(context, traceContext);
        List<TraceBean> beans = getAckBeans(context);
        if (CollectionUtils.isNotEmpty(beans)) {
            traceContext.setTraceBeans(beans);
            // The trace time is stamped here in milliseconds, while each ack bean's send time is
            // in seconds.
            traceContext.setTraceTime(System.currentTimeMillis());
            localDispatcher.append(traceContext);
        }
    }

    /**
     * Copies the shared consumer fields onto a context. getConsumeModel, getPullType and
     * getDispatcherType are all dereferenced through name(), so none of the three can be null.
     */
    private void buildTraceContext(ConsumeMessageContext context, TraceContext traceContext) {
        traceContext.setClusterName(context.getClusterName());
        traceContext.setGroupName(context.getConsumerGroup());
        traceContext.setBrokerName(context.getBrokerName());
        traceContext.setBrokerAddr(context.getBrokerAddr());
        traceContext.setNamespace(context.getNamespace());
        traceContext.setClientId(context.getClientId());
        traceContext.setConsumerMode(context.getConsumeModel().name());
        traceContext.setPullType(context.getPullType().name());
        traceContext.setDispatcherType(context.getDispatcherType().name());
        traceContext.setSuccess(context.isSuccess());
        traceContext.setStatus(context.getStatus());
        traceContext.setRequestId(context.getRequestId());
    }

    @NotNull
    private static List<TraceBean> getTraceBeans(ConsumeMessageContext context) {
        List<TraceBean> beans = new ArrayList<>();
        for (MessageExt msg : context.getMsgList()) {
            if (msg == null) {
                continue;
            }
            TraceBean traceBean = new TraceBean();
            traceBean.setTopic(msg.getTopic());
            traceBean.setTag(msg.getTag());
            traceBean.setMsgId(msg.getMsgId());
            traceBean.setMsgSize(msg.getBody().length);
            traceBean.setOffset(msg.getOffset().getConsumequeueOffset());
            traceBean.setRaftIndex(msg.getOffset().getRaftEntryIndex());
            traceBean.setServerMsgId(msg.getServerMsgId());
            beans.add(traceBean);
        }
        return beans;
    }

    @NotNull
    private static List<TraceBean> getAckBeans(ConsumeMessageContext context) {
        List<TraceBean> beans = new ArrayList<>();
        // One timestamp is taken before the loop, so every bean from one call carries the same
        // send time. Milliseconds are divided down to whole seconds; for example, 12345 ms becomes
        // 12.
        long sendTime = System.currentTimeMillis() / 1000;
        for (MessageOffset offset : context.getOffsetList()) {
            if (offset == null) {
                continue;
            }
            TraceBean traceBean = new TraceBean();
            traceBean.setTopic(context.getTopic());
            traceBean.setMsgId(offset.getMsgId());
            traceBean.setOffset(offset.getConsumequeueOffset());
            traceBean.setRaftIndex(offset.getRaftEntryIndex());
            traceBean.setSendTime(sendTime);
            beans.add(traceBean);
        }
        return beans;
    }
}
