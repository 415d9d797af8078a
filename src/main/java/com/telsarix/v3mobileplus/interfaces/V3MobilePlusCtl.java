/*
 * Controls a separately installed companion app from the host app: a process-wide singleton binds
 * to the app's AIDL service and, when binding keeps failing, hands the same command to
 * ContentProviderManager instead. RmCtlV3MobilePlus stores the command, license key and timeout in
 * fields before binding, because onServiceConnected runs whatever command is stored when the
 * binding arrives. Results flow back through mCallback, which the remote side calls, into
 * copy-on-write listener lists that callers fill through the register methods. A main-looper
 * handler reports ERR_V3M_TIMEOUT when a start is not announced within mTimeOut seconds.
 * Root-check and threat-app scans, a signing-certificate check of the companion package and
 * store-installer helpers sit on the same connection state.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.telsarix.v3mobileplus.contentprovider.ContentProviderManager;
import com.telsarix.v3mobileplus.interfaces.http.TDSConnectionMgr;
import com.telsarix.v3mobileplus.interfaces.installer.ProductInstaller;
import com.telsarix.v3mobileplus.interfaces.parser.json.JSONArray;
import com.telsarix.v3mobileplus.interfaces.parser.json.JSONException;
import com.telsarix.v3mobileplus.interfaces.parser.json.JSONObject;
import com.telsarix.v3mobileplus.interfaces.patch.PatchManager;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class V3MobilePlusCtl {

    /**
     * AIDL 로그 태그와 디버그 플래그
     */
    public static final String TAG = "V3MobilePlus - AIDL";
    public static final boolean DEBUG = false;

    /**
     * 작업이 실패했을 때 넘겨주는 값
     */
    public static final int ERR_FAILURE = -1;

    /**
     * 작업이 실행됐을 때 넘겨주는 값
     */
    public static final int ERR_SUCCESS = 0;

    /**
     * 작업을 진행하고 싶으나 백신이 없을 때 넘겨주는 값
     */
    public static final int ERR_NOT_INSTALLED = 101;

    /**
     * 작업을 진행하고 싶으나 백신 버전이 최신이 아닐 때 넘겨주는 값
     */
    public static final int ERR_NEW_VERSION = 102;

    /**
     * .AIDL 연결에 실패했을 때 넘겨주는 값.
     */
    public static final int ERR_NOT_CONNECTABLE = 103;

    /**
     * 라이센스가 없을 때 넘겨주는 값.
     */
    public static final int ERR_INVALIED_LICENSEKEY = 104;

    /**
     * APK 검증에 실패했을 때 넘겨주는 값
     */
    public static final int ERR_ASSET_APK = 105;


    /**
     * 이미 다른 어플에서 새롭게 설치한 백신을 쓰고 있을 때 넘겨주는 값
     */
    public static final int ERR_ALREADY_NEW_INSTALLED = 106;

    /**
     * .AIDL 연결에 실패했을 때. V3 사용이 불가능 할 때 넘겨주는 값.
     */
    public static final int ERR_V3M_NOT_USABLE = 107;


    /**
     * 작업을 진행하고 싶으나 백신의 profile 에서 사용할 수 없을 때 넘겨주는 값.
     */
    public static final int ERR_V3M_NOT_IN_PROFILE = 108;
    /**
     * 어플리케이션에 권한이 없을 때
     */
    public static final int ERR_V3M_PERMISSION = 109;
    /**
     * 작업 시간이 타임 아웃을 초과 했을 때
     */
    public static final int ERR_V3M_TIMEOUT = 110;


    /**
     * 리스너 관련 오류 코드
     */
    public static final int ERR_V3M_LISTENER = 111;
    /**
     * 현재 V3mobilePlus 버전이 낮아 요청한 기능을 지원하지 않을 때
     */
    public static final int ERR_V3M_LOWER_VERSION = 112;
    /**
     * 무결성 체크 시 V3Mobile 패키지를 찾을 수 없을 때
     */
    public static final int ERR_V3M_NOT_FOUND = 201;

    /**
     * 무결성 체크 시 V3Mobile 패키지 정보를 얻지 못했을 때
     */
    public static final int ERR_V3M_NOT_CHECK = 202;

    /**
     * 무결성 체크 시 V3Mobile 서명이 일치하지 않을 때
     */
    public static final int ERR_V3M_NOT_SIGNING = 203;

    public static final int ENGINE_UPDATED = 2;

    /**
     * Product 번호
     */
    public static final int REMOTE_APP = 1;

    public static final int PROFILE_CHECKED = 1;

    // RMCTL V3Mobile AIDL command
    /**
     * 연결 유지 명령을 보내고, 응답이 성공이 아니면 연결을 종료합니다.
     */
    public static final int RMCTLV3_CMD_KEEPALIVE = 3;
    /**
     * V3mobilePlus를 시작하도록 지시합니다. 연결을 유지합니다.
     */
    public static final int RMCTLV3_CMD_START = 1;
    /**
     * V3mobilePlus 에 중지를 요청하고 연결을 해제합니다.
     */
    public static final int RMCTLV3_CMD_STOP = 2;
    /**
     * 루팅검사 범위를 설정한 뒤 V3mobilePlus를 시작하도록 지시합니다. 연결을 유지합니다.
     */
    public static final int RMCTLV3_CMD_START_WITH_ROOT = 4;

    /**
     * 설정 번들에 인트로 타입을 넣을 때 쓰는 키입니다.
     */
    public static final String INTRO_TYPE = "INTRO_TYPE";
    /**
     * Toast 표기를 할 경우 넘겨주는 인트로 타입
     */
    public static final int INTRO_TYPE_TOAST = 1;
    /**
     * 백신 소개화면 또는 Toast 표기를 하지 않을 경우 넘겨주는 인트로 타입
     */
    public static final int INTRO_TYPE_NONE = 2;

    /**
     * Configuration 번들에 추가하는 Option 엘리먼트의 키값
     */
    public static final String OPTION_ELEMENT = "OPTION_ELEMENT";
    /**
     * 기본 인트로 타입
     */
    public static final int INTRO_TYPE_DEFAULT = 0;

    public static final int ROOTCHECK = 0;
    /**
     * V3M Package name
     */
    private final String V3MOBILEPLUS_PACKAGENAME = "com.telsarix.v3mobileplus";

    /**
     * V3M 마켓 설치 URL
     */
    private final String GOOGLEPLAY_INSTALL_URL = "market://details?id=com.telsarix.v3mobileplus";

    private final long KEEPALIVE_TIME = 60 * 1000;

    /**
     * Package entry that removeTeamViewHost strips from root-check descriptions while
     * SecureViewController's host exclusion flag is on.
     */
    private final String TEAMVIEWHOST_PKG = "com.teamviewer.host.market";
    /**
     * 연결을 시작한 상태
     */
    public static final int STATE_START = 1;
    /**
     * 연결되어 동작 중인 상태
     */
    public static final int STATE_RUNNING = 2;
    /**
     * 중지를 요청한 상태
     */
    public static final int STATE_STOP = 3;

    /**
     * 정상 응답 값
     */
    private static final String RESPONSE_SUCCESS = "0";
    /**
     * 응답을 받지 못했을 때의 기본 값 (A|B 형식)
     */
    private static final String RESPONSE_FAILURE = "-1|0";

    /**
     * Any message means the timeout ran out. tryAIDLBind posts one with a delay of mTimeOut * 1000
     * ms, so a timeout of 5 fires after 5000 ms. The error is only reported if mFlagTimeout is
     * still set; announcing a start clears that flag, so a message that is still queued afterwards
     * does nothing.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Both tests are needed because mTimeOut can be changed to 0 or less by a later
            // command. The flag is cleared after reporting so that one armed timeout yields at
            // most one error.
            if (mTimeOut > 0 && mFlagTimeout) {
                sendErrorCode(ERR_V3M_TIMEOUT);
                mFlagTimeout = false;
            }
        }
    };

    /**
     * Static and shared by every method; it holds null until getInstance has run, so getInstance
     * must be called before anything else touches the instance.
     */
    static private Context mCtx = null;

    private static V3MobilePlusCtl instance = null;
    /**
     * Starts at 0, then moves to STATE_START, STATE_RUNNING or STATE_STOP. remoteCallbackCommand
     * reads it to drop remote commands while a START is still connecting.
     */
    private int mState = 0;
    /**
     * The command that onServiceConnected will execute. It must be stored before tryAIDLBind,
     * because the binding can arrive only after the call has already returned.
     */
    private int mRmCtlCommand = RMCTLV3_CMD_START;
    private String mLicenseKey = null;
    /**
     * Seconds. Only values above 0 arm the handler timeout and send error codes to the timeout
     * listeners; 0 or a negative value turns both off.
     */
    private int mTimeOut = 0;
    private int mRmCtlTimeout = 0;
    /**
     * Holds -1 until a START_WITH_ROOT call stores its timeout argument here. onServiceConnected
     * sends it as the root-check scope when no OptionsElement is set.
     */
    private int mRootCheckMode = -1;
    /**
     * Set while a timeout message is pending and not yet answered by a start announcement; the
     * handler acts only while it is true.
     */
    private boolean mFlagTimeout = false;

    /**
     * Proxy to the remote command interface. It is null while unbound, and most calls also check
     * asBinder().isBinderAlive() before using it.
     */
    private IV3MobilePlusCommand mV3Command = null;

    /**
     * Copy-on-write lists, so mCallback can iterate them on binder threads while register and
     * unregister calls add or remove entries, without a ConcurrentModificationException.
     */
    private List<V3MobilePlusResultListener> mV3MPlusResultListener = null;
    private List<V3MobilePlusMalwareDetectListener> mV3MPlusMalwareDetectListener = null;
    private List<V3MobilePlusThreatAppListener> mV3PlusThreatAppListener = null;
    private List<V3MobilePlusResultWithTimeoutListener> mV3PlusResultWithTimeoutListener = null;
    /**
     * Public copy of the most recently registered timeout listener. It is set only by
     * registerResultListener and is not cleared when that listener is unregistered.
     */
    public V3MobilePlusResultWithTimeoutListener timeoutResultListener;
    private List<V3MobilePlusRootCheckResultListener> mV3PlusRootCheckResultListener = null;

    /**
     * Configuration sent with setConfig on every START connect and handed to the content-provider
     * fallback. It carries INTRO_TYPE and OPTION_ELEMENT, so both must be set before the command
     * is issued.
     */
    private Bundle mConfiguration = new Bundle();
    private OptionsElement mOptionsElement;
    private Utils utils = new Utils();
    /**
     * One-shot override: when set, the next START or STOP handled in onServiceConnected sends
     * pkgNameForInternal instead of this app's package name, then clears both fields.
     */
    private boolean isInternalContentProvider = false;
    private String pkgNameForInternal = null;



    /**
     * Every listener list is created here, and no shown code ever reassigns one, so the null
     * checks on the lists elsewhere never find null on an instance built by this constructor.
     */
    public V3MobilePlusCtl() {
        mV3MPlusResultListener = new CopyOnWriteArrayList<V3MobilePlusResultListener>();
        mV3MPlusMalwareDetectListener = new CopyOnWriteArrayList<V3MobilePlusMalwareDetectListener>();
        mV3PlusThreatAppListener = new CopyOnWriteArrayList<V3MobilePlusThreatAppListener>();
        mV3PlusResultWithTimeoutListener = new CopyOnWriteArrayList<V3MobilePlusResultWithTimeoutListener>();
        mV3PlusRootCheckResultListener = new CopyOnWriteArrayList<V3MobilePlusRootCheckResultListener>();
    }

    /**
     * The stored context is replaced on every call, so the most recent caller's context is used by
     * all later operations. Its application context is kept, so no Activity outlives its screen here.
     */
    public static V3MobilePlusCtl getInstance(Context context) {
        if (instance == null) {
            synchronized (V3MobilePlusCtl.class) {
                if (instance == null) {
                    instance = new V3MobilePlusCtl();
                }
            }
        }
        mCtx = context.getApplicationContext();
        return instance;
    }

    /**
     * The PackageInfo itself is discarded. Only the lookup matters: a NameNotFoundException means
     * the package is absent and gives false.
     */
    private boolean checkV3MobilePlusInstalled() {
        PackageManager pm = mCtx.getPackageManager();

        try {
            pm.getPackageInfo("com.telsarix.v3mobileplus", PackageManager.GET_CONFIGURATIONS);

            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Does nothing when the proxy is null or its binder is dead. Otherwise it unregisters
     * mCallback first, so no further callbacks arrive, drops the proxy, resets the session state
     * and unbinds. Every exception is swallowed.
     */
    private void closeAIDLBind() {
        try {
            if (mV3Command != null && mV3Command.asBinder().isBinderAlive()) {
                try {
                    mV3Command.unregisterCallback(mCallback);
                } catch (RemoteException e) {
                }

                mV3Command = null;

                // Root-check callbacks OR bits into mIntegrity, so resetting it here makes the
                // next session start again from 0.
                mIntegrity = 0;
                SecureViewController.getInstance(mCtx).setTeamViewerHostExclude(false);
                mCtx.unbindService(serviceConnection);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Any parse failure gives 0, including null: "abc" gives 0 and "-3" gives -3. In the
     * root-check path this means an unparseable auth is not treated as negative and goes on to the
     * TDS request.
     */
    private int getNumber(String numberStr) {
        try {
            return Integer.parseInt(numberStr);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * V3 Mobile Plus AIDL 서비스 연결 콜백, 연결되면 현재 명령을 처리한다.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The proxy is built from the binder the system hands over; the switch then runs the
            // command stored in mRmCtlCommand by the last RmCtlV3MobilePlus call.
            mV3Command = IV3MobilePlusCommand.Stub.asInterface(service);
            switch (mRmCtlCommand) {
            // START_WITH_ROOT only adds the scope setup and then falls through into the START
            // handling.
            case RMCTLV3_CMD_START_WITH_ROOT:
                if (mV3Command != null) {
                    try {
                        if (mOptionsElement != null) {
                            // The XOR runs only when the exclusion bit is set, so it just clears
                            // that bit. A scope without the bit is sent unchanged.
                            int rootCheckScope = mOptionsElement.getRootCheckScope();
                            // the TeamViewer exclusion bit is handled locally, not by V3Mobile
                            int scope = (rootCheckScope & SecureViewController.EXCEPT_TEAMVIEWER_HOST) > 0 ? rootCheckScope ^ SecureViewController.EXCEPT_TEAMVIEWER_HOST : rootCheckScope;
                            mV3Command.setRootCheckScope(scope);
                        } else {
                            // Without an OptionsElement, the timeout argument given to the
                            // START_WITH_ROOT call serves as the scope.
                            mV3Command.setRootCheckScope(mRootCheckMode);
                        }
                    } catch (RemoteException e) {
                        // A failed scope call is logged, and the start below still proceeds.
                        e.printStackTrace();
                    }
                }
                // fall through
            case RMCTLV3_CMD_START:
                if (mV3Command == null)
                    break;

                try {
                    // The class loader lets the OptionsElement parcelable inside the bundle be
                    // resolved when the bundle is unparcelled. Any failure of setConfig or
                    // registerCallback is swallowed and the work request is still sent.
                    mConfiguration.setClassLoader(getClass().getClassLoader());
                    mV3Command.setConfig(mConfiguration);
                    mV3Command.registerCallback(mCallback);
                } catch (Exception e) {
                }

                // The package override is consumed only here and in the STOP branch; clearing it
                // afterwards keeps later commands on this app's own package name.
                if (isInternalContentProvider && pkgNameForInternal != null) {
                    requestWork(mRmCtlCommand, mLicenseKey, pkgNameForInternal);
                    isInternalContentProvider = false;
                    pkgNameForInternal = null;
                } else {
                    requestWork(mRmCtlCommand, mLicenseKey);
                }

                // Clearing the flag and removing every pending handler message disarms the timeout
                // armed in tryAIDLBind. This only happens when at least one timeout listener is
                // registered.
                if (mV3PlusResultWithTimeoutListener != null && mV3PlusResultWithTimeoutListener.size() > 0) {
                    for (V3MobilePlusResultWithTimeoutListener listener : mV3PlusResultWithTimeoutListener) {
                        mFlagTimeout = false;
                        mHandler.removeCallbacksAndMessages(null);
                        listener.OnV3MobilePlusStarted();
                    }
                }
                // Plain listeners clear only the flag and leave the pending message in the queue;
                // the handler then finds the flag false and reports nothing.
                if (mV3MPlusResultListener != null && mV3MPlusResultListener.size() > 0) {
                    for (V3MobilePlusResultListener listener : mV3MPlusResultListener) {
                        mFlagTimeout = false;
                        listener.OnV3MobilePlusStarted();
                    }
                }

                // Pushes the SecureViewController setting to the remote side, now that the
                // connection is live.
                setSecureViewDetection();

                // From here on, remoteCallbackCommand acts on incoming commands instead of
                // dropping them.
                mState = STATE_RUNNING;
                break;

            // The reply has the form "A|B". Any first field other than "0" drops the binding; for
            // example, the default "-1|0" returned after a failed call unbinds, while "0" keeps
            // the connection.
            case RMCTLV3_CMD_KEEPALIVE:
                if (mV3Command == null || mV3Command.asBinder().isBinderAlive() == false)
                    break;

                try {
                    String res = requestWork(mRmCtlCommand, mLicenseKey);
                    String[] resStr = res.split("\\|");

                    if (!resStr[0].equals(RESPONSE_SUCCESS))
                        closeAIDLBind();
                } catch (Exception e) {
                }
                break;

            // Reached when STOP triggered a fresh bind. The secure-view setting is synced before
            // the stop request, and the service is unbound only after that request has been
            // answered.
            case RMCTLV3_CMD_STOP:
                if (mV3Command != null && mV3Command.asBinder().isBinderAlive()) {
                    setSecureViewDetection();

                    if (isInternalContentProvider && pkgNameForInternal != null) {
                        requestWork(mRmCtlCommand, mLicenseKey, pkgNameForInternal);
                        isInternalContentProvider = false;
                        pkgNameForInternal = null;
                    } else {
                        requestWork(mRmCtlCommand, mLicenseKey);
                    }
                    closeAIDLBind();
                }
                break;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the proxy is dropped; nothing rebinds here. Later calls see null and fall back
            // to the content provider or report failure.
            mV3Command = null;
        }
    };

    /**
     * Binds by explicit component. A false return from bindService gives ERR_NOT_CONNECTABLE; true
     * means only that a bind is pending, and the command itself runs later in onServiceConnected.
     */
    private int tryBindService() {
        Intent i = new Intent();

        i.setComponent(new ComponentName("com.telsarix.v3mobileplus",
                "com.telsarix.v3mobileplus.interfaces.AppInterfaceService"));
        if (!mCtx.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE)) {
            return ERR_NOT_CONNECTABLE;
        }

        return ERR_SUCCESS;
    }

    /**
     * V3Mobile을 활성화 한다
     */
    private void activateV3MobilePlus() {
        try {
            mV3Command.activateV3MobilePlus();
        } catch (Exception e) {
        }
    }

    /**
     * Tries the versioned call first and falls back to doTask when that call returns null. If both
     * return null or anything throws, the caller gets RESPONSE_FAILURE ("-1|0").
     */
    private String requestWork(int cmdID, String licenseKey, String packageName) {
        String resStr = RESPONSE_FAILURE;
        // The auth key is fetched again on every request rather than cached.
        String authKey = AuthManager.getInstance(mCtx).getAuthKey();
        try {
            String result = mV3Command.doTaskWithVersion(authKey, cmdID, packageName, licenseKey, "2.5.16.164");
            if (result == null)
                result = mV3Command.doTask(authKey, cmdID, packageName, licenseKey);
            if (result != null)
                resStr = result;
        } catch (Exception e) {
        }

        return resStr;
    }

    /**
     * Returns ERR_NOT_INSTALLED, or ERR_SUCCESS at once for a live binding, or the first bind
     * result when it is not ERR_NOT_CONNECTABLE. Otherwise it retries with wake-ups and finally
     * falls back to the content provider.
     */
    private int tryAIDLBind() {
        if (checkV3MobilePlusInstalled() == false)
            return ERR_NOT_INSTALLED;
        // An already live binding returns without arming the timeout, and onServiceConnected does
        // not run again. The stored command is then handled only by the caller's switch in
        // commonRmCtlV3MobilePlus.
        if (mV3Command != null && mV3Command.asBinder().isBinderAlive()) {
            return ERR_SUCCESS;
        }


        // The timeout is armed before binding, so a bind that never connects still produces
        // ERR_V3M_TIMEOUT after mTimeOut seconds.
        if (mTimeOut > 0) {
            mFlagTimeout = true;
            mHandler.sendEmptyMessageDelayed(0, mTimeOut * 1000);
        }

        // Only an immediate ERR_NOT_CONNECTABLE enters the retry loop. The do-while condition
        // ++connectCount < 3 allows three wake-and-bind rounds, so bindService is called at most
        // four times in all.
        int connectResult = tryBindService();
        if (connectResult == ERR_NOT_CONNECTABLE) {
            // wake V3Mobile up and retry binding a few times
            int connectCount = 0;
            do {
                sendIntentForWakeUp();
                connectResult = tryBindService();
            } while (connectResult == ERR_NOT_CONNECTABLE && ++connectCount < 3);
        } else {
            return connectResult;
        }

        // All binds were refused, so the same command, license, configuration and options go to
        // the content provider instead.
        if (connectResult != ERR_SUCCESS) {
            // binding still failed, fall back to the content provider
            sendIntentForWakeUp();
            // This default is the result when the provider request throws
            // IllegalArgumentException.
            connectResult = ERR_NOT_CONNECTABLE;
            try {
                connectResult = ContentProviderManager.getInstance(mCtx).requestTryContentProvider(
                        mLicenseKey, mRmCtlCommand, mConfiguration, mOptionsElement);
                // a START the provider answered is announced and ends the armed timeout, as in onServiceConnected
                if (connectResult == ERR_SUCCESS && (mRmCtlCommand == RMCTLV3_CMD_START || mRmCtlCommand == RMCTLV3_CMD_START_WITH_ROOT)) {
                    mFlagTimeout = false;
                    mHandler.removeCallbacksAndMessages(null);
                    for (V3MobilePlusResultWithTimeoutListener listener : mV3PlusResultWithTimeoutListener) {
                        listener.OnV3MobilePlusStarted();
                    }
                    for (V3MobilePlusResultListener listener : mV3MPlusResultListener) {
                        listener.OnV3MobilePlusStarted();
                    }
                }
            } catch (IllegalArgumentException e) {
            }
        }

        return connectResult;
    }

    /**
     * mCtx is an application context, so FLAG_ACTIVITY_NEW_TASK is required to start an activity
     * from it. If the first activity class cannot be started, the second class name is tried, and
     * a failure of both is silent.
     */
    private void sendIntentForWakeUp() {
        // Launch the V3Mobile interface activity to wake the application up
        try {
            Intent activateIntent = new Intent();
            activateIntent.setComponent(new ComponentName("com.telsarix.v3mobileplus",
                    "com.telsarix.v3mobileplus.interfaces.legacywebinterface.WebInterfaceActivity"));
            activateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mCtx.startActivity(activateIntent);
        } catch (Exception e) {
            try {
                Intent activateIntent = new Intent();
                activateIntent.setComponent(new ComponentName("com.telsarix.v3mobileplus",
                        "com.telsarix.v3mobileplus.interfaces.interface.WebInterfaceActivity"));
                activateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mCtx.startActivity(activateIntent);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Integrity value passed to root-check listeners. 0 means no finding, 1 comes from a signature
     * mismatch or one of the listed TDS codes, and -2 or -4 mirror a TDS reply. closeAIDLBind
     * resets it.
     */
    private int mIntegrity = 0;


    /**
     * Called by the remote process on binder threads, not the main thread. That is why secure-view
     * removal is posted to the main looper and why the listener lists are copy-on-write.
     */
    private IV3MobileRemoteCallBack mCallback = new IV3MobileRemoteCallBack.Stub() {

        @Override
        public void remoteCallbackCommand(int command) throws RemoteException {
            // While a START is still connecting (mState not yet STATE_RUNNING), remote commands
            // are dropped. RMCTLV3_CMD_STOP tears down the binding.
            if (mRmCtlCommand == RMCTLV3_CMD_START && mState != STATE_RUNNING)
                return;

            if (command == RMCTLV3_CMD_STOP) {
                closeAIDLBind();
            }
        }

        // For state 1, a JSON value whose "RA" field is "N" removes the secure view; any parse
        // problem is printed and ignored. Listeners always receive the state with an empty string,
        // because value is never forwarded.
        @Override
        public void remoteCallbackPlusStatus(int state, String value) throws RemoteException {
            if (state == 1 && value != null && !value.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(value);
                    if (jsonObject.getString("RA").equals("N")) {
                        removeSecureViewOnMainThread();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (mV3MPlusResultListener != null && mV3MPlusResultListener.size() > 0) {
                for (V3MobilePlusResultListener listener : mV3MPlusResultListener) {
                    listener.OnV3MobilePlusStatus(state, "");
                }
            }
        }

        @Override
        public void remoteCallbackMalwareDetection(final List<DetectedMalwareInfo> results) throws RemoteException {
            // The list from the remote side is forwarded as it is; null listener entries are
            // skipped.
            if (mV3MPlusMalwareDetectListener != null && mV3MPlusMalwareDetectListener.size() > 0) {
                for (V3MobilePlusMalwareDetectListener listener : mV3MPlusMalwareDetectListener) {
                    if (listener != null)
                        listener.OnMalwareDetected(results);
                }
            }
        }


        // On failure, listeners get the current mIntegrity and the error code with an empty
        // description. On success, the JSON supplies "auth" and a "root" description, and auth
        // decides between a local signature check and a TDS request.
        @Override
        public void remoteCallbackRootCheckScanData(final String appid, final int checker, int errorCode, final String jsonData) {
            // errorCode 가 0 보다 크면 실패입니다.
            if (errorCode > 0) {
                if (mV3PlusRootCheckResultListener != null && mV3PlusRootCheckResultListener.size() > 0) {
                    for (V3MobilePlusRootCheckResultListener listener : mV3PlusRootCheckResultListener) {
                        listener.onScanResult(mIntegrity, checker, "", errorCode);
                    }
                }
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    String auth = jsonObject.get("auth").toString();
                    String description = jsonObject.get("root").toString();

                    if (jsonObject.get("root") != null) {
                        // The description is filtered only while the exclusion flag, set by
                        // startRootcheck or setOptionsElements, is on.
                        if (SecureViewController.getInstance(mCtx).getTeamViewerHostExclude()) {
                            description = removeTeamViewHost(description);
                        }
                    }
                    // An empty or negative auth skips TDS. For example, auth "-1" gives getNumber
                    // -1, and a signature check returning 203 sets mIntegrity to 1; once set, the
                    // bit stays until closeAIDLBind resets it.
                    if (auth == null || auth.isEmpty() || getNumber(auth) < 0) {
                        mIntegrity |= ((requestIntegrityCheck() == 0) ? 0 : 1);
                        if (mV3PlusRootCheckResultListener != null && mV3PlusRootCheckResultListener.size() > 0) {
                            for (V3MobilePlusRootCheckResultListener listener : mV3PlusRootCheckResultListener) {
                                listener.onScanResult(mIntegrity, checker, description, 0);
                            }
                        }
                        return;
                    }

                    // The anonymous callback needs an effectively final copy, because description
                    // may have been reassigned above.
                    final String finalDescription = description;

                    // The listeners hear about this scan only when the TDS callback fires, not
                    // before this method returns.
                    new TDSConnectionMgr().reuqestTdsAuth(auth, new TDSConnectionMgr.TDSConnectionCallback() {
                        @Override
                        public void onTDSResult(final String tdsResult) {
                            // The four listed codes overwrite mIntegrity with 1, "-2" and "-4" are
                            // copied as they are, and "0" clears any earlier bit. Any other reply,
                            // for example "-9", falls back to the local signature check ORed in.
                            if (tdsResult.equals("-2004") || tdsResult.equals("-2008") ||
                                    tdsResult.equals("-2009") || tdsResult.equals("-2011")) {
                                mIntegrity = 1;
                            } else if (tdsResult.equals("-2")) {
                                mIntegrity = -2;
                            } else if (tdsResult.equals("-4")) {
                                mIntegrity = -4;
                            } else if (tdsResult.equals("0")) {
                                mIntegrity = 0;
                            } else {
                                mIntegrity |= ((requestIntegrityCheck() == 0) ? 0 : 1);
                            }

                            if (mV3PlusRootCheckResultListener != null && mV3PlusRootCheckResultListener.size() > 0) {
                                for (V3MobilePlusRootCheckResultListener listener : mV3PlusRootCheckResultListener) {
                                    listener.onScanResult(mIntegrity, checker, finalDescription, 0);
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void remoteCallbackThreatAppData(String description) throws RemoteException {
            if (mV3PlusThreatAppListener != null && mV3PlusThreatAppListener.size() > 0) {
                for (V3MobilePlusThreatAppListener listener : mV3PlusThreatAppListener) {
                    if (listener != null)
                        listener.OnThreatAppScanCompleted(description);
                }
            }
        }

        @Override
        public void remoteCallbackThreatAppScanData(String description, String results) throws RemoteException {
            if (mV3PlusThreatAppListener != null && mV3PlusThreatAppListener.size() > 0) {
                // Listeners receive the results string, filtered when isExcludeDeletedApps is on;
                // the description argument is not passed on.
                if (mOptionsElement != null && mOptionsElement.isExcludeDeletedApps()) {
                    results = removeNotInstalledPackage(results);
                }
                for (V3MobilePlusThreatAppListener listener : mV3PlusThreatAppListener) {
                    listener.OnThreatAppScanCompleted(results);
                }
            }
        }
    };

    /**
     * Walks mobileDeviceThreatInfo[].data[] and removes, in place, every entry whose removeStatus
     * is true and every entry not marked installed. For data [{removeStatus:false,
     * isInstalled:true}, {removeStatus:true}, {removeStatus:false, isInstalled:false}], only the
     * first entry remains. Any exception returns desc unchanged.
     */
    public String removeNotInstalledPackage(String desc) {
        try {
            JSONObject jobj = new JSONObject(desc);
            JSONArray threatInfo = jobj.getJSONArray("mobileDeviceThreatInfo");
            for (Object o : threatInfo) {
                JSONObject engineItem = (JSONObject) o;
                JSONArray array = engineItem.getJSONArray("data");

                Iterator it = array.iterator();
                JSONObject object;

                while (it.hasNext()) {
                    object = (JSONObject) it.next();

                    // Removed entries are dropped first, and continue skips the installed check,
                    // whose key may be missing on them.
                    if (object.getBoolean("removeStatus")) {
                        it.remove();
                        continue;
                    }
                    // Older companion versions use the key "installed", newer ones "isInstalled";
                    // reading the wrong key would throw and return the input unfiltered.
                    if (utils.isV3MPLowerVersion(mCtx)) {
                        if (!object.getBoolean("installed")) {
                            it.remove();
                        }
                    } else {
                        if (!object.getBoolean("isInstalled")) {
                            it.remove();
                        }
                    }
                }
            }

            return jobj.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return desc;
    }

    /**
     * The JSON's "description" holds ';'-separated package names. The match test is a substring
     * test, while the rebuild drops only exact matches: for example, "a;" + TEAMVIEWHOST_PKG +
     * ";b" becomes "a;b". Null or empty input comes back unchanged.
     */
    public String removeTeamViewHost(String desc) {
        if (desc != null && !desc.isEmpty()) {
            JSONObject jsonObject = new JSONObject(desc);
            String packages = jsonObject.get("description").toString();
            if (packages.contains(TEAMVIEWHOST_PKG)) {
                String[] split = packages.split(";");
                StringBuilder builder = new StringBuilder();
                // A single entry that contains the package is replaced by a fresh object with
                // zeroed detectedType, reason and ruleid and an empty description.
                if (split.length == 1) {
                    JSONObject jobj = new JSONObject();
                    jobj.put("detectedType", 0);
                    jobj.put("reason", 0);
                    jobj.put("ruleid", 0);
                    jobj.put("description", "");
                    desc = jobj.toString();
                } else {
                    for (String s : split ) {
                        if (!s.equals(TEAMVIEWHOST_PKG)) {
                            // The separator goes in only between kept entries, so the result has
                            // no leading or trailing ';'.
                            if (builder.length() != 0)
                                builder.append(";");
                            builder.append(s);
                        }
                    }
                    jsonObject.remove(packages);
                    jsonObject.put("description", builder.toString());
                    desc = jsonObject.toString();
                }
            }
        }
        return desc;
    }

    /**
     * Posting to the main looper makes removeSecureView run on the main thread whichever binder
     * thread delivered the status.
     */
    public void removeSecureViewOnMainThread() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SecureViewController.getInstance(mCtx).removeSecureView();
            }
        });
    }

    /**
     * Returns null until setOptionsElements has been called.
     */
    public OptionsElement getOptionsElements() {
        if (mOptionsElement != null) {
            return mOptionsElement;
        }
        return null;
    }

    /**
     * Compares the companion package's signing certificate with the embedded certificate string.
     * It returns 0 on a match, ERR_V3M_NOT_SIGNING on a mismatch or when there is not exactly one
     * signer, ERR_V3M_NOT_CHECK when PackageInfo is null, and ERR_V3M_NOT_FOUND when anything
     * throws.
     */
    @SuppressLint("PackageManagerGetSignatures")
    public synchronized int requestIntegrityCheck() {
        int rmResult = 0;
        try {
            final String defaultSha1 = "3082019b30820104a00302010202044b84b93a300d06092a864886f70d01010505003011310f300d0603550403130641686e4c61623020170d3130303232343035323933305a180f32303630303231323035323933305a3011310f300d0603550403130641686e4c616230819f300d06092a864886f70d010101050003818d0030818902818100ea026802bd244414697938a78ab685223204cc216bf698619f2428e14e5b3d0de8658d0cd6807480455131a3017718bd0318d59c47edda6b41feaaddb87c8803330640ae87bdf3d521aa3c7c065cdd049d4fa2b76c6047fd3ae7cacebf953bbb1a4e39ab1cace6e5d66d30a49396ca7d3a5e83402054a43b404f7b64060468e70203010001300d06092a864886f70d010105050003818100e0fddd199b6a32462cb12b69c6e10c0fc3fe19629bf6d0d0edc2d25aacc06cd08e1397c241b52be68ba24e02ad2efab799dc919d6dc1c9303d5850dab346a4b254f5692c9a5165c74d599974d895baf88b0de1b9da9309546bf762bc420bca74e8e2dc2087f01a389a03e2916cf2504b3427facf2a1bb4add493324b51dd5192";
            PackageInfo packageInfo = null;
            Signature[] signatures = null;

            // From API 28, signatures come from signingInfo; older releases use the GET_SIGNATURES
            // field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo = mCtx.getPackageManager().getPackageInfo(V3MOBILEPLUS_PACKAGENAME, PackageManager.GET_SIGNING_CERTIFICATES);
                if (packageInfo == null) {
                    rmResult = ERR_V3M_NOT_CHECK;
                    return rmResult;
                }
                signatures = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                packageInfo = mCtx.getPackageManager().getPackageInfo(V3MOBILEPLUS_PACKAGENAME, PackageManager.GET_SIGNATURES);
                if (packageInfo == null) {
                    rmResult = ERR_V3M_NOT_CHECK;
                    return rmResult;
                }
                signatures = packageInfo.signatures;
            }

            // Exactly one signer is required, so a multi-signer package is rejected even if one of
            // its certificates matches.
            if (1 != signatures.length) {
                rmResult = ERR_V3M_NOT_SIGNING;
                return rmResult;
            }

            for (int i = 0; i < signatures.length; i++) {
                // toCharsString gives the hex text of the certificate encoding, which is compared
                // whole against the embedded string.
                String signInfo = signatures[i].toCharsString();
                if (signInfo.equals(defaultSha1))
                    return 0;
            }
            rmResult = ERR_V3M_NOT_SIGNING;
        } catch (Exception e) {
            rmResult = ERR_V3M_NOT_FOUND;
        }
        return rmResult;
    }

    /**
     * Returns the live list, so changes made by the caller directly affect callback dispatch.
     */
    public List<V3MobilePlusResultListener> getV3MobilePlusResultListener() {
        return mV3MPlusResultListener;
    }

    public List<V3MobilePlusResultWithTimeoutListener> getV3MobilePlusResultWithTimeoutListener() {
        return mV3PlusResultWithTimeoutListener;
    }

    public List<V3MobilePlusRootCheckResultListener> getV3MobilePlusRootCheckResultListener() {
        return mV3PlusRootCheckResultListener;
    }

    /**
     * Synchronized on the instance, so commands from different threads do not interleave while
     * writing the shared command fields. Passing timeout 0 disables the timeout and the error
     * callbacks.
     */
    public synchronized int RmCtlV3MobilePlus(int cmdID, String licenseKey) {
        return commonRmCtlV3MobilePlus(cmdID, licenseKey, 0);
    }

    public synchronized int RmCtlV3MobilePlus(int cmdID, String licenseKey, int timeout) {
        return commonRmCtlV3MobilePlus(cmdID, licenseKey, timeout);
    }

    public synchronized int RmCtlV3MobilePlus(int cmdID, String licenseKey, int timeout, String packageName) {
        return commonRmCtlV3MobilePlus(cmdID, licenseKey, timeout, packageName);
    }

    /**
     * The value only travels with the next setConfig or provider request, so set it before issuing
     * START.
     */
    public void setIntroType(int type) {
        mConfiguration.putInt(INTRO_TYPE, type);
    }

    private static final int PATCH_TIMEOUT_MAX = 20000; // 20s
    private static final int PATCH_TIMEOUT_MIN = 3000; // 3s

    public static final int REMOVE_SECUREVIEW = 1001;


    /**
     * AIDL 접속 후 V3Mobile 에 명령을 전달한다
     * @param cmdID RMCTLV3_CMD_KEEPALIVE, RMCTLV3_CMD_START, RMCTLV3_CMD_STOP, RMCTLV3_CMD_START_WITH_ROOT
     * @param licenseKey 발급된 라이센스 키를 입력한다
     * @param timeout RMCTLV3_CMD_START_WITH_ROOT 일 때는 루팅 검사 범위, 그 외에는 타임아웃(초), 음수이면 옵션의 타임아웃을 사용한다
     * @return ERR_SUCCESS, ERR_INVALIED_LICENSEKEY, ERR_NOT_INSTALLED, ERR_NOT_CONNECTABLE, ERR_V3M_NOT_USABLE, ERR_V3M_LOWER_VERSION
     */
    private int commonRmCtlV3MobilePlus(int cmdID, String licenseKey, int timeout) {
        // For START_WITH_ROOT the third argument is the root-check scope and mTimeOut keeps its
        // earlier value. For example, a previous START with 10 still leaves a 10-second timeout in
        // force.
        if (cmdID == RMCTLV3_CMD_START_WITH_ROOT) {
            if (utils.isV3MPLowerVersion(mCtx))
                return ERR_V3M_LOWER_VERSION;
            mRootCheckMode = timeout;
        } else {
            mTimeOut = timeout;
            // A negative timeout takes the options timeout when it is above 0; for example, -1
            // with an options timeout of 15 gives 15. Otherwise mTimeOut stays negative and no
            // timeout is armed.
            if (timeout >= 0) {
                mTimeOut = timeout;
            } else {
                if (mOptionsElement != null && mOptionsElement.getTimeout() > 0) {
                    mTimeOut = mOptionsElement.getTimeout();
                }
            }
        }

        // A null license stops the call before any binding or wake-up; the error callback fires
        // only when a timeout is in force.
        if (licenseKey == null) {
            if (mTimeOut > 0)
                sendErrorCode(ERR_INVALIED_LICENSEKEY);
            return ERR_INVALIED_LICENSEKEY;
        }
        // if V3Mobile isn't usable yet, try to wake it up
        if (!ProductInstaller.isUsableProduct(mCtx, "com.telsarix.v3mobileplus")) {
            sendIntentForWakeUp();
        }

        // These fields must be stored before binding, because onServiceConnected reads them.
        mRmCtlCommand = cmdID;
        mLicenseKey = licenseKey;
        int connectResult = tryAIDLBind();

        // V3Mobile is installed but not usable
        if (connectResult != ERR_SUCCESS && !ProductInstaller.isUsableProduct(mCtx, "com.telsarix.v3mobileplus")) {
            if (mTimeOut > 0)
                sendErrorCode(ERR_V3M_NOT_USABLE);
            return ERR_V3M_NOT_USABLE;
        }

        if (connectResult != ERR_SUCCESS) {
            if (mTimeOut > 0)
                sendErrorCode(connectResult);
            return connectResult;
        }

        // For START this is 0 as soon as binding has begun; the actual start is reported later
        // through OnV3MobilePlusStarted, or through ERR_V3M_TIMEOUT.
        int arg = 0;
        switch (cmdID) {
            case RMCTLV3_CMD_START_WITH_ROOT:
            case RMCTLV3_CMD_START:
                // A repeated START on a running connection keeps STATE_RUNNING and does not step
                // back to STATE_START.
                if (mState != STATE_RUNNING)
                    mState = STATE_START;
                break;
            // Runs only on a binding that was already live; a STOP that had to bind first is
            // handled in onServiceConnected instead. A reply other than "0" returns its second
            // field, so "-1|104" gives 104.
            case RMCTLV3_CMD_STOP:
                if (mV3Command != null && mV3Command.asBinder().isBinderAlive()) {
                    try {
                        mState = STATE_STOP;
                        activateV3MobilePlus();
                        String resStr = requestWork(cmdID, licenseKey);

                        if (!resStr.equals(RESPONSE_SUCCESS)) {
                            String[] resValue = resStr.split("\\|");
                            int val = Integer.valueOf(resValue[1]);
                            arg = val;
                        }
                        closeAIDLBind();

                    } catch (Exception e) {
                        closeAIDLBind();

                        arg = ERR_NOT_CONNECTABLE;
                    }
                }
                // In provider mode, the result stays ERR_NOT_CONNECTABLE unless the finish request
                // returns without throwing. The provider flag is cleared before that request is
                // made.
                if (ContentProviderManager.getInstance(mCtx).isContentProvider()) {
                    arg = ERR_NOT_CONNECTABLE;
                    try {
                        mState = STATE_STOP;
                        activateV3MobilePlus();
                        ContentProviderManager.getInstance(mCtx).setContentProvider(false);
                        ContentProviderManager.getInstance(mCtx).requestTryFinishContentProvider(mLicenseKey, mRmCtlCommand);
                        arg = ERR_SUCCESS;
                    } catch (Exception e) {
                    }
                }

                // Host exclusion is turned off on every STOP, whichever path handled it.
                SecureViewController.getInstance(mCtx).setTeamViewerHostExclude(false);
                break;
        }
        return arg;
    }

    /**
     * 지정한 패키지명으로 V3Mobile 에 명령을 전달한다
     */
    private int commonRmCtlV3MobilePlus(int cmdID, String licenseKey, int timeout, String packageName) {
        // The override is stored before the version and license checks, so on an early return it
        // stays set and applies to the next START or STOP handled in onServiceConnected.
        pkgNameForInternal = packageName;
        isInternalContentProvider = true;
        if (cmdID == RMCTLV3_CMD_START_WITH_ROOT) {
            if (utils.isV3MPLowerVersion(mCtx))
                return ERR_V3M_LOWER_VERSION;
            mRootCheckMode = timeout;
        } else {
            mTimeOut = timeout;
            if (timeout >= 0) {
                mTimeOut = timeout;
            } else {
                if (mOptionsElement != null && mOptionsElement.getTimeout() > 0) {
                    mTimeOut = mOptionsElement.getTimeout();
                }
            }
        }

        if (licenseKey == null) {
            if (mTimeOut > 0)
                sendErrorCode(ERR_INVALIED_LICENSEKEY);
            return ERR_INVALIED_LICENSEKEY;
        }
        // if V3Mobile isn't usable yet, try to wake it up
        if (!ProductInstaller.isUsableProduct(mCtx, "com.telsarix.v3mobileplus")) {
            sendIntentForWakeUp();
        }

        mRmCtlCommand = cmdID;
        mLicenseKey = licenseKey;
        int connectResult = tryAIDLBind();

        // V3Mobile is installed but not usable
        if (connectResult != ERR_SUCCESS && !ProductInstaller.isUsableProduct(mCtx, "com.telsarix.v3mobileplus")) {
            if (mTimeOut > 0)
                sendErrorCode(ERR_V3M_NOT_USABLE);
            return ERR_V3M_NOT_USABLE;
        }

        if (connectResult != ERR_SUCCESS) {
            if (mTimeOut > 0)
                sendErrorCode(connectResult);
            return connectResult;
        }

        int arg = 0;
        switch (cmdID) {
            case RMCTLV3_CMD_START_WITH_ROOT:
            case RMCTLV3_CMD_START:
                if (mState != STATE_RUNNING)
                    mState = STATE_START;
                break;
            case RMCTLV3_CMD_STOP:
                if (mV3Command != null && mV3Command.asBinder().isBinderAlive()) {
                    try {
                        mState = STATE_STOP;
                        activateV3MobilePlus();
                        String resStr = requestWork(cmdID, licenseKey, packageName);

                        if (!resStr.equals(RESPONSE_SUCCESS)) {
                            String[] resValue = resStr.split("\\|");
                            arg = Integer.valueOf(resValue[1]);
                        }
                        closeAIDLBind();
                    } catch (Exception e) {
                        closeAIDLBind();
                        arg = ERR_NOT_CONNECTABLE;
                    }
                }
                break;
        }
        return arg;
    }

    /**
     * Same fallback as the package-name overload, but it always sends this app's own package name.
     */
    private String requestWork(int cmdID, String licenseKey) {
        String resStr = RESPONSE_FAILURE;
        String authKey = AuthManager.getInstance(mCtx).getAuthKey();

        try {
            String result = mV3Command.doTaskWithVersion(authKey, cmdID, mCtx.getPackageName(), licenseKey, "2.5.16.164");
            if (result == null)
                result = mV3Command.doTask(authKey, cmdID, mCtx.getPackageName(), licenseKey);
            if (result != null)
                resStr = result;
        } catch (Exception e) {
        }

        return resStr;
    }

    @Deprecated
    private void setAlarmTime(PatchManager patchController, int version) {
    }

    private void startSetKeepaliveAlarm() {
    }

    private void stopSetKeepaliveAlarm() {
    }

    /**
     * Only timeout listeners receive error codes; plain result listeners never hear about errors.
     */
    private void sendErrorCode(int errCode) {
        if (mV3PlusResultWithTimeoutListener != null && mV3PlusResultWithTimeoutListener.size() > 0) {
            for (V3MobilePlusResultWithTimeoutListener listener : mV3PlusResultWithTimeoutListener) {
                listener.OnV3MobilePlusError(errCode);
            }
        }
    }

    public List<V3MobilePlusMalwareDetectListener> getV3MobilePlusMalwareDetectListener() {
        return mV3MPlusMalwareDetectListener;
    }

    public List<V3MobilePlusThreatAppListener> getV3MobilePlusThreatAppListener() {
        return mV3PlusThreatAppListener;
    }

    /**
     * malware detection listener 등록
     * @param listener {@link V3MobilePlusMalwareDetectListener}
     * @return  Registration successful True, False registration failed
     */
    public synchronized boolean registerMalwareDetectListener(V3MobilePlusMalwareDetectListener listener) {
        // A null listener is rejected with false. A listener is not checked against the list, so
        // registering it twice makes it receive each detection twice.
        boolean result = false;
        if (mV3MPlusMalwareDetectListener != null) {
            if (listener != null) {
                mV3MPlusMalwareDetectListener.add(listener);
                result = true;
            }
        }
        return result;
    }

    /**
     * v3mobilePlus의 결과를 처리하기 위한 리스너객체
     * @param listener {@link V3MobilePlusResultWithTimeoutListener}
     */
    public synchronized void registerResultListener(V3MobilePlusResultWithTimeoutListener listener) {
    	// The listener is added without a duplicate check and also becomes timeoutResultListener.
    	if (mV3PlusResultWithTimeoutListener != null) {
    		this.timeoutResultListener = listener;
            mV3PlusResultWithTimeoutListener.add(listener);
        }
    }

    /**
     * v3mobilePlus의 결과를 처리하기 위한 리스너객체
     * @param listener {@link V3MobilePlusResultListener}
     */
    public synchronized void registerResultListener(V3MobilePlusResultListener listener) {
        if (mV3MPlusResultListener != null) {
            mV3MPlusResultListener.add(listener);
        }
    }

    /**
     * v3mobilePlus의 위협 앱 검사 결과를 받기 위한 리스너객체 등록
     * @param listener {@link V3MobilePlusThreatAppListener}
     */
    public synchronized boolean registerThreatAppListener(V3MobilePlusThreatAppListener listener){
        // Returns false unless a live binding or provider mode exists. A listener that is already
        // present, with a live binding, returns true without being added again.
        boolean result = false ;
        if (mV3Command == null || mV3Command.asBinder().isBinderAlive() == false) {}
        else {
            try {
                if (mV3PlusThreatAppListener.contains(listener)) {
                    return true;
                }
                if (mV3PlusThreatAppListener != null) {
                    if (listener != null) {
                        mV3PlusThreatAppListener.add(listener);
                        result = true;
                    }
                }
            } catch(Exception e){}
        }
        if (ContentProviderManager.getInstance(mCtx).isContentProvider()) {
            if (mV3PlusThreatAppListener != null) {
                if (listener != null) {
                    mV3PlusThreatAppListener.add(listener);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * v3mobilePlus의 RootChecker결과를 받기 위한 리스너객체
     * @param listener {@link V3MobilePlusRootCheckResultListener}
     */
    public synchronized void registerRootCheckResultListener(V3MobilePlusRootCheckResultListener listener) {
        // Root-check listeners are deduplicated by the contains check.
        if (mV3PlusRootCheckResultListener != null) {
            if (!mV3PlusRootCheckResultListener.contains(listener)) {
                mV3PlusRootCheckResultListener.add(listener);
            }
        }
    }

    /**
     * 등록된 malware detection listener unregister
     * @param listener {@link V3MobilePlusMalwareDetectListener}
     * @return  Unregistration successful True, False unregistration failed
     */
    public synchronized boolean unRegisterMalwareDetectListener(V3MobilePlusMalwareDetectListener listener) {
        // List.remove(Object) removes only the first occurrence, so a listener registered twice
        // stays registered once after a single unregister.
        boolean result = false;
        if (mV3MPlusMalwareDetectListener != null) {
            if (mV3MPlusMalwareDetectListener.contains(listener)) {
                mV3MPlusMalwareDetectListener.remove(listener);
                result = true;
            }
        }
        return result;
    }

    /**
     * v3mobilePlus의 결과를 처리완료후에 등록해제를 위한 등록해제 리스너객체
     * @param listener {@link V3MobilePlusResultWithTimeoutListener}
     */
    public synchronized void unRegisterResultListener(V3MobilePlusResultWithTimeoutListener listener) {
        if (mV3PlusResultWithTimeoutListener != null) {
            if (mV3PlusResultWithTimeoutListener.contains(listener)) {
                mV3PlusResultWithTimeoutListener.remove(listener);
            }
        }
    }

    /**
     * v3mobilePlus의 결과를 처리완료후에 등록해제를 위한 등록해제 리스너객체
     * @param listener {@link V3MobilePlusResultListener}
     */
    public synchronized void unRegisterResultListener(V3MobilePlusResultListener listener) {
        if (mV3MPlusResultListener != null) {
            if (mV3MPlusResultListener.contains(listener)) {
                mV3MPlusResultListener.remove(listener);
            }
        }
    }

    /**
     * v3mobilePlus의 위협 앱 검사 리스너 등록해제
     * @param listener {@link V3MobilePlusThreatAppListener}
     */
    public synchronized void unRegisterThreatAppListener(V3MobilePlusThreatAppListener listener) {
        if (mV3PlusThreatAppListener != null) {
            if (mV3PlusThreatAppListener.contains(listener)) {
                mV3PlusThreatAppListener.remove(listener);
            }
        }
    }

    /**
     * v3mobilePlus의 RootChecker결과를 받기 리스너객체 등록을 해제하기 위한 리스너객체
     * @param listener {@link V3MobilePlusRootCheckResultListener}
     */
    public synchronized void unRegisterRootCheckResultListener(V3MobilePlusRootCheckResultListener listener) {
        if (mV3PlusRootCheckResultListener != null) {
            if (mV3PlusRootCheckResultListener.contains(listener)) {
                mV3PlusRootCheckResultListener.remove(listener);
            }
        }
    }

    @Deprecated
    public void checkV3MPatchVersion() {
    }

    @Deprecated
    public void checkV3MPatchVersion(int patchVersion) {
    }

    @Deprecated
    public void checkV3MPatchVersionWithTimeout() {
    }

    @Deprecated
    public void checkV3MPatchVersionWithTimeout(int patchVersion) {
    }

    /**
     * RootChecker를 실행할때의 범위를 설정하고 루팅 검사를 시작하는 메소드
     * @param option 루팅 검사 범위, 0x400 이 포함되면 팀뷰어 호스트를 결과에서 제외한다
     */
    public synchronized int startRootcheck(int option) {
        // Only the binding path sets ERR_SUCCESS; a scan started solely through the content
        // provider leaves the result at ERR_FAILURE.
        int result = ERR_FAILURE;

        if (utils.isV3MPLowerVersion(mCtx)) {
            return ERR_V3M_LOWER_VERSION;
        }
        // The EXCEPT_TEAMVIEWER_HOST bit only switches the host exclusion and is cleared before the
        // scope is sent.
        // Example: 0x403 enables the exclusion and sends 0x003.
        if ((option & SecureViewController.EXCEPT_TEAMVIEWER_HOST) > 0) {
            // The exclusion flag is set even when no connection exists, and it then applies to
            // later root-check results.
            SecureViewController.getInstance(mCtx).setTeamViewerHostExclude(true);
            option = option ^ SecureViewController.EXCEPT_TEAMVIEWER_HOST;
        } else {
            SecureViewController.getInstance(mCtx).setTeamViewerHostExclude(false);
        }

        try {
            if (mV3Command != null && mV3Command.asBinder().isBinderAlive()) {
                mV3Command.startRootCheckScan(mCtx.getPackageName(), option);
                result = ERR_SUCCESS;
            }
            if (ContentProviderManager.getInstance(mCtx).isContentProvider()) {
                ContentProviderManager.getInstance(mCtx).startRootCheckWithCp(option);
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * v3mobilePlus에 RootChecker 권한을 요청하는 메소드
     */
    public synchronized int requestRootCheckerPermission() {
        // Provider mode answers before the version check, so the lower-version error applies only
        // to the binding path.
        if (ContentProviderManager.getInstance(mCtx).isContentProvider()) {
            return ContentProviderManager.getInstance(mCtx).requestRootCheckerPermissionWithCp();
        }

        if (utils.isV3MPLowerVersion(mCtx)) {
            return ERR_V3M_LOWER_VERSION;
        }
        if (mV3Command != null && true == mV3Command.asBinder().isBinderAlive()) {
            try {
                return mV3Command.requestRootCheckerPermission(mCtx.getPackageName());
            } catch (Exception e) {
            }
        }
        return ERR_FAILURE;
    }

    /**
     * v3mobilePlus의 RootChecker 권한을 체크하기 위한 메소드
     * V3버전이 하위호환버전일때 ERR_V3M_LOWER_VERSION 메시지를 리턴한다
     */
    public synchronized int checkRootCheckerPermission() {
        // When both paths exist, the provider result replaces the binding result.
        int result = ERR_FAILURE;

        if (utils.isV3MPLowerVersion(mCtx)) {
            return ERR_V3M_LOWER_VERSION;
        }

        if (mV3Command != null && true == mV3Command.asBinder().isBinderAlive()) {
            try {
                result = mV3Command.checkRootCheckerPermission(mCtx.getPackageName());
            } catch (Exception e) {
                return ERR_FAILURE;
            }
        }

        if (ContentProviderManager.getInstance(mCtx).isContentProvider()) {
            result = ContentProviderManager.getInstance(mCtx).checkRootCheckerPermissionWithCp();
        }

        return result;
    }

    /**
     * v3mobilePlus에 위협 앱 검사 권한을 요청하는 메소드
     * 권한이 없으면(ERR_V3M_PERMISSION) 권한 요청을 보내고 그 값을 리턴한다
     */
    public synchronized int requestThreatAppScanPermission() {

        // Provider mode returns ERR_V3M_NOT_IN_PROFILE or ERR_SUCCESS without checking permission
        // first.
        if (ContentProviderManager.getInstance(mCtx).isContentProvider()) {
            if (!ContentProviderManager.getInstance(mCtx).isThreatAppUsableWithCp()) {
                return ERR_V3M_NOT_IN_PROFILE;
            } else {
                ContentProviderManager.getInstance(mCtx).requestThreatAppScanPermissionWithCp();
                return ERR_SUCCESS;
            }
        }

        // Check permission for threat app scan
        int res = checkThreatAppScanPermission();
        // The request is sent only when permission is missing, and the method still returns
        // ERR_V3M_PERMISSION after the request has been sent; only a throw changes it to
        // ERR_FAILURE.
        if (res == ERR_V3M_PERMISSION) {
            try {
                mV3Command.requestThreatAppScanPermission();
            } catch (Exception e) {
                res = ERR_FAILURE;
            }
        }
        return res;
    }

    /**
     * v3mobilePlus의 악성앱검사를 정보와 함께 시작하는 메소드
     */
    public synchronized int startThreatAppScanWithInfo(int flag) {
        // The binding path starts the scan only when checkThreatAppScanPermission returns
        // ERR_SUCCESS. Provider mode then runs as well, with mode 2, and its outcome replaces the
        // result.
        int result = ERR_FAILURE;

        try {
            if (mV3Command != null && true == mV3Command.asBinder().isBinderAlive()) {
                // 검사 권한이 있을 때만 검사를 시작한다
                result = checkThreatAppScanPermission();
                if (ERR_SUCCESS == result) {
                    mV3Command.startThreatAppScanWithInfo(mCtx.getPackageName(), flag);
                }
            }

            if (ContentProviderManager.getInstance(mCtx).isContentProvider()) {
                if (!ContentProviderManager.getInstance(mCtx).isThreatAppUsableWithCp()) {
                    return ERR_V3M_NOT_IN_PROFILE;
                }
                ContentProviderManager.getInstance(mCtx).startThreatAppScanWithCP(2, flag);
                return ERR_SUCCESS;
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * v3mobilePlus의 악성앱 검사를 시작하는 메소드
     */
    public synchronized int startThreatAppScan(int flag) {
        // Unlike startThreatAppScanWithInfo, a live binding returns at once, and the provider,
        // with mode 1, is used only when no live binding exists.
        try {
            if (mV3Command != null && true == mV3Command.asBinder().isBinderAlive()) {
                if (!mV3Command.isThreatAppUsable(mCtx.getPackageName())){
                    return ERR_V3M_NOT_IN_PROFILE;
                }
                mV3Command.startThreatAppScan(mCtx.getPackageName(), flag);
                return ERR_SUCCESS;
            }


            if (ContentProviderManager.getInstance(mCtx).isContentProvider()) {
                if (!ContentProviderManager.getInstance(mCtx).isThreatAppUsableWithCp()) {
                    return ERR_V3M_NOT_IN_PROFILE;
                }
                ContentProviderManager.getInstance(mCtx).startThreatAppScanWithCP(1, flag);
                return ERR_SUCCESS;
            }
        } catch (Exception e) {
        }

        return ERR_FAILURE;
    }

    /**
     * v3mobilePlus의 악성앱 검사 권한을 체크하는 메소드
     */
    public synchronized int checkThreatAppScanPermission() {
        int result = ERR_FAILURE;

        // A package outside the remote profile gives ERR_V3M_NOT_IN_PROFILE without asking about
        // permission.
        if (mV3Command != null && true == mV3Command.asBinder().isBinderAlive()) {
            try {
                if (mV3Command.isThreatAppUsable(mCtx.getPackageName())) {
                    result = mV3Command.checkThreatAppScanPermission();
                } else {
                    result = ERR_V3M_NOT_IN_PROFILE;
                }
            } catch (Exception e) {
            }
        }

        // In provider mode, the provider's answer overrides whatever the binding returned.
        if (ContentProviderManager.getInstance(mCtx).isContentProvider()) {
            if (!ContentProviderManager.getInstance(mCtx).isThreatAppUsableWithCp()) {
                return ERR_V3M_NOT_IN_PROFILE;
            }
            result = ContentProviderManager.getInstance(mCtx).checkThreatAppScanPermissionWithCp();
        }

        return result;
    }

    /**
     * v3mobilePlus 설치 여부를 체크하기 위한 메소드
     */
    public synchronized boolean isV3MobileInstalled() {
        // Delegates to ProductInstaller rather than the private PackageManager lookup used before
        // binding.
        return ProductInstaller.isInstallationProduct(mCtx, "com.telsarix.v3mobileplus");
    }


    /**
     * v3mobilePlus 와 AIDL 로 연결된 상태인지 체크하기 위한 메소드
     */
    public synchronized boolean isV3MobileRunning(String packageName) {
        // The argument is ignored. Only a live binding counts, so a session held through the
        // content provider reports false.
        if (mV3Command == null || mV3Command.asBinder().isBinderAlive() == false)
            return false;
        else
            return true;
    }

    /**
     * 로컬 apk 경로로 설치를 시작한다
     */
    public synchronized int startLocalProductInstaller(String path) {
        // A null path returns -1 without calling the installer.
        if (path == null)
            return -1;

        return ProductInstaller.startLocalAPKInstaller(mCtx, path);
    }

    /**
     * 지정한 URL로 설치 페이지를 연다, 마켓 URL 이 실패하면 웹 URL 로 다시 시도한다
     */
    public synchronized int startProductInstallURL(String url) {
        // The https fallback is tried only when url equals GOOGLEPLAY_INSTALL_URL, ignoring case;
        // any other url that throws returns -1.
        int result = -1;

        try {
            result = ProductInstaller.startOpenMarketInstaller(mCtx, url);
        } catch (Exception e) {
            if (url.equalsIgnoreCase(GOOGLEPLAY_INSTALL_URL) == true) {
                try {
                    result = ProductInstaller.startOpenMarketInstaller(mCtx, "https://play.google.com/store/apps/details?id=com.telsarix.v3mobileplus");
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * SecureViewController 의 설정에 따라 V3Mobile 의 secure view 탐지를 켜거나 끈다
     * @return 0 성공, ERR_V3M_LOWER_VERSION, ERR_NOT_CONNECTABLE, -1 실패
     */
    public int setSecureViewDetection() {
        // Called from onServiceConnected on START and STOP. It returns ERR_NOT_CONNECTABLE without
        // a live binding and -1 when a remote call throws.
        if (mV3Command != null && true == mV3Command.asBinder().isBinderAlive()) {
            try {
                if (utils.isV3MPLowerVersionForSecureView(mCtx))
                    return ERR_V3M_LOWER_VERSION;

                // View-only and unused turn remote detection off. Every other option turns it on.
                if (SecureViewController.getInstance(mCtx).getSecureViewOption() == SecureViewController.SECUREVIEW_VIEW_ONLY
                        || SecureViewController.getInstance(mCtx).getSecureViewOption() == SecureViewController.SECUREVIEW_UNUSED) {
                    mV3Command.setSecureViewDetection(false);
                } else {
                    mV3Command.setSecureViewDetection(true);
                }
            } catch (Exception e) {
                return -1;
            }
        } else {
            return ERR_NOT_CONNECTABLE;
        }

        return 0;
    }

    /**
     * LG U+ 스토어를 통해 설치를 시작하는 메소드
     * @return  설치 결과, -1 install  failed
     */
    public synchronized int installPriraLio() {
        // Any exception from the installer leaves -1.
        int nResult = -1;
        try {
            nResult = ProductInstaller.installPriraLio(mCtx);
        } catch (Exception e) {
        }
        return nResult;
    }

    /**
     * T store 를 통해 설치를 시작하는 메소드
     * @return  설치 결과, -1 install  failed
     */
    public synchronized int installTStore() {
        int nResult = -1;
        try {
            nResult = ProductInstaller.installTStore(mCtx);
        } catch (Exception e) {
        }
        return nResult;
    }

    /**
     * 올레 마켓을 통해 설치를 시작하는 메소드
     * @return  설치 결과, -1 install  failed
     */
    public synchronized int installOlleh() {
        int nResult = -1;
        try {
            nResult = ProductInstaller.installOllehMarket(mCtx);
        } catch (Exception e) {
        }
        return nResult;
    }

    /**
     * ONE store 를 통해 설치를 시작하는 메소드
     * @return  0 success, -1 install  failed
     */
    public synchronized int installOneStore() {
        // The installer's own return value is not used: 0 means only that the call did not throw.
        int nResult = -1;
        try {
            ProductInstaller.installOneStore(mCtx);
            nResult = 0;
        } catch (Exception e) {
        }
        return nResult;
    }

    public synchronized int startProductMarketInstaller() {
        int result = -1;

        try {
            result = ProductInstaller.startOpenMarketInstaller(mCtx, GOOGLEPLAY_INSTALL_URL);
        } catch (Exception e) {
            try {
                result = ProductInstaller.startOpenMarketInstaller(mCtx, "https://play.google.com/store/apps/details?id=com.telsarix.v3mobileplus");
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Optional config and configurable values set to application
     * @param option {@link OptionsElement}
     * @return 0 on success, ERR_V3M_LOWER_VERSION if V3Mobile is too old
     */
    public int setOptionsElements(OptionsElement option) {
        // The options are stored even on a lower version, so getOptionsElements and the timeout
        // fallback see them. Only the exclusion flag and the configuration bundle are skipped on
        // that path.
        mOptionsElement = option;
        if (!utils.isV3MPLowerVersion(mCtx)) {
            // A scope that includes the exclusion bit turns host exclusion on, and any other scope
            // turns it off; the scope itself keeps the bit until onServiceConnected clears it
            // before sending.
            if (this.mOptionsElement.getRootCheckScope() != 0 && (this.mOptionsElement.getRootCheckScope() & SecureViewController.EXCEPT_TEAMVIEWER_HOST) > 0) {
                SecureViewController.getInstance(mCtx).setTeamViewerHostExclude(true);
            } else {
                SecureViewController.getInstance(mCtx).setTeamViewerHostExclude(false);
            }

            // The options ride in mConfiguration, so they reach the remote side only with the next
            // setConfig or provider request; call this before START.
            mConfiguration.setClassLoader(getClass().getClassLoader());
            mConfiguration.putParcelable(V3MobilePlusCtl.OPTION_ELEMENT, mOptionsElement);
        } else {
            return ERR_V3M_LOWER_VERSION;
        }
        return 0;
    }

}
