/*
 * Opens one GET connection and then hands out its response body; setUrlAndConnection must run
 * first, since getInputStreamFromInternet answers null while no connection exists. Both methods
 * turn every exception into a sentinel instead of throwing.
 */
package com.telsarix.v3mobileplus.interfaces.http;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 서버 파일을 받기 위한 HTTP 연결
 */
public class HttpConnectionMgr {
    /**
     * Error codes are negative so a caller can test a result with < 0, as TDSConnectionMgr does.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = -1;
    public static final int RESULT_HTTP_ERROR = -2;

    private HttpURLConnection mConnection = null;

    /**
     * URL 에 GET 으로 연결한다.
     *
     * @param _strUrl 요청 URL
     * @param _nTimeout 연결 및 읽기 타임아웃 (ms)
     * @return RESULT_SUCCESS, 응답 코드가 200 이 아니면 RESULT_HTTP_ERROR, 연결 실패 시 RESULT_FAILURE
     */
    public int setUrlAndConnection(String _strUrl, int _nTimeout) {
        try {
            mConnection = (HttpURLConnection) new URL(_strUrl).openConnection();
            mConnection.setConnectTimeout(_nTimeout);
            mConnection.setReadTimeout(_nTimeout);
            mConnection.setRequestMethod("GET");
            // getResponseCode is what actually sends the request, so a timeout or network failure
            // surfaces here and ends up in the catch as RESULT_FAILURE.
            if (mConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return RESULT_HTTP_ERROR;
            }
            return RESULT_SUCCESS;
        } catch (Exception e) {
            return RESULT_FAILURE;
        }
    }

    /**
     * @return 응답 본문, 연결되지 않았으면 null
     */
    public InputStream getInputStreamFromInternet() {
        try {
            return mConnection == null ? null : mConnection.getInputStream();
        } catch (Exception e) {
            return null;
        }
    }
}
