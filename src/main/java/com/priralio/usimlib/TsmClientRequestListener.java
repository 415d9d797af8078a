/*
 * Follows a running TSM request, getting each progress step and finally the request paired with
 * its response.
 */
package com.priralio.usimlib;

import org.json.JSONObject;

/**
 * Progress and result of the TSM request running.
 */
public interface TsmClientRequestListener {
    /** {"progress": code, "msg": message} */
    void onProgressChanged(JSONObject progress);

    void onRequestStopped(TsmRequest request, TsmResponse response);
}
