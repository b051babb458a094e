package com.pelbevia.v2.client.remoting.protocol;

public enum RemotingCommandType {
    REQUEST_COMMAND,
    RESPONSE_COMMAND
}
