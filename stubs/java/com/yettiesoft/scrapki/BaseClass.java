package com.yettiesoft.scrapki;

/**
 * Stand-in for the scraping engine's base class (another maker's engine, not to be had here): an
 * engine object sets its error base code and error code, and the SDK reads them.
 */
public class BaseClass {
    protected int errorBaseCode;
    protected int errorCode;

    public int getErrorBaseCode() {
        return errorBaseCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
