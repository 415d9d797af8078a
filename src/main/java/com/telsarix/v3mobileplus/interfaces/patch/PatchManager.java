/*
 * Checks in the background whether a newer build of the V3_M_P_PACKAGE package is available than
 * the one installed. checkPatch or checkPatchWithTimeout stores the caller's listener list and
 * starts a ThreadDownLoadVerFile. That thread downloads an INI file from BLDINFO_URL, takes the
 * last number of Build/BuildNumber, compares it with the installed versionCode and reports through
 * notify. Both listener lists are kept between calls, so a list set by an earlier call of the
 * other kind is notified as well. setTimeout affects a check only if it runs before the thread
 * reaches getNewVersion.
 */
package com.telsarix.v3mobileplus.interfaces.patch;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.telsarix.v3mobileplus.interfaces.V3MobilePlusResultListener;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusResultWithTimeoutListener;
import com.telsarix.v3mobileplus.interfaces.http.HttpConnectionMgr;
import com.telsarix.v3mobileplus.interfaces.parser.IniParser;

import java.io.InputStream;
import java.util.ArrayList;

public class PatchManager {

    private static final String BLDINFO_URL = "http://patch.example/mobile/BldInfo.ini";
    private static final int TIMEOUT_MAX = 1000 * 20;
    private static final String V3_M_P_PACKAGE = "com.telsarix.v3mobileplus";
    private static final String SECTION_NAME = "Build";
    private static final String KEY_NAME = "BuildNumber";
    private static final String DELIM = "\\.";

    /**
     * Connection timeout in milliseconds passed to HttpConnectionMgr; it starts at TIMEOUT_MAX,
     * which is 20 000 ms.
     */
    private int mTimeOut = TIMEOUT_MAX;

    private ThreadDownLoadVerFile mThreadDnFile = null;


    private ArrayList<V3MobilePlusResultListener> mListener = null; //해당 리스너는 PatchManager에서 따로 Release 되지 않음.
    private ArrayList<V3MobilePlusResultWithTimeoutListener> mTimeoutListener = null; //해당 리스너는 PatchManager에서 따로 Release 되지 않음.

    /**
     * Each call starts a new thread without stopping the previous one, and mThreadDnFile then
     * refers only to the newest thread, which is the only one stopPatch can interrupt.
     */
    public void checkPatch(Context context, ArrayList<V3MobilePlusResultListener> listeners){
        mListener = listeners;

        mThreadDnFile = new ThreadDownLoadVerFile(context);
        mThreadDnFile.start();
    }

    public void checkPatchWithTimeout(Context context, ArrayList<V3MobilePlusResultWithTimeoutListener> listeners){
        mTimeoutListener = listeners;

        mThreadDnFile = new ThreadDownLoadVerFile(context);
        mThreadDnFile.start();
    }

    /**
     * Every listener in both lists gets the same flag on the calling thread: normally the download
     * thread, or the caller's thread when stopPatch is used.
     */
    private void notify(boolean bIsExistUpdate){
        if(mListener != null && mListener.size() > 0){
            for(V3MobilePlusResultListener item : mListener){
                item.OnPatchState(bIsExistUpdate);
            }
        }

        if(mTimeoutListener != null && mTimeoutListener.size() > 0){
            for(V3MobilePlusResultWithTimeoutListener item : mTimeoutListener){
                item.OnPatchState(bIsExistUpdate);
            }
        }
    }

    public void setTimeout(int iTimeoutMs){
        mTimeOut = iTimeoutMs;
    }

    /**
     * Sends false at once so listeners are not left waiting, and the interrupt flag stops run from
     * sending a second result if run has not yet passed its check.
     */
    public void stopPatch(){
        if(mThreadDnFile != null && mThreadDnFile.isAlive()){
            mThreadDnFile.interrupt();
            notify(false);
        }
    }

    public class ThreadDownLoadVerFile extends Thread {
        private Context mContext = null;

        public ThreadDownLoadVerFile(Context context){
            mContext = context;
        }

        /**
         * Returns 0 when the package is not installed or the lookup throws, so any positive server
         * build then counts as an update.
         */
        private int getCurrentVersion(){
            int iCurrentVer = 0;
            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(V3_M_P_PACKAGE, PackageManager.GET_META_DATA);
                iCurrentVer = packageInfo.versionCode;
            } catch (Exception e) {
            }

            return iCurrentVer;
        }

        /**
         * Any failure returns 0: a negative connection result, no stream, a missing key, fewer
         * than four dot-separated fields or non-numeric text. That 0 cannot exceed an installed
         * versionCode of 0 or more, so a failed download reports no update.
         */
        private int getNewVersion(){
            int iVersion = 0;

            try{
                InputStream inputStream;
                HttpConnectionMgr httpConnectionMgr = new HttpConnectionMgr();
                int iTimeout = mTimeOut;
                int iResultCode = httpConnectionMgr.setUrlAndConnection(BLDINFO_URL, iTimeout);

                if(iResultCode < 0)
                    return iVersion;

                inputStream = httpConnectionMgr.getInputStreamFromInternet();

                if(inputStream == null)
                    return iVersion;

                IniParser iniParser = new IniParser();

                try {
                    iniParser.load(inputStream);

                    String uFullVersion = iniParser.getProperty(SECTION_NAME, KEY_NAME);

                    String[] vers = null;
                    if (uFullVersion != null && uFullVersion.length() > 0) {
                        vers = uFullVersion.split(DELIM);
                    }

                    iVersion = Integer.valueOf(vers[3]);
                } catch (Exception e) {
                } finally {
                    inputStream.close();
                }
            } catch (Exception e) {
            }

            return iVersion;
        }


        @Override
        public void run() {
            try{
                int iNewVersion = getNewVersion(); //서버 인이셜 통해 최신 버전 얻어옴.
                int iOldVersion = getCurrentVersion(); //현재 버전 얻어옴.

                boolean isUpdate = iNewVersion > iOldVersion; //마지막 버전이 Update 여부
                // After an interrupt from stopPatch, which has already sent false, this second
                // notification is skipped.
                if(!Thread.currentThread().isInterrupted()) {
                    PatchManager.this.notify(isUpdate);
                }
            }catch (Exception e){
            }
        }
    }
}
