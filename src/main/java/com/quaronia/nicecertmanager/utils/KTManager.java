/*
 * Wraps a UsimLib session that reads the SIM's ICCID and the device IMEI, and records outcomes as
 * two-character result codes in resultCode. The constructor reads the phone number and calls
 * UFIN_Initialize. The library then calls ufinConnection, whose onServiceConnected gets the
 * version and handle, probes a logical channel, and then either sets a code or asks for carrier
 * privilege, whose reply comes back through handler. getIccid and getImei pass the handle stored
 * in bHandle, so onServiceConnected must have run before them. Callers poll getResultCodeKT and
 * call finishKT to release the library.
 */
package com.quaronia.nicecertmanager.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.kt.ollehusimmanager.otaclient.UFinConnection;
import com.kt.ollehusimmanager.otaclient.UsimLib;

public class KTManager {
    private Context mContext;
    /**
     * Starts empty and is overwritten by each setResultCodeKT call, so the last callback or getter
     * to set it wins.
     */
    private String resultCode = "";
    private String ufinKey = "";
    private UsimLib usimLib = new UsimLib();
    /**
     * Filled by UFIN_GetHandle in onServiceConnected and passed to each later library call;
     * nHandleLen receives the handle's length.
     */
    private byte[] bHandle = new byte[57];
    private int[] nHandleLen = new int[1];
    private String mPhoneNum = "";

    private static final String PACKAGE_NAME = "com.kt.ollehusimmanager";

