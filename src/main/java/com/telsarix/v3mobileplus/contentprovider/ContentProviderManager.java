/*
 * Sends commands and scan requests to another app's content provider through ContentResolver.call.
 * Every request carries this app's auth key and package name, and doTask also carries a callback
 * binder through which the provider later reports commands, scan results and status. mCallback
 * hands those reports to the listeners that V3MobilePlusCtl holds. mIsContentProvider records
 * whether this path is in use: it is set when doTask gets a reply and cleared when the stop
 * command arrives.
 */
package com.telsarix.v3mobileplus.contentprovider;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.telsarix.v3mobileplus.interfaces.AuthManager;
import com.telsarix.v3mobileplus.interfaces.DetectedMalwareInfo;
import com.telsarix.v3mobileplus.interfaces.IV3MobileRemoteCallBack;
import com.telsarix.v3mobileplus.interfaces.OptionsElement;
import com.telsarix.v3mobileplus.interfaces.SecureViewController;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusCtl;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusMalwareDetectListener;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusResultListener;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusRootCheckResultListener;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusThreatAppListener;
import com.telsarix.v3mobileplus.interfaces.parser.json.JSONObject;

import java.util.List;

/**
 * AIDL 로 연결할 수 없을 때 V3 Mobile Plus 의 ContentProvider 로 같은 명령과 검사를 요청한다.
 * 요청은 ContentResolver.call 로 보내고, 검사 결과는 함께 보낸 콜백 binder 로 받아
 * V3MobilePlusCtl 에 등록된 리스너에 전달한다.
 */
public class ContentProviderManager {
    /**
     * call turns this authority into the content URI on every request.
     */
    public static final String AUTHORITY = "com.telsarix.v3mobileplus.AppInterfaceProvider";

    /**
     * Sent as the method argument of ContentResolver.call; each public request method uses exactly
     * one of these.
     */
    public static final String METHOD_DO_TASK = "doTask";
    public static final String METHOD_START_ROOT_CHECK = "startRootCheckScan";
    public static final String METHOD_REQUEST_ROOT_PERMISSION = "requestRootCheckerPermission";
    public static final String METHOD_CHECK_ROOT_PERMISSION = "checkRootCheckerPermission";
    public static final String METHOD_IS_THREAT_APP_USABLE = "isThreatAppUsable";
    public static final String METHOD_REQUEST_THREAT_PERMISSION = "requestThreatAppScanPermission";
    public static final String METHOD_CHECK_THREAT_PERMISSION = "checkThreatAppScanPermission";
    public static final String METHOD_START_THREAT_APP_SCAN = "startThreatAppScan";

    /**
     * Bundle keys: KEY_RESULT is read from replies and the rest are written into requests.
     */
    public static final String KEY_AUTH_KEY = "authKey";
    public static final String KEY_LICENSE_KEY = "licenseKey";
    public static final String KEY_COMMAND = "command";
    public static final String KEY_SDK_VERSION = "sdkVersion";
    public static final String KEY_CONFIG = "config";
    public static final String KEY_OPTIONS = "options";
    public static final String KEY_CALLBACK = "callback";
    public static final String KEY_SCOPE = "scope";
    public static final String KEY_MODE = "mode";
    public static final String KEY_FLAG = "flag";
    public static final String KEY_RESULT = "result";

    /**
     * Sent with both doTask requests under KEY_SDK_VERSION.
     */
    private static final String SDK_VERSION = "2.5.16.164";

    /**
     * Created lazily by getInstance under the class lock and then kept for the life of the
     * process.
     */
    private static ContentProviderManager instance = null;
    private final Context mContext;
    /**
     * True from a doTask call that got a reply until the provider sends the stop command.
     */
    private boolean mIsContentProvider = false;

    private ContentProviderManager(Context context) {
        // Only the application context is kept, so the singleton never holds an activity.
        mContext = context.getApplicationContext();
    }

    /**
     * The context matters only on the first call; later calls return the same instance whatever
     * context they pass.
     */
    public static synchronized ContentProviderManager getInstance(Context context) {
        if (instance == null) {
            instance = new ContentProviderManager(context);
        }
        return instance;
    }

    public boolean isContentProvider() {
        return mIsContentProvider;
    }

    public void setContentProvider(boolean isContentProvider) {
        mIsContentProvider = isContentProvider;
    }

