package com.telsarix.v3mobileplus.interfaces;

import android.content.Context;

import com.telsarix.v3mobileplus.secureview.SecureViewManager;

/**
 * Process-wide singleton over SecureViewManager. Every public operation uses the Context from the
 * most recent getInstance call.
 */
public class SecureViewController extends SecureViewManager{
    // Var
    private static SecureViewController instance;
    /**
     * Static and replaced on every getInstance call, so the last caller's Context wins for all
     * users. The application context is kept, so no Activity outlives its screen here.
     */
    private static Context mCtx;
    // constant
    public static final int SECUREVIEW_VIEW_DETECT_BOTH = 0;    // 가림 및 탐지
    public static final int SECUREVIEW_VIEW_ONLY        = 1;    // 가림만
    public static final int SECUREVIEW_DETECT_ONLY      = 2;    // 탐지만
    public static final int SECUREVIEW_UNUSED           = -1;   // securview 미사용
    public static final int EXCEPT_TEAMVIEWER_HOST      = 1024; // Team Viewer Host 예외처리
// options
    private int SECUREVIEW_OPTION                       =  SECUREVIEW_UNUSED;
// etc
    private boolean isTeamviewHostExclude               = false;
    private Utils utils                                 = new Utils();

    private SecureViewController() {}

    /**
     * The instance is created once. mCtx is still reassigned on each call, including later ones.
     */
    public static SecureViewController getInstance(Context mContext) {
        if (instance == null) {
            synchronized (SecureViewController.class) {
                if (instance == null) {
                    instance = new SecureViewController();
                }
            }
        }
        mCtx = mContext.getApplicationContext();
        return instance;
    }


/***
 * set Option (보안 옵션 설정)
 */
    private void setSecureViewOption(int option) {
        SECUREVIEW_OPTION = option;
    }

/***
 * Secure-view options (보안 옵션)
 */
    private void setSecureViewWithOptions(boolean bDetection_Onlyreg, boolean bDeleteOrigin, boolean bExcept) {
        super.setWithOptions(mCtx, bDetection_Onlyreg, bDeleteOrigin, bExcept);
    }
/***
 * secure-view Detection Activity 예외 설정
 */
    public int exceptSecureView(Class... activities) {
        try {
            // Returns 112 before any option or manager state is touched, so a refused call leaves
            // everything unchanged.
            if(utils.isV3MPLowerVersionForSecureView(mCtx))
                return 112;
            super.except(mCtx, activities);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

/***
 * 디바이스 아이디 얻어오기 (SecureView)
 */
    public int getDeviceId() {
       return super.getDeviceId(mCtx);
    }

/***
 * SecureView Option 설정 확인
 */
    public int getSecureViewOption() {
        return SECUREVIEW_OPTION;
    }

    public boolean getTeamViewerHostExclude() {
        return isTeamviewHostExclude;
    }

/***
 * 보안설정을 위해 사용된 옵션값 전체 제거
 */
    public int removeSecureView() {
        try {
            if(utils.isV3MPLowerVersionForSecureView(mCtx))
                return 112;
            // The option is reset before the manager calls run. If either call throws, the option
            // still reads SECUREVIEW_UNUSED.
            setSecureViewOption(SECUREVIEW_UNUSED);
            V3MobilePlusCtl v3m = V3MobilePlusCtl.getInstance(mCtx);
            v3m.setSecureViewDetection();
            super.remove(mCtx);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
/***
 * SecureView Only 설정
 */
    public int setSecureViewOnly() {
        try {
            if(utils.isV3MPLowerVersionForSecureView(mCtx))
                return 112;
            setSecureViewOption(SECUREVIEW_VIEW_ONLY);
            // Records SECUREVIEW_VIEW_ONLY first, then applies it. A failure in setWithOptions
            // leaves the option recorded.
            setSecureViewWithOptions(false, false, true);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Only stores the flag. Nothing in this class applies it.
     */
    public void setTeamViewerHostExclude(boolean isException) {
        isTeamviewHostExclude = isException;
    }

}