    public KTManager(Context context, final String key) {
        mContext = context;

        try {
            // Drops the first three characters of the line number and prefixes "0", so
            // "+821012345678" becomes "01012345678". If the permission is denied or no number is
            // known, mPhoneNum stays "", and the 7010 branches then report "01" instead of
            // requesting privilege by number.
            String line1Number = getTelephonyManager().getLine1Number();
            if (line1Number != null && line1Number.length() > 3) {
                mPhoneNum = "0" + line1Number.substring(3);
            }
        } catch (SecurityException e) {
        }
        ufinKey = key;
        // ufinConnection and handler are field initializers, so they are already assigned when the
        // constructor body passes them on here.
        usimLib.UFIN_Initialize(context, key, true, ufinConnection);
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private UFinConnection ufinConnection = new UFinConnection() {
        @Override
        public void onServiceConnected() {
            StringBuilder build = new StringBuilder();
            long nResult = usimLib.UFIN_GetVersion(build);
            mRetVal = usimLib.UFIN_GetHandle(bHandle, nHandleLen);
            // channelOpen runs before the version branches. A "01" it sets survives only on the
            // branches that request privilege without setting a code: 0 without privileges, 7700,
            // and 7010 with a known number.
            channelOpen();

            if (nResult == 7004) {
                setResultCodeKT("15");
            } else if (nResult == 7000) {
                setResultCodeKT("15");
            } else if (nResult == 0) {
                if (!usimLib.UFIN_hasCarrierPrivileges(bHandle)) {
                    usimLib.UFIN_RequestCarrierPrivilege(bHandle, handler);
                } else {
                    setResultCodeKT("00");
                }
            } else if (nResult == 7700) {
                usimLib.UFIN_RequestCarrierPrivilege(bHandle, handler);
            } else if (nResult == 7010) {
                if (!mPhoneNum.equals("")) {
                    usimLib.UFIN_RequestCarrierPrivilege(mPhoneNum, handler);
                } else {
                    setResultCodeKT("01");
                }
            } else {
                setResultCodeKT("01");
            }
        }

        @Override
        public void onServiceConnectFail(String resultCode) {
            if ("7000".equals(resultCode)) {
                setResultCodeKT("15");
            } else if ("7004".equals(resultCode)) {
                setResultCodeKT("15");
            } else {
                setResultCodeKT("01");
            }
        }
    };

    /**
     * Built with the no-argument Handler constructor, so KTManager must be constructed on a thread
     * with a Looper, and replies are handled on that thread. Only what 200 sets a code ("18");
     * other messages leave the code unchanged.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 200:
                    setResultCodeKT("18");
                    break;
            }
        }
    };

    /**
     * Looks the agent package up and, when the lookup throws NameNotFoundException, opens its
     * store page with a VIEW intent.
     */
    private void install(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            manager.getApplicationInfo(PACKAGE_NAME.toLowerCase(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            context.startActivity(new Intent("android.intent.action.VIEW",
                    Uri.parse("market://details?id=" + PACKAGE_NAME)));
        }
    }

    public void finishKT() {
        usimLib.UFIN_Finalize();
    }

    /**
     * Reads the ICCID bytes into a 64-byte buffer and keeps 19 characters. When tlvLen is 20 the
     * result is substring(0, 19), dropping the last character, and when it is 19 all 19 are kept.
     * Any other length, or a nonzero result, both returns "01" and records it as the result code.
     */
    public String getIccid() {
        byte[] tlvData = new byte[64];
        int[] tlvLen = new int[1];
        long nResult = usimLib.UFIN_GetICCID(bHandle, tlvData, tlvLen);
        String strReturn = "";

        if (nResult == 0) {
            strReturn = new String(tlvData);
            if (tlvLen[0] == 20) {
                strReturn = strReturn.substring(0, tlvLen[0] - 1);
            } else if (tlvLen[0] == 19) {
                strReturn = strReturn.substring(0, tlvLen[0]);
            } else {
                setResultCodeKT("01");
                strReturn = "01";
            }
        } else {
            setResultCodeKT("01");
            strReturn = "01";
        }
        return strReturn;
    }

    /**
     * Returns the IMEI only when the result is 0. Otherwise it returns a code, so callers must
     * tell an IMEI apart from "15", "20" or "01" by its value. 7700 and 7010 start a privilege
     * request and return "20". The final else returns "01" without recording it.
     */
    public String getImei() {
        String code = null;
        StringBuilder build = new StringBuilder();
        long nResult = usimLib.UFIN_getImei(bHandle, build);
        if (nResult == 0) {
            return build.toString();
        } else if (nResult == 7004) {
            setResultCodeKT("15");
            code = "15";
        } else if (nResult == 7700) {
            usimLib.UFIN_RequestCarrierPrivilege(bHandle, handler);
            code = "20";
        } else if (nResult == 7010) {
            if (!mPhoneNum.equals("")) {
                usimLib.UFIN_RequestCarrierPrivilege(mPhoneNum, handler);
            } else {
                setResultCodeKT("01");
            }
            code = "20";
        } else {
            code = "01";
        }
        return code;
    }

    private long mRetVal;

    /**
     * Checks that a logical channel can be opened on the handle and closes it again at once. An
     * open result of 0 closes the channel. A result of 4 closes it and retries by sending MANAGE
     * CHANNEL directly. A transmit failure or any other open result sets "01".
     */
    private void channelOpen() {
        long retVal;
        byte[] channelNumber = new byte[1];
        int[] channelNumberLen = new int[1];

        retVal = usimLib.UFIN_Open(bHandle, channelNumber, channelNumberLen);
        if (retVal == 0) {
            retVal =usimLib.UFIN_Close(bHandle, channelNumber[0]);
        } else if (retVal == 4) {
            retVal = usimLib.UFIN_Close(bHandle, channelNumber[0]);

            // MANAGE CHANNEL (open) command APDU: 00 70 00 00 01
            byte[] cmdAPDU = new byte[512];
            byte[] rspAPDU = new byte[512];
            int[] rspAPDULen = new int[1];
            cmdAPDU[0] = 0x00;
            cmdAPDU[1] = (byte) 0x70;
            cmdAPDU[2] = 0x00;
            cmdAPDU[3] = 0x00;
            cmdAPDU[4] = 0x01;

            retVal = usimLib.UFIN_Transmit(bHandle, cmdAPDU, 5, rspAPDU, rspAPDULen);
            if (retVal == 0) {
                // The status word is the last two response bytes, and 90 00 means success under
                // ISO 7816-4. The first response byte then holds the new channel number, which is
                // closed straight away.
                if (rspAPDU[rspAPDULen[0] - 2] == (byte) 0x90 && rspAPDU[rspAPDULen[0] - 1] == (byte) 0x00) {
                    channelNumber[0] = rspAPDU[0];
                    retVal = usimLib.UFIN_Close(bHandle, channelNumber[0]);
                } else {
                    String strLog = new String();
                    for (int i = 0; i < rspAPDULen[0]; i++) {
                        strLog += " " + rspAPDU[i];
                    }
                }
            } else {
                setResultCodeKT("01");
            }
        } else {
            setResultCodeKT("01");
        }
    }

    private void setResultCodeKT(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultCodeKT() {
        return resultCode;
    }
}
