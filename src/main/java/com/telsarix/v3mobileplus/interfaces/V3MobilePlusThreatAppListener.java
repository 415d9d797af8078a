/*
 * Implementations get one call per finished scan, carrying the whole result as text.
 */
package com.telsarix.v3mobileplus.interfaces;

/**
 * 위협 앱 검사 결과(json)를 받는 리스너
 */
public interface V3MobilePlusThreatAppListener {
    void OnThreatAppScanCompleted(String result);
}
