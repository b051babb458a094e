package com.pelbevia.client.producer;

import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.FileMessage;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.remoting.exception.RemotingException;

import java.io.IOException;
import java.util.Collection;

/**
 * Producer contract. start must run before any send, and shutdown releases what start acquired.
 */
public interface ITLQProducer  {
    /**
     * Start this producer instance.
     * <p>
     * <strong> Much internal initializing procedure are carried out to make this instance prepared, thus, it's a must
     * to invoke this method before sending or querying messages. </strong>
     * </p>
     *
     * @throws TLQClientException if there is any unexpected error.
     */
    void start() throws TLQClientException, InterruptedException, RemotingException;

    /**
     * This method shuts down this producer instance and releases related resources.
     */
    void shutdown();

    /**
     * Send message in synchronous mode. This method returns only when the sending procedure totally completes.
     * 
     * <p/>
     *
     * <strong>Warn:</strong> this method has internal retry-mechanism, that is, internal implementation will retry
     * {@code setRetryTimesWhenSendFailed} times before claiming failure. As a result, multiple messages may be sent
     * actually.
     *
     * @param msg Message to send.
     * @return {@link SendResult} instance to inform senders details of the deliverable, say Message ID of the message,
     * {@link SendStatus} indicating broker storage/replication status, message queue sent to, etc.
     * @throws TLQClientException if there is client side error.
     * @throws RemotingException if there is any network-tier error.
     * @throws TLQBrokerException if there is any error with broker.
     * @throws InterruptedException if the sending thread is interrupted.
     */
    SendResult send(final Message msg)
        throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * Same to {@link #send(Message)} with send timeout specified in addition.
     *
     * @param msg Message to send.
     * @param timeout send timeout.
     * @return {@link SendResult} instance to inform senders details of the deliverable, say Message ID of the message,
     * {@link SendStatus} indicating broker storage/replication status, message queue sent to, etc.
     * @throws TLQClientException if there is client side error.
     * @throws RemotingException if there is any network-tier error.
     * @throws TLQBrokerException if there is any error with broker.
     * @throws InterruptedException if the sending thread is interrupted.
     */
    SendResult send(final Message msg, final long timeout)
        throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * Send message to broker asynchronously.
     * <p/>
     * 
     * This method won't block the calling thread.
     * <br/>
     * 
     * Same to {@link #send(Message)}
     *
     * @param msg Message to send.
     * @param sendCallback Callback to execute on sending completed, either successful or unsuccessful.
     * @throws TLQClientException if there is client side error.
     * @throws RemotingException if there is any network-tier error.
     * @throws InterruptedException if the sending thread is interrupted.
     */
    void send(final Message msg, final SendCallback sendCallback)
        throws TLQClientException, RemotingException, InterruptedException;

    /**
     * Same to {@link #send(Message, SendCallback)} with send timeout specified in addition.
     *
     * @param msg message to send.
     * @param sendCallback Callback to execute on sending completed, either successful or unsuccessful.
     * @param timeout send timeout.
     * @throws TLQClientException if there is client side error.
     * @throws RemotingException if there is any network-tier error.
     * @throws InterruptedException if the sending thread is interrupted.
     */
    void send(final Message msg, final SendCallback sendCallback, final long timeout)
        throws TLQClientException, RemotingException, InterruptedException;

    /**
     * Send file in synchronous mode. This method returns only when the sending procedure totally completes.
     *
     * @param message file to send.
     * @param timeout send timeout.
     * @return {@link SendFileResult} instance to inform senders details of the file, say FileID of the file, {@link SendStatus} indicating broker storage status.
     * @throws TLQClientException if there is client side error.
     * @throws RemotingException if there is any network-tier error.
     * @throws InterruptedException if the sending thread is interrupted.
     * @throws IOException if any I/O error occurs
     */
    @Deprecated
    SendFileResult sendFile(final FileMessage message, final long timeout)
        throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException;

    /**
     * Send file to broker asynchronously.
     * <p/>
     *
     * This method won't block the calling thread.
     * <br/>
     *
     *
     * @param message file to send.
     * @param callback Callback to execute on sending completed, either successful or unsuccessful.
     * @param timeout send timeout.
     * @throws TLQClientException if there is client side error.
     * @throws RemotingException if there is any network-tier error.
     * @throws InterruptedException if the sending thread is interrupted.
     */
    @Deprecated
    void sendFile(final FileMessage message, final SendFileCallback callback, final long timeout)
        throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException;

    /**
     * Sends a collection synchronously, using the implementation's default batch timeout.
     */
    SendBatchResult sendBatch(final Collection<Message> msgs)
        throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * Same batch send, with an explicit timeout.
     */
    SendBatchResult sendBatch(final Collection<Message> msgs, final long timeout)
        throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * Asynchronous batch send. The outcome arrives through the callback, not the return value.
     */
    void sendBatch(final Collection<Message> msgs, final SendBatchCallback sendCallback)
        throws TLQClientException, RemotingException, InterruptedException;

    /**
     * Asynchronous batch send with an explicit timeout.
     */
    void sendBatch(final Collection<Message> msgs, final SendBatchCallback sendCallback, final long timeout)
        throws TLQClientException, RemotingException, InterruptedException;

    /**
     * Same to {@link #send(Message)}, except that message could be sent in <strong>oneway</strong> manner, which means
     * no SendResult would be retrieved and <strong>nobody cares</strong> to know whether or not message has reached
     * broker :)
     * <br/>
     * It's suitable for the usage, say log-accounting use case, where results won't be cared about or the case to
     * achieve best producers performance with all your hearts.
     * <p/>
     *
     *
     * @param msg message to send.
     * @throws TLQClientException if there is any client error.
     * @throws RemotingException if there is any network connectivity error.
     * @throws TLQBrokerException if broker responding with error code during transmitting procedure.
     * @throws InterruptedException if calling thread is interrupted.
     */
    void sendOneway(final Message msg) throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException;

    /**
     * Same to {@link #sendOneway(Message)} with send timeout specified in addition.
     *
     * @param msg message to send.
     * @param timeout send timeout.
     */
    void sendOneway(final Message msg, final long timeout) throws InterruptedException, RemotingException,TLQBrokerException, TLQClientException;
}
