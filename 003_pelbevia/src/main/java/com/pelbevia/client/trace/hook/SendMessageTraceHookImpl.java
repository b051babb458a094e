/*
 * Turns each traced send into one TraceContext. sendMessageBefore creates it, which starts the
 * clock, and parks it in the context's mqTraceContext. sendMessageAfter fills in group, broker,
 * client and outcome, adds one TraceBean per message and appends the record to the dispatcher. The
 * two calls must come in that order on the same SendMessageContext.
 */
package com.pelbevia.client.trace.hook;

import com.pelbevia.client.message.Message;
import com.pelbevia.client.trace.TraceBean;
import com.pelbevia.client.trace.TraceContext;
import com.pelbevia.client.trace.TraceDispatcher;
import com.pelbevia.client.trace.TraceType;

import java.util.ArrayList;
import java.util.List;

/**
 * Records one client_pub trace event per send, with the send's cost measured from
 * sendMessageBefore.
 */
public class SendMessageTraceHookImpl implements SendMessageHook {
    private final TraceDispatcher localDispatcher;

    public SendMessageTraceHookImpl(TraceDispatcher localDispatcher) {
        this.localDispatcher = localDispatcher;
    }

    @Override
    public String hookName() {
        return "SendMessageTraceHook";
    }

    @Override
    public void sendMessageBefore(SendMessageContext context) {
        // Without a stored TraceContext the after call returns early, so empty sends produce no
        // record.
        if (context == null || context.getMsgList() == null || context.getMsgList().isEmpty()) {
            return;
        }
        TraceContext traceContext = new TraceContext();
        traceContext.setTraceType(TraceType.client_pub);
        context.setMqTraceContext(traceContext);
    }

    @Override
    public void sendMessageAfter(SendMessageContext context) {
        // instanceof is false for null too, so this skips sends the before call ignored and values
        // another hook put there.
        if (context == null || !(context.getMqTraceContext() instanceof TraceContext)) {
            return;
        }
        TraceContext traceContext = (TraceContext) context.getMqTraceContext();
        traceContext.setGroupName(context.getProducerGroup());
        traceContext.setNamespace(context.getNamespace());
        traceContext.setClientId(context.getClientId());
        traceContext.setBrokerName(context.getBrokerName());
        traceContext.setBrokerAddr(context.getBrokerAddr());
        traceContext.setSuccess(context.isSuccess());
        traceContext.setStatus(context.getStatus());
        // E.g. created at 1000 ms, now 1045 ms, gives 45.
        traceContext.setCostTime((int) (System.currentTimeMillis() - traceContext.getTraceTime()));
        List<TraceBean> beans = new ArrayList<TraceBean>();
        for (Message msg : context.getMsgList()) {
            TraceBean traceBean = new TraceBean();
            traceBean.setTopic(msg.getTopic());
            traceBean.setTag(msg.getTag());
            traceBean.setMsgId(msg.getMsgId());
            // A message with a null body counts as size 0.
            traceBean.setMsgSize(msg.getBody() == null ? 0 : msg.getBody().length);
            traceBean.setSendTime(msg.getSendTime());
            beans.add(traceBean);
        }
        traceContext.setTraceBeans(beans);
        // append returns nothing, so a record the dispatcher drops goes unnoticed here.
        localDispatcher.append(traceContext);
    }
}
