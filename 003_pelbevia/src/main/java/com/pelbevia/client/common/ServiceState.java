/*
 * Lifecycle states of a service: just created, running, shut down, or failed to start.
 */
package com.pelbevia.client.common;

public enum ServiceState {
    CREATE_JUST,
    RUNNING,
    SHUTDOWN_ALREADY,
    START_FAILED
}
