package com.pelbevia.client.consumer.common;

/**
 * Where a broadcasting consumer takes its start offsets from: the local offset file only, or the
 * broker's stored progress loaded before the local file.
 */
public enum PullFromWhere {
    /**
     * Start offsets come from the local offset file alone.
     */
    LocalOffset,
    RemoteOffset
}
