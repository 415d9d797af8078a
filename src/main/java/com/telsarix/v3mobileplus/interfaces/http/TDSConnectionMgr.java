/*
 * Sends an auth string to a fixed server and reports its one-line numeric answer, or a negative
 * error code, to a callback. reuqestTdsAuth spawns the thread and requestTdsAuth does the blocking
 * HTTP work through HttpConnectionMgr, turning every failure into a string code.
 */
package com.telsarix.v3mobileplus.interfaces.http;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

/**
 * 루팅 검사의 auth 값을 TDS 서버에 보내 무결성 검증 결과 코드를 받는다.
 */
public class TDSConnectionMgr {
    private static final String TDS_AUTH_URL = "http://tds.example/tds/auth?value=";
    /**
     * 10 000 ms, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 1000 * 10;

    /** 서버에 연결하지 못했을 때 */
    public static final String RESULT_CONNECTION_ERROR = "-2";
    /** 서버 응답을 읽지 못했을 때 */
    public static final String RESULT_PARSE_ERROR = "-4";

    public interface TDSConnectionCallback {
        void onTDSResult(String tdsResult);
    }

    /**
     * 별도 스레드에서 검증을 요청하고 결과 코드를 callback 으로 알린다.
     */
    public void reuqestTdsAuth(final String _auth, final TDSConnectionCallback _callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The callback runs on this new worker thread, not the caller's, so UI work inside
                // it must be posted back.
                _callback.onTDSResult(requestTdsAuth(_auth));
            }
        }).start();
    }

    private String requestTdsAuth(String _auth) {
        try {
            HttpConnectionMgr httpConnectionMgr = new HttpConnectionMgr();
            if (httpConnectionMgr.setUrlAndConnection(TDS_AUTH_URL + URLEncoder.encode(_auth, "UTF-8"), TIMEOUT) < 0) {
                return RESULT_CONNECTION_ERROR;
            }
            InputStream inputStream = httpConnectionMgr.getInputStreamFromInternet();
            if (inputStream == null) {
                return RESULT_CONNECTION_ERROR;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = reader.readLine();
            reader.close();
            // Only the first line counts, and after trimming it must be an optionally signed
            // integer: " 0 " gives "0" and "-3" passes, while "OK" or an empty body gives
            // RESULT_PARSE_ERROR.
            if (line == null || !line.trim().matches("-?\\d+")) {
                return RESULT_PARSE_ERROR;
            }
            return line.trim();
        } catch (Exception e) {
            return RESULT_PARSE_ERROR;
        }
    }
}
