/*
 * Reports whether the client's connection to the TSM agent came up or failed.
 */
package com.priralio.usimlib;

/**
 * Told when the TSM agent's secure element service is up, or when the agent can't be bound.
 */
public interface TsmClientConnectListener {
    void onServiceConnected();

    void onServiceConnectFail();
}
