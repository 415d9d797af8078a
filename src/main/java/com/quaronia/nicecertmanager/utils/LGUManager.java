/*
 * Drives a TsmClient through a chain of asynchronous callbacks and records outcomes as
 * two-character codes in resultCode. The constructor starts a production version check, and
 * versionCheckListener creates and connects the client. mConnectListener then checks the agent
 * state and, when it is usable, requests the IMEI, ICCID and IMSI. commonApiListener stores each
 * answer as it arrives. getIccid, getImei and getImsi return whatever has been stored so far, so a
 * caller reading before the answers arrive gets "". finishLGU disconnects the client.
 */
package com.quaronia.nicecertmanager.utils;

import android.content.Context;

import com.priralio.usimlib.AgentStateListener;
import com.priralio.usimlib.CommonApiRequestListener;
import com.priralio.usimlib.TsmClient;
import com.priralio.usimlib.TsmClientConnectListener;
import com.priralio.usimlib.TsmUtil;

import org.json.JSONObject;

public class LGUManager {
    private Context mContext;
    private TsmClient mClient;

    private String resultCode = "";
    private String lguKey = "";

    private String mIccid = "";
    private String mImei = "";
    private String mImsi = "";
    /**
     * Public and false until the connect listener sets it: true on connect, false on connect
     * failure.
     */
    public boolean agentConnected;

    /**
     * The version check is asynchronous. lguInitialize runs only when it answers
     * VERSION_CODE_LATEST, so mClient stays null until then.
     */
    public LGUManager(Context context, String key) {
        mContext = context;
        lguKey = key;

        TsmUtil.setVersionCheckServerType(TsmUtil.SERVER_PRODUCTION);
        TsmUtil.requestVersionCheck(mContext, versionCheckListener);
    }

    /**
     * Runs from onVersionCheck and is the only place mClient is assigned. The connect listener is
     * registered before connectToService; the state listener, the common API listener and the auth
     * key are set after it.
     */
    public void lguInitialize() {
        mClient = new TsmClient(mContext);
        mClient.setServerType(TsmUtil.SERVER_PRODUCTION);

        mClient.setConnectListener(mConnectListener);
        mClient.connectToService();

        mClient.setStateListener(mStateListener);

        mClient.setCommonApiListener(commonApiListener);
        mClient.setCommonApiAuthKey(lguKey);
    }

    private TsmClientConnectListener mConnectListener = new TsmClientConnectListener() {
        @Override
        public void onServiceConnected() {
            agentConnected = true;
            // requestAgentState returns the state directly. On USABLE the three requests are
            // answered later through commonApiListener. An exception from any of them is
            // swallowed, so the "00" already set stands.
            int ret = mClient.requestAgentState();
            switch (ret) {
                case TsmClient.STATE_CODE_USABLE:
                    setResultCodeLGU("00");
                    try {
                        mClient.requestImei();
                        mClient.requestSimSerialNumber();
                        mClient.requestSubscriberId();
                    } catch (Exception e) {
                    }
                    break;
                case TsmClient.STATE_CODE_UNUSABLE:
                    setResultCodeLGU("01");
                    break;
                // Waiting leaves the result code unchanged.
                case TsmClient.STATE_CODE_WAITING:
                    break;
                default:
                    setResultCodeLGU("01");
                    break;
            }
        }

        @Override
        public void onServiceConnectFail() {
            setResultCodeLGU("01");
            agentConnected = false;
        }
    };

    /**
     * Registered in lguInitialize, so any state report arriving after a usable connect replaces
     * "00" with "01". onProgressChanged ignores progress reports.
     */
    private AgentStateListener mStateListener = new AgentStateListener() {
        @Override
        public void onRequestState(final int errorCode) {
            // Every agent state code, including STATE_CODE_USABLE, maps to "01".
            switch (errorCode) {
                case TsmClient.STATE_CODE_USABLE:
                case TsmClient.STATE_CODE_REQUIRE_REBOOT:
                    setResultCodeLGU("01");
                    break;
                case TsmClient.STATE_CODE_UNUSABLE:
                    setResultCodeLGU("01");
                    break;
                case TsmClient.STATE_CODE_UNUSABLE_FROM_SERVER:
                    setResultCodeLGU("01");
                    break;
                case TsmClient.STATE_CODE_USIM_RESET:
                    setResultCodeLGU("01");
                    break;
                case TsmClient.STATE_CODE_USIM_REMOUNT:
                    setResultCodeLGU("01");
                    break;
                default:
                    setResultCodeLGU("01");
                    break;
            }
        }

        @Override
        public void onProgressChanged(JSONObject object) {
        }
    };

