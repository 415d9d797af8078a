/*
 * Carries the org.json cause and copies its message, so callers needn't declare checked
 * exceptions.
 */
package com.telsarix.v3mobileplus.interfaces.parser.json;

/**
 * Unchecked JSON error: the SDK's callers don't catch parsing errors where they can't happen.
 */
public class JSONException extends RuntimeException {
    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
