package com.kt.ollehusimmanager.otaclient;

/**
 * Stand-in for KT's USIM library connection callback (the library can't be had here).
 */
public interface UFinConnection {
    void onServiceConnected();

    void onServiceConnectFail(String resultCode);
}
