/*
 * Receives the agent's answer to each identifier request through its own method, with any failure
 * delivered as one JSON object.
 */
package com.priralio.usimlib;

import org.json.JSONObject;

/**
 * Answers of the agent's common API: the device's identifiers, or an error
 * ({"errorCode", "errorMsg", "reqType"}).
 */
public interface CommonApiRequestListener {
    void onRequestDeviceId(String deviceId);

    void onRequestImei(String imei);

    void onRequestMeid(String meid);

    void onRequestSimSerialNumber(String simSerialNumber);

    void onRequestSubscriberId(String subscriberId);

    void onRequestSerial(String serial);

    void onError(JSONObject error);
}
