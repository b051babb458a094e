/*
 * The four pull start choices; both listener annotations default to PullContinue.
 */
package com.pelbevia.client.annotation;

public enum PullType {
    PullLatest,
    PullContinue,
    PullOffset,
    PullEndContinue
}