    public TsmUtil.VersionCheckListener versionCheckListener = new TsmUtil.VersionCheckListener() {
        @Override
        public void onVersionCheck(JSONObject jsonObject) {
            try {
                int err = jsonObject.getInt("resultCode");
                // Only the latest version proceeds to initialization, while a required or selectable
                // update or no installed agent reports "15". A reply without an integer resultCode
                // falls into the catch and reports "01".
                switch (err) {
                    case TsmUtil.VERSION_CODE_ERROR:
                        setResultCodeLGU("01");
                        break;
                    case TsmUtil.VERSION_CODE_LATEST:
                        lguInitialize();
                        break;
                    case TsmUtil.VERSION_CODE_REQUIRE:
                    case TsmUtil.VERSION_CODE_SELECTION:
                        setResultCodeLGU("15");
                        break;
                    case TsmUtil.VERSION_CODE_NOT_INSTALLED:
                        setResultCodeLGU("15");
                        break;
                    default:
                        setResultCodeLGU("01");
                        break;
                }
            } catch (Exception ignore) {
                setResultCodeLGU("01");
            }
        }
    };

    public CommonApiRequestListener commonApiListener = new CommonApiRequestListener() {
        @Override
        public void onRequestImei(String result) {
            mImei = result;
        }

        @Override
        public void onRequestSerial(String result) {
        }

        // Keeps 19 characters: a 20-character serial loses its last character, and a 19-character
        // one is kept whole. Any other length stores "01" in mIccid, which getIccid then returns
        // as if it were the ICCID.
        @Override
        public void onRequestSimSerialNumber(String result) {
            if (result.length() == 19) {
                mIccid = result;
            } else if (result.length() == 20) {
                mIccid = result.substring(0, result.length() - 1);
            } else {
                setResultCodeLGU("01");
                mIccid = "01";
            }
        }

        @Override
        public void onRequestSubscriberId(String result) {
            mImsi = result;
        }

        @Override
        public void onRequestDeviceId(String result) {
        }

        @Override
        public void onRequestMeid(String result) {
        }

        // Any common API error sets "01", even one that follows a connect that set "00".
        @Override
        public void onError(JSONObject jsonObject) {
            setResultCodeLGU("01");
        }
    };

    private void setResultCodeLGU(String resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Does nothing before lguInitialize has run, since mClient is created there.
     */
    public void finishLGU() {
        if (mClient != null) {
            mClient.disconnectFromService();
        }
    }

    /**
     * Returns what onRequestSimSerialNumber stored: "" before it answers, otherwise 19 characters
     * or "01".
     */
    public String getIccid() {
        try {
            return mIccid;
        } catch (Exception e) {
            if (!getResultCodeLGU().equals("15")) {
                setResultCodeLGU("01");
            }
            return "01";
        }
    }

    /**
     * "" until onRequestImei has answered.
     */
    public String getImei() {
        try {
            return mImei;
        } catch (Exception e) {
            if (!getResultCodeLGU().equals("15")) {
                setResultCodeLGU("01");
            }
            return "";
        }
    }

    /**
     * "" until onRequestSubscriberId has answered.
     */
    public String getImsi() {
        try {
            return mImsi;
        } catch (Exception e) {
            if (!getResultCodeLGU().equals("15")) {
                setResultCodeLGU("01");
            }
            return "";
        }
    }


    /**
     * Reads "" until one of the listeners or the version check sets a code, and since each setter
     * overwrites it, this is the most recent outcome.
     */
    public String getResultCodeLGU() {
        return resultCode;
    }
}