    /**
     * Shared sender: adds the auth key, which is null when AuthManager could not build one, and
     * passes this app's package name as the arg, so every request carries both. A null extras
     * becomes an empty bundle, and the reply is returned as is, possibly null.
     */
    private Bundle call(String method, Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(KEY_AUTH_KEY, AuthManager.getInstance(mContext).getAuthKey());
        // A missing provider makes this throw IllegalArgumentException, and no method in this
        // class catches it.
        return mContext.getContentResolver().call(Uri.parse("content://" + AUTHORITY), method, mContext.getPackageName(), extras);
    }

    /**
     * No reply gives ERR_NOT_CONNECTABLE and a reply without KEY_RESULT gives ERR_FAILURE;
     * otherwise the provider's int is returned unchanged.
     */
    private int callForInt(String method) {
        Bundle reply = call(method, null);
        return reply == null ? V3MobilePlusCtl.ERR_NOT_CONNECTABLE : reply.getInt(KEY_RESULT, V3MobilePlusCtl.ERR_FAILURE);
    }

    /**
     * provider 로 명령을 보낸다. 응답이 있으면 ContentProvider 경로를 사용 중으로 표시한다.
     *
     * @return ERR_SUCCESS, 응답이 없으면 ERR_NOT_CONNECTABLE
     * @throws IllegalArgumentException provider 가 없을 때
     */
    public int requestTryContentProvider(String licenseKey, int command, Bundle configuration, OptionsElement options) {
        Bundle extras = new Bundle();
        extras.putString(KEY_LICENSE_KEY, licenseKey);
        extras.putInt(KEY_COMMAND, command);
        extras.putString(KEY_SDK_VERSION, SDK_VERSION);
        extras.putBundle(KEY_CONFIG, configuration);
        extras.putParcelable(KEY_OPTIONS, options);
        // The callback binder rides in the bundle, so the provider can report results to mCallback
        // after this call returns.
        extras.putBinder(KEY_CALLBACK, mCallback.asBinder());
        // Only a null reply counts as failure; any returned bundle, whatever it holds, switches
        // this manager to the provider path.
        if (call(METHOD_DO_TASK, extras) == null) {
            return V3MobilePlusCtl.ERR_NOT_CONNECTABLE;
        }
        setContentProvider(true);
        return V3MobilePlusCtl.ERR_SUCCESS;
    }

    /**
     * Sends the same command fields as requestTryContentProvider but no config, options or
     * callback, and drops the reply, so a failure goes unnoticed and the provider flag stays as it
     * was.
     */
    public void requestTryFinishContentProvider(String licenseKey, int command) {
        Bundle extras = new Bundle();
        extras.putString(KEY_LICENSE_KEY, licenseKey);
        extras.putInt(KEY_COMMAND, command);
        extras.putString(KEY_SDK_VERSION, SDK_VERSION);
        call(METHOD_DO_TASK, extras);
    }

    /**
     * The outcome comes back later through remoteCallbackRootCheckScanData, not as a return value.
     */
    public void startRootCheckWithCp(int scope) {
        Bundle extras = new Bundle();
        extras.putInt(KEY_SCOPE, scope);
        call(METHOD_START_ROOT_CHECK, extras);
    }

    public int requestRootCheckerPermissionWithCp() {
        return callForInt(METHOD_REQUEST_ROOT_PERMISSION);
    }

    public int checkRootCheckerPermissionWithCp() {
        return callForInt(METHOD_CHECK_ROOT_PERMISSION);
    }

    /**
     * A missing reply and a reply without KEY_RESULT both read as false.
     */
    public boolean isThreatAppUsableWithCp() {
        Bundle reply = call(METHOD_IS_THREAT_APP_USABLE, null);
        return reply != null && reply.getBoolean(KEY_RESULT, false);
    }

    /**
     * The reply is discarded, so this call reports nothing to its caller.
     */
    public void requestThreatAppScanPermissionWithCp() {
        call(METHOD_REQUEST_THREAT_PERMISSION, null);
    }

    public int checkThreatAppScanPermissionWithCp() {
        return callForInt(METHOD_CHECK_THREAT_PERMISSION);
    }

