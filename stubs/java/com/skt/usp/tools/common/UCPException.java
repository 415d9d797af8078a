package com.skt.usp.tools.common;

/**
 * Stand-in for the USP library's exception (the library can't be had here): a call made while the
 * component is not connected to the SEIO agent.
 */
public class UCPException extends Exception {
    public UCPException(String message) {
        super(message);
    }
}
