/*
 * Receives the agent's state and the progress of its state check, each progress step as one JSON
 * object.
 */
package com.priralio.usimlib;

import org.json.JSONObject;

/**
 * The agent's state (TsmClient.STATE_CODE_*) and the progress of its state check.
 */
public interface AgentStateListener {
    void onRequestState(int state);

    /** {"progress": code, "msg": message} */
    void onProgressChanged(JSONObject progress);
}
