package com.skt.usp;

import com.skt.usp.tools.dao.UCPResultData;

/**
 * Stand-in for the SKT USP client library's connection callback (the library can't be had here):
 * the client components report their connection to the SEIO agent and their API results here.
 */
public interface UCPManagerConnection {
    void onServiceConnected(String name);

    void onServiceDisconnected(String name, int code);

    void onResultAPI(UCPResultData resultData);
}
