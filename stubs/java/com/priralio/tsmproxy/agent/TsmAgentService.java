package com.priralio.tsmproxy.agent;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.priralio.tsmproxy.ITsmClientService;
import com.priralio.tsmproxy.ITsmClientServiceListener;
import com.priralio.usimlib.TsmRequest;
import com.priralio.usimlib.TsmResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the TSM agent app's client service (com.priralio.tsmproxy, not to be had here),
 * over one simulated device: the identifiers and SIM state are the device's TelephonyManager's,
 * the secure element is a SimulatedUsim. Registered clients get the agent state, the common API
 * identifiers (for an auth key a test registered) and the TSM requests (for an app key a test
 * registered), which run one per client on a worker thread, report progress, and change and report
 * the applet registry. Any other key is refused.
 */
public class TsmAgentService extends ITsmClientService.Stub {
    public static final ComponentName COMPONENT = new ComponentName("com.priralio.tsmproxy", "com.priralio.tsmproxy.TsmClientService");

    public static final String OK = "0000";
    public static final String BAD_REQUEST = "E400";
    public static final String REFUSED_KEY = "E401";
    public static final String NO_APPLET = "E404";
    public static final String BAD_STATE = "E409";
    public static final String STOPPED = "E499";
    public static final String NO_SIM = "E503";

    /** how long each of a request's two steps takes */
    public static long stepMillis = 100;

    private final Context context;
    private final SimulatedUsim usim;
    private final Set<String> appKeys = new HashSet<>();
    private final Set<String> authKeys = new HashSet<>();
    private final Map<Integer, ITsmClientServiceListener> clients = new HashMap<>();
    private final Map<Integer, Thread> running = new HashMap<>();
    private final Map<Integer, SimulatedUsim.Applet> channels = new HashMap<>();
    private final Map<Integer, Integer> serverTypes = new HashMap<>();
    private final Map<Integer, String> serverAddresses = new HashMap<>();
    private JSONObject configDf = null;
    private int nextRegId = 1;

    public TsmAgentService(Context context, SimulatedUsim usim) {
        this.context = context.getApplicationContext();
        this.usim = usim;
    }

    /** A partner's app key (TSM requests) the agent accepts. */
    public void registerAppKey(String appKey) {
        appKeys.add(appKey);
    }

    /** A partner's auth key (common API) the agent accepts. */
    public void registerCommonApiAuthKey(String authKey) {
        authKeys.add(authKey);
    }