    /**
     * @param mode 1 검사, 2 정보와 함께 검사
     */
    public void startThreatAppScanWithCP(int mode, int flag) {
        // mode and flag are passed on unchecked; the scan result arrives later through mCallback.
        Bundle extras = new Bundle();
        extras.putInt(KEY_MODE, mode);
        extras.putInt(KEY_FLAG, flag);
        call(METHOD_START_THREAT_APP_SCAN, extras);
    }

    /**
     * provider 가 보내는 결과를 V3MobilePlusCtl 의 리스너에 전달한다.
     */
    private final IV3MobileRemoteCallBack mCallback = new IV3MobileRemoteCallBack.Stub() {
        @Override
        public void remoteCallbackCommand(int commandType) {
            // Only the stop command is handled, by clearing the provider flag; every other command
            // type is ignored.
            if (commandType == V3MobilePlusCtl.RMCTLV3_CMD_STOP) {
                setContentProvider(false);
            }
        }

        @Override
        public void remoteCallbackMalwareDetection(List<DetectedMalwareInfo> malwareList) {
            // Listeners are fetched at delivery time, so ones added after the scan began still get
            // the result; this runs on a binder thread, not the main thread.
            for (V3MobilePlusMalwareDetectListener listener : V3MobilePlusCtl.getInstance(mContext).getV3MobilePlusMalwareDetectListener()) {
                listener.OnMalwareDetected(malwareList);
            }
        }

        @Override
        public void remoteCallbackThreatAppData(String jsonData) {
            for (V3MobilePlusThreatAppListener listener : V3MobilePlusCtl.getInstance(mContext).getV3MobilePlusThreatAppListener()) {
                listener.OnThreatAppScanCompleted(jsonData);
            }
        }

        @Override
        public void remoteCallbackThreatAppScanData(String devType, String jsonData) {
            V3MobilePlusCtl ctl = V3MobilePlusCtl.getInstance(mContext);
            OptionsElement options = ctl.getOptionsElements();
            // With the exclude-deleted-apps option set, removeNotInstalledPackage filters the JSON
            // before it goes out; without options the data passes unchanged.
            if (options != null && options.isExcludeDeletedApps()) {
                jsonData = ctl.removeNotInstalledPackage(jsonData);
            }
            // Reuses remoteCallbackThreatAppData so both threat callbacks reach the same
            // listeners.
            remoteCallbackThreatAppData(jsonData);
        }

        /**
         * 루팅 검사 결과: 팀뷰어 호스트 제외 설정을 적용하고 무결성은 로컬 서명 검사로 정한다.
         */
        @Override
        public void remoteCallbackRootCheckScanData(String appId, int checker, int errorCode, String jsonData) {
            V3MobilePlusCtl ctl = V3MobilePlusCtl.getInstance(mContext);
            String description = "";
            int integrity = 0;
            // An errorCode of zero or below counts as success, and only then are the root field
            // read and the integrity check run; otherwise listeners get an empty description and
            // integrity 0 beside the error code.
            if (errorCode <= 0) {
                description = new JSONObject(jsonData).get("root").toString();
                if (SecureViewController.getInstance(mContext).getTeamViewerHostExclude()) {
                    // With host exclusion set in SecureViewController, removeTeamViewHost strips
                    // that entry before listeners see the description.
                    description = ctl.removeTeamViewHost(description);
                }
                // Any nonzero integrity result becomes 1, so 0 stays 0 while -2 or 5 both give 1.
                integrity = ctl.requestIntegrityCheck() == 0 ? 0 : 1;
            }
            for (V3MobilePlusRootCheckResultListener listener : ctl.getV3MobilePlusRootCheckResultListener()) {
                listener.onScanResult(integrity, checker, description, errorCode);
            }
        }

        @Override
        public void remoteCallbackPlusStatus(int statusCode, String jsonData) throws RemoteException {
            V3MobilePlusCtl ctl = V3MobilePlusCtl.getInstance(mContext);
            // The secure view is removed only for status 1 with JSON whose RA field equals N; a
            // null or empty payload skips the parse.
            if (statusCode == 1 && jsonData != null && !jsonData.isEmpty()
                    && "N".equals(new JSONObject(jsonData).getString("RA"))) {
                ctl.removeSecureViewOnMainThread();
            }
            // Listeners get the status code with an empty message; the JSON is not forwarded.
            for (V3MobilePlusResultListener listener : ctl.getV3MobilePlusResultListener()) {
                listener.OnV3MobilePlusStatus(statusCode, "");
            }
        }
    };
}
