package com.pelbevia.client.remoting.protocol;

/**
 * Whether a command is a request or an answer to one.
 */
public enum RemotingCommandType {
    REQUEST_COMMAND,
    RESPONSE_COMMAND
}
