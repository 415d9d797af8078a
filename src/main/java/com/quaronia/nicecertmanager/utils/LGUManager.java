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
    public boolean agentConnected;

    /**
     * The version check is asynchronous. lguInitialize runs only when it answers 1001, so mClient
     * stays null until then.
     */
    public LGUManager(Context context, String key) {
        mContext = context;
        lguKey = key;

        TsmUtil.setVersionCheckServerType(0);
        TsmUtil.requestVersionCheck(mContext, versionCheckListener);
    }

    public void lguInitialize() {
        mClient = new TsmClient(mContext);
        mClient.setServerType(0);

        // The connect listener is set before connectToService so onServiceConnected finds it
        // registered. The common API listener and key set below are used by the requests issued
        // from that callback.
        mClient.setConnectListener(mConnectListener);
        mClient.connectToService();

        mClient.setStateListener(mStateListener);

        mClient.setCommonApiListener(commonApiListener);
        mClient.setCommonApiAuthKey(lguKey);
    }

    private TsmClientConnectListener mConnectListener = new TsmClientConnectListener() {
        @Override
        public void onServiceConnected() {
            // agentConnected is set for any agent state, not only for a usable one.
            agentConnected = true;
            int ret = mClient.requestAgentState();
            switch (ret) {
                // IMEI, ICCID and IMSI are requested asynchronously into commonApiListener. The
                // getters return "" until those callbacks arrive. A failed request is swallowed
                // and "00" stays.
                case 2000:
                    setResultCodeLGU("00");
                    try {
                        mClient.requestImei();
                        mClient.requestSimSerialNumber();
                        mClient.requestSubscriberId();
                    } catch (Exception e) {
                    }
                    break;
                case 2001:
                    setResultCodeLGU("01");
                    break;
                // 2002 leaves the result code unchanged.
                case 2002:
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

    private AgentStateListener mStateListener = new AgentStateListener() {
        @Override
        public void onRequestState(final int errorCode) {
            // Every agent state code, including 2000, maps to "01".
            switch (errorCode) {
                case 2000:
                case 2003:
                    setResultCodeLGU("01");
                    break;
                case 2001:
                    setResultCodeLGU("01");
                    break;
                case 2004:
                    setResultCodeLGU("01");
                    break;
                case 2005:
                    setResultCodeLGU("01");
                    break;
                case 2007:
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
                // Only 1001 proceeds to initialization, while 1002 to 1004 report "15". A reply
                // without an integer resultCode falls into the catch and reports "01".
                switch (err) {
                    case 1000:
                        setResultCodeLGU("01");
                        break;
                    case 1001:
                        lguInitialize();
                        break;
                    case 1002:
                    case 1003:
                        setResultCodeLGU("15");
                        break;
                    case 1004:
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

        @Override
        public void onRequestSimSerialNumber(String result) {
            // A 19-character ICCID is kept and a 20-character one loses its last character. Any
            // other length stores "01" as both the ICCID and the result code.
            if (result.length() == 19) {
                mIccid = result;
            } else if (result.length() == 20) {
                String ICCID = result.substring(0, result.length() - 1);
                mIccid = ICCID;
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
     * Returns the cached value, which stays "" until onRequestSimSerialNumber has run.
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


    public String getResultCodeLGU() {
        return resultCode;
    }
}