    public int getServerType(int regId) {
        Integer type = serverTypes.get(regId);
        return type == null ? -1 : type;
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private int simState() {
        return telephony().getSimState();
    }

    // ---- clients ----

    @Override
    public synchronized int registerClient(ITsmClientServiceListener listener) throws RemoteException {
        int regId = nextRegId++;
        clients.put(regId, listener);
        if (simState() == TelephonyManager.SIM_STATE_READY) {
            listener.onSEServiceConnected();
        }
        return regId;
    }

    @Override
    public synchronized void unregisterClient(int regId) {
        stopRequest(regId);
        clients.remove(regId);
        channels.remove(regId);
    }

    @Override
    public synchronized void setServerType(int regId, int serverType) {
        serverTypes.put(regId, serverType);
    }

    @Override
    public synchronized void setServerAddr(int regId, String addr) {
        serverAddresses.put(regId, addr);
    }

    // ---- agent state ----

    @Override
    public int requestAgentState(int regId, String phoneNumber) {
        switch (simState()) {
            case TelephonyManager.SIM_STATE_READY:
                return 2000;
            case TelephonyManager.SIM_STATE_ABSENT:
                return 2001;
            default:
                return 2002;
        }
    }

    @Override
    public int requestAgentStateWithUI(int regId, String phoneNumber) throws RemoteException {
        ITsmClientServiceListener listener = clients.get(regId);
        int state = requestAgentState(regId, phoneNumber);
        if (listener != null) {
            listener.onAgentStateProgressChanged("100", "agent state checked");
            listener.onRequestState(state);
        }
        return state;
    }

    @Override
    public int getUICCState() {
        int state = simState();
        return state == TelephonyManager.SIM_STATE_READY ? 3000 : state == TelephonyManager.SIM_STATE_ABSENT ? 3001 : 3002;
    }

    // ---- common API ----

    private interface Answer {
        void send(ITsmClientServiceListener listener, TelephonyManager telephony) throws RemoteException;
    }

    private void commonApi(int regId, String authKey, String reqType, Answer answer) throws RemoteException {
        ITsmClientServiceListener listener = clients.get(regId);
        if (listener == null) {
            return;
        }
        if (authKey == null || !authKeys.contains(authKey)) {
            listener.onError(REFUSED_KEY, "auth key not registered", reqType);
            return;
        }
        try {
            answer.send(listener, telephony());
        } catch (SecurityException e) {
            listener.onError(BAD_REQUEST, e.getMessage(), reqType);
        }
    }

    @Override
    public void requestSubscriberId(int regId, String authKey) throws RemoteException {
        commonApi(regId, authKey, "subscriberId", (l, t) -> l.onRequestSubscriberId(t.getSubscriberId()));
    }

    @Override
    public void requestSimSerialNumber(int regId, String authKey) throws RemoteException {
        commonApi(regId, authKey, "simSerialNumber", (l, t) -> l.onRequestSimSerialNumber(t.getSimSerialNumber()));
    }

    @Override
    public void requestSerial(int regId, String authKey) throws RemoteException {
        commonApi(regId, authKey, "serial", (l, t) -> l.onRequestSerial(Build.getSerial()));
    }

    @Override
    public void requestMeid(int regId, String authKey) throws RemoteException {
        commonApi(regId, authKey, "meid", (l, t) -> l.onRequestMeid(t.getMeid()));
    }

    @Override
    public void requestImei(int regId, String authKey) throws RemoteException {
        commonApi(regId, authKey, "imei", (l, t) -> l.onRequestImei(t.getImei()));
    }

    @Override
    public void requestDeviceId(int regId, String authKey) throws RemoteException {
        commonApi(regId, authKey, "deviceId", (l, t) -> l.onRequestDeviceId(t.getDeviceId()));
    }

    // ---- TSM requests ----

    @Override
    public synchronized void startRequest(final int regId, final TsmRequest request) {
        final ITsmClientServiceListener listener = clients.get(regId);
        if (listener == null) {
            return;
        }
        Thread worker = new Thread(() -> {
            TsmResponse response;
            try {
                listener.onProgressChanged("10", request.getType() + " accepted");
                Thread.sleep(stepMillis);
                listener.onProgressChanged("50", request.getType() + " in progress");
                Thread.sleep(stepMillis);
                synchronized (TsmAgentService.this) {
                    response = answer(request);
                }
            } catch (InterruptedException e) {
                response = result(STOPPED, "request stopped");
            } catch (Exception e) {
                response = result(BAD_REQUEST, String.valueOf(e.getMessage()));
            }
            synchronized (TsmAgentService.this) {
                running.remove(regId);
            }
            try {
                listener.onRequestStopped(response);
            } catch (RemoteException ignored) {
                // the client is gone
            }
        });
        running.put(regId, worker);
        worker.start();
    }

    @Override
    public synchronized void stopRequest(int regId) {
        Thread worker = running.get(regId);
        if (worker != null) {
            worker.interrupt();
        }
    }

    private static TsmResponse result(String code, String message) {
        TsmResponse response = new TsmResponse();
        try {
            response.put("result_code", code).put("result_msg", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return response;
    }

    private TsmResponse answer(TsmRequest request) throws JSONException {
        String agent = request.optString("tsm_agent");
        String[] parts = agent.split(";", -1);
        if (parts.length != 4 || !appKeys.contains(parts[3])) {
            return result(REFUSED_KEY, "app key not registered");
        }
        if (simState() != TelephonyManager.SIM_STATE_READY) {
            return result(NO_SIM, "no usable USIM");
        }
        String aid = request.optString("aid", null);
        SimulatedUsim.Applet applet = usim.applet(aid);
        TsmResponse response = result(OK, "Success");
        switch (request.getType()) {
            case "uiccId":
                return (TsmResponse) response.put("uiccid", telephony().getSimSerialNumber());
            case "usimInfo":
                return (TsmResponse) response.put("uiccid", telephony().getSimSerialNumber())
                        .put("imsi", telephony().getSubscriberId()).put("ctn", request.optString("ctn"));
            case "isMnoUser":
                return (TsmResponse) response.put("mno_user", request.optString("ctn").isEmpty() ? "N" : "Y");
            case "setConfigDf":
                configDf = request.optJSONObject("ota_body");
                return (TsmResponse) response.put("config_df", configDf == null ? JSONObject.NULL : configDf);
            case "issuedList":
                return (TsmResponse) response.put("applet_list", list(null, true));
            case "transportCardList":
                return (TsmResponse) response.put("card_list", list(SimulatedUsim.PURSE, true))
                        .put("postpay_list", list(SimulatedUsim.POST_PAY_CARD, true));
            case "creditCardList":
                return (TsmResponse) response.put("card_list", list(SimulatedUsim.CREDIT, true));
            case "spInfomation":
            case "serviceList":
            case "banner":
                return (TsmResponse) response.put("partner_code", request.optString("partner_code"))
                        .put("service_list", list(null, false));
            case "serviceAppInstallInfo":
            case "serviceImage":
                applet = usim.applet(request.optString("service_aid"));
                if (applet == null) {
                    return result(NO_APPLET, "unknown applet");
                }
                return (TsmResponse) response.put("service_aid", applet.aid).put("name", applet.name)
                        .put("installed", applet.onCard() ? "Y" : "N").put("image_size", request.optString("image_size"));
            default:
                break;
        }
        if (applet == null) {
            return result(NO_APPLET, "unknown applet " + aid);
        }
        switch (request.getType()) {
            case "appletStatus":
                return (TsmResponse) response.put("status", applet.state);
            case "appletVersion":
                return (TsmResponse) response.put("applet_ver", applet.version);
            case "appletInfo":
                return (TsmResponse) response.put("applet", describe(applet));
            case "issueApplet":
                return change(applet, SimulatedUsim.AVAILABLE, SimulatedUsim.INSTALLED, response);
            case "enableApplet":
                return change(applet, SimulatedUsim.INSTALLED, SimulatedUsim.ENABLED, response);
            case "lockApplet":
                return change(applet, SimulatedUsim.ENABLED, SimulatedUsim.LOCKED, response);
            case "unlockApplet":
                return change(applet, SimulatedUsim.LOCKED, SimulatedUsim.ENABLED, response);
            case "blockApplet":
                return applet.onCard() ? change(applet, applet.state, SimulatedUsim.BLOCKED, response) : result(BAD_STATE, "not on the card");
            case "deleteApplet":
                return applet.onCard() ? change(applet, applet.state, SimulatedUsim.AVAILABLE, response) : result(BAD_STATE, "not on the card");
            case "lockTransportCard":
                return applet.aid.equals(usim.mainTransportCard) ? change(applet, SimulatedUsim.ENABLED, SimulatedUsim.LOCKED, response)
                        : result(BAD_STATE, "not the main transport card");
            case "registerPerso":
                if (!applet.onCard()) {
                    return result(BAD_STATE, "not on the card");
                }
                applet.perso = true;
                return (TsmResponse) response.put("applet", describe(applet));
            case "setTransportMaincard":
            case "setCreditMaincard":
            case "setPpse":
                if (!SimulatedUsim.ENABLED.equals(applet.state)) {
                    return result(BAD_STATE, "applet not enabled");
                }
                if (request.getType().equals("setTransportMaincard")) {
                    usim.mainTransportCard = applet.aid;
                } else if (request.getType().equals("setCreditMaincard")) {
                    usim.mainCreditCard = applet.aid;
                } else {
                    usim.ppse = applet.aid;
                }
                return (TsmResponse) response.put("applet", describe(applet));
            default:
                return result(BAD_REQUEST, "unknown request " + request.getType());
        }
    }

    private TsmResponse change(SimulatedUsim.Applet applet, String from, String to, TsmResponse response) throws JSONException {
        if (!from.equals(applet.state)) {
            return result(BAD_STATE, "applet is " + applet.state);
        }
        applet.state = to;
        return (TsmResponse) response.put("applet", describe(applet));
    }

    private JSONArray list(String kind, boolean onCardOnly) throws JSONException {
        JSONArray list = new JSONArray();
        for (SimulatedUsim.Applet applet : usim.applets()) {
            if ((kind == null || kind.equals(applet.kind)) && (!onCardOnly || applet.onCard()) && !SimulatedUsim.SYSTEM.equals(applet.kind)) {
                list.put(describe(applet));
            }
        }
        return list;
    }

    private JSONObject describe(SimulatedUsim.Applet applet) throws JSONException {
        return new JSONObject().put("aid", applet.aid).put("kind", applet.kind).put("name", applet.name)
                .put("applet_ver", applet.version).put("status", applet.state).put("perso", applet.perso ? "Y" : "N")
                .put("main", applet.aid.equals(usim.mainTransportCard) || applet.aid.equals(usim.mainCreditCard) ? "Y" : "N");
    }

    // ---- logical channel ----

    @Override
    public synchronized boolean openChannel(int regId, byte[] aid, int p2) {
        SimulatedUsim.Applet applet = simState() == TelephonyManager.SIM_STATE_READY ? usim.select(aid) : null;
        if (applet == null) {
            channels.remove(regId);
            return false;
        }
        channels.put(regId, applet);
        return true;
    }

    @Override
    public synchronized byte[] getSelectResponse(int regId) {
        SimulatedUsim.Applet applet = channels.get(regId);
        return applet == null ? null : usim.selectResponse(applet);
    }

    @Override
    public synchronized byte[] transmitApdu(int regId, byte[] apdu) {
        SimulatedUsim.Applet applet = channels.get(regId);
        return applet == null ? new byte[]{0x69, (byte) 0x85} : usim.transmit(applet, apdu);
    }

    @Override
    public synchronized void closeChannel(int regId) {
        channels.remove(regId);
    }
}
