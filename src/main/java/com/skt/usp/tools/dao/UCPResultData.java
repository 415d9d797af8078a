/*
 * Immutable triple of a type string, a result code string and an untyped payload, all fixed at
 * construction.
 */
package com.skt.usp.tools.dao;

/**
 * The result of a USP API call: its type (APITypeCode), its result code (APIResultCode) and its
 * data.
 */
public class UCPResultData extends AbstractDao {
    private final String type;
    private final String resultCode;
    private final Object data;

    public UCPResultData(String type, String resultCode, Object data) {
        this.type = type;
        this.resultCode = resultCode;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public String getResultCode() {
        return resultCode;
    }

    /**
     * The payload comes back as Object, so callers cast it according to the type.
     */
    public Object getData() {
        return data;
    }
}
