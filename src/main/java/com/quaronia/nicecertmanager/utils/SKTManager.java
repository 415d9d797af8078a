/*
 * Connects the UCPAuth and UCPTelephony components once an agent check passes, and records
 * outcomes as two-character codes in resultCode. The constructor selects the real server and runs
 * checkSEIOagent. That method initializes both components only when the agent is installed with
 * version code 14 or higher, and otherwise sets "15". Both components share one connection: its
 * onServiceConnected either sets "00" or asks for API availability, which is answered in
 * onResultAPI. getIccid, getImei and getImsi read from teleComponent, so sktInitialize must have
 * run before them.
 */
package com.quaronia.nicecertmanager.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.skt.usp.UCPManagerConnection;
import com.skt.usp.telco.UCPUtility;
import com.skt.usp.tools.UCPLibraryFeatures;
import com.skt.usp.tools.common.APIResultCode;
import com.skt.usp.tools.common.APITypeCode;
import com.skt.usp.tools.common.UCPException;
import com.skt.usp.tools.dao.UCPAuthInfo;
import com.skt.usp.tools.dao.UCPResultData;
import com.skt.usp.ucp.api.UCPTelephony;
import com.skt.usp.ucp.auth.UCPAuth;

public class SKTManager {
    private Context mContext;
    private UCPAuth m_objComponent = null;
    private UCPTelephony teleComponent = null;
    private String stid = "";
    private String resultCode = "";

    public SKTManager(Context context, final String id) {
        mContext = context;
        stid = id;
        UCPLibraryFeatures.setREAL_SERVER(true);
        checkSEIOagent();
    }

    private void checkSEIOagent() {
        boolean bInstalledSEIO = UCPUtility.isInstalledSeioAgent(mContext);
        int nVersionCode = UCPUtility.getApplicationVersionCode(mContext, "com.skp.seio");
        // Both conditions must hold; an agent that is missing or has a version code below 14 skips
        // initialization and leaves both components null.
        if (bInstalledSEIO && nVersionCode >= 14) {
            sktInitialize();
        } else {
            setResultCodeSK("15");
        }
    }

    /**
     * Returns the context's own package name in every case. The result of getPackageInfo is
     * discarded, and a NameNotFoundException is swallowed.
     */
    private String getPakage() {
        String strPackageName = mContext.getPackageName();
        try {
            mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return strPackageName;
    }

    private void sktInitialize() {
        m_objComponent = UCPAuth.getInstance(mContext);
        // Both components get the same stid, the package name with ".niceusim" appended, and the
        // same connection, whose callbacks therefore serve both.
        m_objComponent.initialize(stid, getPakage() + ".niceusim", connection);
        teleComponent = UCPTelephony.getInstance(mContext);
        teleComponent.initialize(stid, getPakage() + ".niceusim", connection);
    }

    private UCPManagerConnection connection = new UCPManagerConnection() {
        @Override
        public void onServiceConnected(String name) {
            try {
                // When hasUcpYn is true, "00" is set at once. Otherwise ucpApiAvailableYn is
                // requested, and its answer arrives in onResultAPI.
                if (m_objComponent.hasUcpYn()) {
                    setResultCodeSK("00");
                } else {
                    ucpApiYn();
                }
            } catch (UCPException e) {
                setResultCodeSK("01");
            }
        }

        @Override
        public void onServiceDisconnected(String name, int code) {
            // Code -84 is recorded as "11", and every other disconnect code as "01".
            if (code == -84) {
                setResultCodeSK("11");
            } else {
                setResultCodeSK("01");
            }
        }

        @Override
        public void onResultAPI(UCPResultData ucpResultData) {
            // Only availability responses are handled here. SUCCESS reports "00", as hasUcpYn does.
            if (APITypeCode.UCP_AUTH_UCP_API_AVAILABLE_YN.equals(ucpResultData.getType())) {
                if (APIResultCode.SUCCESS.equals(ucpResultData.getResultCode())) {
                    UCPAuthInfo authInfo = (UCPAuthInfo) ucpResultData.getData();
                    authInfo.isAuthResult();
                    authInfo.getTid();
                    authInfo.getAuthResult_msg();
                    setResultCodeSK("00");
                } else if (APIResultCode.SUCCESS_NEED_REBOOT.equals(ucpResultData.getResultCode())) {
                    // An EF refresh is requested, yet the code still becomes "01".
                    teleComponent.reqEFRefresh();
                    setResultCodeSK("01");
                } else {
                    setResultCodeSK("01");
                }
            }
        }
    };

    private void ucpApiYn() {
        m_objComponent.ucpApiAvailableYn();

    }

    /**
     * The null checks let this run even when checkSEIOagent never initialized the components.
     */
    public void finishSKT() {
        if (null != m_objComponent) {
            m_objComponent.finalize();
        }
        if (null != teleComponent)
            teleComponent.finalize();
    }

    /**
     * Calls ucpGetSimSerialNumber afresh for each check and for the return. A 20-character serial
     * becomes substring(0, 19), so length 20 yields 19 characters. Other lengths, or a
     * UCPException, set and return "01".
     */
    public String getIccid() {
        try {
            if (teleComponent.ucpGetSimSerialNumber().length() == 19) {
                return teleComponent.ucpGetSimSerialNumber();
            } else if (teleComponent.ucpGetSimSerialNumber().length() == 20) {
                return teleComponent.ucpGetSimSerialNumber().substring(0, teleComponent.ucpGetSimSerialNumber().length() - 1);
            } else {
                setResultCodeSK("01");
                return "01";
            }
        } catch (UCPException e) {
            setResultCodeSK("01");
            return "01";
        }

    }

    /**
     * On a UCPException this returns "" rather than a code, unlike getIccid, and sets "01".
     */
    public String getImei() {
        try {
            return teleComponent.ucpGetImei();
        } catch (UCPException e) {
            setResultCodeSK("01");
            return "";
        }
    }

    public String getImsi(){
        try {
            return teleComponent.ucpGetSubscriberId();
        } catch (UCPException e) {
            setResultCodeSK("01");
            return "";
        }
    }

    private void setResultCodeSK(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultCodeSK() {
        return resultCode;
    }
}
