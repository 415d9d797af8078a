package com.telsarix.v3mobileplus.interfaces;

/**
 * V3MobilePlusCtl 의 결과와 오류(타임아웃 포함)를 받는 리스너
 */
public interface V3MobilePlusResultWithTimeoutListener {
    /**
     * V3 Mobile Plus 와 연결되어 명령이 전달되었을 때
     */
    void OnV3MobilePlusStarted();

    /**
     * 명령이 실패했을 때, V3MobilePlusCtl.ERR_* 값
     */
    void OnV3MobilePlusError(int errorCode);

    /**
     * 업데이트 확인 결과, true 이면 새 버전이 있다
     */
    void OnPatchState(boolean bIsExistUpdate);
}
