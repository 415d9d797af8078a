/*
 * Acts as one shared entry point for certificate work: getInstance builds the single object,
 * initialize loads two native libraries and starts a background configuration task that reports
 * through the caller's callback, and the other methods either call the certificate and signing
 * managers directly or start an activity through BlockerActivityUtil and map its result code.
 * changePwd, delete, importCertWithXCS and login all store their BlockerActivityResult in the one
 * blocker field, so each call replaces the last one's result. SignDataWithVID and GetVidInfo share
 * one SignEnvelopMgr and a session ID fixed when the object is built.
 */
package com.nortevia.xecure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.nortevia.xecure.component.CertContentLevel;
import com.nortevia.xecure.component.CertLocation;
import com.nortevia.xecure.component.CertSearchType;
import com.nortevia.xecure.component.CertType;
import com.nortevia.xecure.component.IntentKey;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.crypto.SignEnvelopMgr;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XSLog;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurecertshare.client.XCSInitialize;
import com.nortevia.xecurekeypad.XKCoreWrapperToJni;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class XecureSmart {
    /**
     * Callbacks for initialize: startXecureSmartConfig runs in onPreExecute before the background
     * work, and onFinishedInitialize runs in onPostExecute after it, both on the main thread as
     * AsyncTask arranges.
     */
    public interface XecureSmartResultInterface{
        void startXecureSmartConfig();
        void onFinishedInitialize();
    }

    private static final int RESOURCE_UPDATE_DIALOG = 1;
    /**
     * Created at most once, under the class lock in getInstance.
     */
    private static XecureSmart mInstance = null;
    private static final String TAG = "XecureSmart";
    private BlockerActivityResult blocker;
    private Context mContext;
    /**
     * Set by initialize and read by InitXecureCoreConfig, so the task must not run before
     * initialize stores it.
     */
    private XecureSmartResultInterface xecureSmartResultInterface;

    /**
     * Comma-separated issuer names sent as the search value only when getCertList gets
     * ISSUERRDN_CN; any other search type sends an empty string.
     */
    private String mAcceptCert = "signGATE CA,signGATE CA2,signGATE CA4,signGATE CA5,signGATE FTCA04,signGATE CA6,CrossCert Certificate Authority,CrossCertCA,CrossCertCA2,CrossCertCA3,CrossCertCA4,SignKorea CA,SignKorea CA2,SignKorea CA3,SignKorea CA4,NCASignCA,NCASign CA,TradeSignCA,TradeSignCA2,TradeSignCA3,TradeSignCA4,yessignCA Class3";
    private SignEnvelopMgr mSignEnvelopMgr = new SignEnvelopMgr();
    /**
     * Passed as the session to every SignEnvelopMgr call; it is this object's hash code, so with
     * one instance it stays the same for as long as that instance lives.
     */
    private long mSessionID = hashCode();

    /**
     * Media used by signing and login; it is public, static and mutable, so a caller's change
     * applies to every later call.
     */
    public static int defaultMediaID = CertLocation.SDCARD;

    private XecureSmart() {

    }

    /**
     * The null check and construction share the class lock, so two threads making the first call
     * at once still get the same object.
     */
    public static XecureSmart getInstance() {
        synchronized (XecureSmart.class) {
            if (mInstance == null) {
                mInstance = new XecureSmart();
            }
        }
        return mInstance;
    }
    public String GetVidInfo(){
        return mSignEnvelopMgr.getVidInfo();
    }
    /**
     * Signs message in CMS form first, then runs envelopIdNum on vidAlternativeText with the same
     * session, media, user, PIN and serial; only the signature is returned and the envelope call's
     * return value is dropped.
     */
    public String SignDataWithVID(String vid, String message, String vidAlternativeText, int cipherAlgo, String username, byte[] pin, String xserial){
        String signDataResult = mSignEnvelopMgr.signDataCMS(mSessionID, vid, defaultMediaID, username, pin, xserial, message, cipherAlgo);
        mSignEnvelopMgr.envelopIdNum(mSessionID, vid, defaultMediaID, username, pin, xserial, vidAlternativeText);
        return signDataResult;
    }

    /**
     * Clears the search value on the intent before launching, then maps the activity's code: 0
     * stays 0, 123003 is passed through, and any other code becomes -1.
     */
    public int changePwd(Context context, Intent intent) {
        intent.putExtra(IntentKey.mSearchValueKey, "");
        blocker = BlockerActivityUtil.startBlockerActivity(context, intent);
        int result;

        if (blocker.getResultCode() == 0) {
            result = 0;
        } else if (blocker.getResultCode() == 123003) {
            result = 123003;
        } else {
            result = -1;
        }

        return result;
    }

    /**
     * Maps the result as changePwd does, but sends the intent as given, with no search value
     * added.
     */
    public int delete(Context context, Intent intent) {
        blocker = BlockerActivityUtil.startBlockerActivity(context, intent);
        int result;

        if (blocker.getResultCode() == 0) {
            result = 0;
        } else if (blocker.getResultCode() == 123003) {
            result = 123003;
        } else {
            result = -1;
        }

        return result;

    }

    /**
     * Gathers user certificates from each media ID in the media list into one list; an empty media
     * list gives an empty list.
     */
    public ArrayList<XDetailData> getCertList(int certSearchType) {

        ArrayList<XDetailData> certificateList = new ArrayList<>();
        String mediaList = CertMgr.getInstance().getMediaList(1400, 1, 1);
        // Tokens are split on tab and newline; each must be an integer, or parseInt throws
        // NumberFormatException and the whole call fails.
        StringTokenizer st = new StringTokenizer(mediaList, "\t\n");

        while(st.hasMoreTokens()){
            int mediaID = Integer.parseInt(st.nextToken());
            String searchValue = "";
            if (certSearchType == CertSearchType.ISSUERRDN_CN) {
                searchValue = mAcceptCert;
            }

            String certTree = CertMgr.getInstance().getCertTree(mediaID, CertType.mCERT_TYPE_USER, certSearchType, CertContentLevel.mCERT_CONTENT_LEVEL_SIMPLE_LIST, searchValue, null);
            certificateList.addAll(XDetailDataParser.parse(certTree, CertType.mCERT_TYPE_ALL, mediaID));
        }

        return certificateList;
    }

    /**
     * Builds the full list on each call just to count it, so it costs as much as getCertList.
     */
    public int getTotalCertCount(int certSearchType) {

        return 	getCertList(certSearchType).size();
    }

    /**
     * Same mapping as delete, except the code passed through is 123001 instead of 123003.
     */
    public int importCertWithXCS(Context context, Intent intent) {
        blocker = BlockerActivityUtil.startBlockerActivity(context, intent);
        int result;

        if (blocker.getResultCode() == 0) {
            result = 0;
        } else if (blocker.getResultCode() == 123001) {
            result = 123001;
        } else {
            result = -1;
        }

        return result;
    }
    /**
     * The context is cast to Activity for the keypad library, so a context that is not an Activity
     * throws ClassCastException before the background task starts.
     */
    public void initialize(Context context, XecureSmartResultInterface xecureSmartResultInterface){
        this.mContext = context;
        this.xecureSmartResultInterface = xecureSmartResultInterface;
        XSLog.setLogLevel(EnvironmentConfig.mLogLevel);
        // A missing native library is only logged, so initialization goes on and the configuration
        // task still runs.
        try {
            XCSInitialize xcsInitialize = new XCSInitialize();
            xcsInitialize.setPackageName(context.getPackageName());
            xcsInitialize.initializeLibrary();
        } catch (UnsatisfiedLinkError e) {
            XSLog.e("[XecureSmart][libXCSAndroid.so load failed.]");
        }
        try {
            XKCoreWrapperToJni.initializeLibrary((Activity) context);
        } catch (UnsatisfiedLinkError e) {
            XSLog.e("[XecureSmart][libXKCore_jni.so load failed.]");
        }
        // The callback's startXecureSmartConfig fires before this returns, since execute runs
        // onPreExecute on the calling thread.
        new InitXecureCoreConfig().execute();
    }

    /**
     * Adds an empty search value and the current defaultMediaID to the intent, then maps the
     * result as changePwd does.
     */
    public int login(Context context, Intent intent) {
        intent.putExtra(IntentKey.mSearchValueKey, "");
        intent.putExtra(IntentKey.mMediaIDKey, defaultMediaID);
        blocker = BlockerActivityUtil.startBlockerActivity(context, intent);
        int result;

        if (blocker.getResultCode() == 0) {
            result = 0;
        } else if (blocker.getResultCode() == 123003) {
            result = 123003;
        } else {
            result = -1;
        }

        return result;
    }

    /**
     * The constructor is private, so only XecureSmart creates this task.
     */
    public class InitXecureCoreConfig  extends AsyncTask<Void, Void, Void> {
        private InitXecureCoreConfig() {
        }

        @Override
        public void  onPreExecute() {
            super.onPreExecute();
            xecureSmartResultInterface.startXecureSmartConfig();
        }
        @Override
        public Void doInBackground(Void... params) {
            // When a resource update is due the configuration is rebuilt from the application
            // context; otherwise the task waits two seconds.
            if (XUtil.checkResourcesUpdate(mContext.getApplicationContext())) {
                XUtil.initializeXecureCoreConfig(mContext.getApplicationContext(), false);
            } else {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Log.e(TAG,"InterruptedException in thread");
                }
            }
            // Runs on both paths, so the log level is applied whether or not the configuration was
            // rebuilt.
            XUtil.setLogLevel(EnvironmentConfig.mLogLevel);
            return null;
        }

        @Override
        public void onPostExecute(Void arg) {
            super.onPostExecute(arg);
            // Reached only after doInBackground returns, so the caller learns initialization is
            // done on the main thread.
            xecureSmartResultInterface.onFinishedInitialize();
        }
    }
}
