package com.telsarix.v3mobileplus.interfaces;

/**
 * V3MobilePlusCtl 의 결과를 받는 리스너
 */
public interface V3MobilePlusResultListener {
    /**
     * V3 Mobile Plus 와 연결되어 명령이 전달되었을 때
     */
    void OnV3MobilePlusStarted();

    /**
     * V3 Mobile Plus 가 상태를 알려올 때
     */
    void OnV3MobilePlusStatus(int state, String value);

    /**
     * 업데이트 확인 결과, true 이면 새 버전이 있다
     */
    void OnPatchState(boolean bIsExistUpdate);
}
