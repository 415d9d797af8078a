package com.telsarix.v3mobileplus.interfaces;

/**
 * 루팅 검사 결과를 받는 리스너
 */
public interface V3MobilePlusRootCheckResultListener {
    /**
     * @param integrity 무결성 결과, 0 이면 정상
     * @param checker 검사 범위
     * @param description 루팅 검사 결과 json
     * @param errorCode 0 이면 성공, 0 보다 크면 실패 코드
     */
    void onScanResult(int integrity, int checker, String description, int errorCode);
}
