/*
 * Immutable holder of an authentication outcome: a pass flag, a transaction id and a message, all
 * fixed in the constructor and read back through getters.
 */
package com.skt.usp.tools.dao;

/**
 * An authentication answer of the USP client: whether it passed, its transaction id and message.
 */
public class UCPAuthInfo extends AbstractDao {
    private final boolean authResult;
    private final String tid;
    private final String authResultMsg;

    /**
     * Values are stored as given, nulls included; nothing is checked.
     */
    public UCPAuthInfo(boolean authResult, String tid, String authResultMsg) {
        this.authResult = authResult;
        this.tid = tid;
        this.authResultMsg = authResultMsg;
    }

    public boolean isAuthResult() {
        return authResult;
    }

    public String getTid() {
        return tid;
    }

    public String getAuthResult_msg() {
        return authResultMsg;
    }
}
