package com.priralio.usimlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.DeadObjectException;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.priralio.tsmproxy.ITsmClientService;
import com.priralio.tsmproxy.agent.SimulatedUsim;
import com.priralio.tsmproxy.agent.TsmAgentService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TsmClientTest {
    private static final String TMONEY = "D4100000030001";
    private Application app;
    private ShadowTelephonyManager telephony;
    private SimulatedUsim usim;
    private TsmAgentService agent;
    private final List<String> events = new ArrayList<>();
    private final List<TsmResponse> responses = new ArrayList<>();

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setImei("356938035643809");
        telephony.setSubscriberId("450061234567890");
        telephony.setSimSerialNumber("8982061234567890123");
        telephony.setLine1Number("+821012345678");
        usim = new SimulatedUsim();
        agent = new TsmAgentService(app, usim);
        TsmAgentService.stepMillis = 100;
        shadowOf(app).setComponentNameAndServiceForBindService(TsmAgentService.COMPONENT, agent);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean done = condition.getAsBoolean();
        for (int i = 0; i < 500 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            done = condition.getAsBoolean();
        }
        assertTrue("timed out", done);
    }

    private TsmClient connected() throws InterruptedException {
        TsmClient client = new TsmClient(app);
        client.setConnectListener(new TsmClientConnectListener() {
            @Override public void onServiceConnected() { events.add("connected"); }
            @Override public void onServiceConnectFail() { events.add("fail"); }
        });
        client.setRequestListener(new TsmClientRequestListener() {
            @Override public void onProgressChanged(JSONObject progress) { events.add("progress " + progress.optString("progress")); }
            @Override public void onRequestStopped(TsmRequest request, TsmResponse response) { responses.add(response); }
        });
        client.connectToService();
        waitFor(() -> events.contains("connected"));
        return client;
    }

    private TsmResponse run(Runnable request) throws InterruptedException {
        int before = responses.size();
        request.run();
        waitFor(() -> responses.size() > before);
        return responses.get(responses.size() - 1);
    }

    @Test
    public void connectsDisconnectsAndReportsAnUnboundAgent() throws Exception {
        TsmClient client = connected();
        assertEquals(TsmUtil.SERVER_PRODUCTION, agent.getServerType(client.regId));
        client.disconnectFromService();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(client.serviceConnection));

        shadowOf(app).declareComponentUnbindable(TsmAgentService.COMPONENT);
        events.clear();
        new TsmClient(app) {{
            setConnectListener(new TsmClientConnectListener() {
                @Override public void onServiceConnected() { events.add("connected"); }
                @Override public void onServiceConnectFail() { events.add("fail"); }
            });
            connectToService();
        }};
        assertEquals(List.of("fail"), events);
    }

    @Test
    public void agentStateFollowsTheSim() throws Exception {
        TsmClient client = connected();
        int[] stated = new int[1];
        client.setStateListener(new AgentStateListener() {
            @Override public void onRequestState(int state) { stated[0] = state; }
            @Override public void onProgressChanged(JSONObject progress) { events.add("agent " + progress.optString("progress")); }
        });
        assertEquals(TsmClient.STATE_CODE_USABLE, client.requestAgentState());
        assertEquals(TsmClient.UICC_STATE_CODE_USABLE, client.getUICCState());
        assertEquals(TsmClient.STATE_CODE_USABLE, client.requestAgentStateWithUI());
        waitFor(() -> stated[0] == TsmClient.STATE_CODE_USABLE && events.contains("agent 100"));

        telephony.setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED);
        assertEquals(TsmClient.STATE_CODE_WAITING, client.requestAgentState());
        assertEquals(TsmClient.UICC_STATE_CODE_REBOOT, client.getUICCState());
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(TsmClient.STATE_CODE_UNUSABLE, client.requestAgentState());
    }

    @Test
    public void commonApiAnswersRegisteredKeysOnly() throws Exception {
        TsmClient client = connected();
        agent.registerCommonApiAuthKey("partner-auth");
        List<String> answers = new ArrayList<>();
        client.setCommonApiListener(new CommonApiRequestListener() {
            @Override public void onRequestDeviceId(String v) { answers.add("deviceId " + v); }
            @Override public void onRequestImei(String v) { answers.add("imei " + v); }
            @Override public void onRequestMeid(String v) { answers.add("meid " + v); }
            @Override public void onRequestSimSerialNumber(String v) { answers.add("iccid " + v); }
            @Override public void onRequestSubscriberId(String v) { answers.add("imsi " + v); }
            @Override public void onRequestSerial(String v) { answers.add("serial " + v); }
            @Override public void onError(JSONObject e) { answers.add("error " + e.optString("errorCode") + " " + e.optString("reqType")); }
        });
        client.setCommonApiAuthKey("partner-auth");
        client.requestImei();
        client.requestSubscriberId();
        client.requestSimSerialNumber();
        ShadowBuild.setSerial("R58M12ABCDE");
        client.requestSerial();
        client.setCommonApiAuthKey("stolen-key");
        client.requestImei();
        waitFor(() -> answers.size() == 5);
        assertEquals(List.of("imei 356938035643809", "imsi 450061234567890", "iccid 8982061234567890123",
                "serial R58M12ABCDE", "error E401 imei"), answers);
    }

    @Test
    public void tsmRequestsChangeTheAppletRegistryOneAtATime() throws Exception {
        TsmClient client = connected();
        agent.registerAppKey("app-key");
        client.setClientId("client-1");
        client.setAppKey("app-key");
        usim.offer("D4100000140001", SimulatedUsim.PURSE, "cashbee", "2.1");

        TsmResponse issued = run(() -> client.requestIssueApplet("D4100000140001"));
        assertEquals("0000", issued.getString("result_code"));
        assertEquals("INSTALLED", issued.getJSONObject("applet").getString("status"));
        assertTrue(events.contains("progress 10") && events.contains("progress 50"));
        assertEquals("ENABLED", run(() -> client.requestEnableApplet("D4100000140001")).getJSONObject("applet").getString("status"));
        assertEquals("ENABLED", run(() -> client.requestAppletStatus("D4100000140001")).getString("status"));
        assertEquals("2.1", run(() -> client.requestAppletVersion("D4100000140001")).getString("applet_ver"));
        JSONArray issuedList = run(client::requestIssuedList).getJSONArray("applet_list");
        assertEquals(1, issuedList.length());
        assertEquals("409", run(() -> client.requestIssueApplet("D4100000140001")).getString("result_code").substring(1));
        run(client::requestUiccId);
        assertEquals("8982061234567890123", client.uiccId);

        // one at a time: a second request while the first runs is refused; stopRequest stops the first
        client.requestLockApplet("D4100000140001");
        try {
            client.requestDeleteApplet("D4100000140001");
            fail("a second request while one runs");
        } catch (RuntimeException expected) {
        }
        client.stopRequest();
        int before = responses.size();
        waitFor(() -> responses.size() > before);
        assertEquals(TsmAgentService.STOPPED, responses.get(responses.size() - 1).getString("result_code"));
        assertEquals(SimulatedUsim.ENABLED, usim.applet("D4100000140001").state);

        client.setAppKey("other-key");
        assertEquals(TsmAgentService.REFUSED_KEY, run(() -> client.requestAppletStatus("D4100000140001")).getString("result_code"));
    }

    @Test
    public void requestsGoOnAfterAnUnreachableAgentADisconnectAndProgressNobodyHears() throws Exception {
        TsmClient client = connected();
        agent.registerAppKey("app-key");
        client.setAppKey("app-key");
        usim.install("D4100000140001", SimulatedUsim.PURSE, "cashbee").version = "2.1";

        ITsmClientService live = client.service;
        client.service = (ITsmClientService) Proxy.newProxyInstance(ITsmClientService.class.getClassLoader(),
                new Class<?>[]{ITsmClientService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("startRequest")) throw new DeadObjectException();
                    return method.invoke(live, args);
                });
        client.requestAppletVersion("D4100000140001");
        client.service = live;
        assertEquals("2.1", run(() -> client.requestAppletVersion("D4100000140001")).getString("applet_ver"));

        // disconnecting abandons the running request; its late stop is dropped and a new request runs
        client.requestAppletVersion("D4100000140001");
        client.disconnectFromService();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        events.clear();
        client.connectToService();
        waitFor(() -> events.contains("connected"));
        assertEquals("2.1", run(() -> client.requestAppletVersion("D4100000140001")).getString("applet_ver"));

        // progress while no request listener is set
        client.setRequestListener(null);
        client.requestAppletVersion("D4100000140001");
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void usimReadsParseTheCardsAnswers() throws Exception {
        TsmClient client = connected();
        usim.install(TMONEY, SimulatedUsim.PURSE, "tmoney").balance = 100000;
        usim.install(SimulatedUsim.PSE_AID, SimulatedUsim.SYSTEM, "pse");
        usim.install("A0000000031010", SimulatedUsim.CREDIT, "visa");
        usim.install("A0000000041010", SimulatedUsim.CREDIT, "master");
        usim.mainCreditCard = "A0000000041010";
        usim.install(SimulatedUsim.POST_PAY_AID, SimulatedUsim.SYSTEM, "postpay");
        usim.install("A0000004520101", SimulatedUsim.POST_PAY_CARD, "postpay card 1");
        usim.install("A0000004520102", SimulatedUsim.POST_PAY_CARD, "postpay card 2");
        usim.mainTransportCard = "A0000004520102";
        usim.install(SimulatedUsim.MOBILE_TOUCH_AID, SimulatedUsim.SYSTEM, "mobile touch");
        usim.addCoupon(7, 1, "1234", "20261201", "20261231", "WINTER SALE", 10000, 0x1881);
        usim.addCoupon(7, 2, "5678", "20270101", "20270131", "NEW YEAR", 20000, 0xB500);
        usim.setMembership(7, 1, "1234567890123456", "2612", "123", "MEMBER");

        assertTrue(client.openChannel(TMONEY));
        assertEquals("000186A09000", TsmUtil.toHexString(client.transmitApdu("904C000004")));
        client.closeChannel();

        JSONObject balance = client.getTmoneyBalance();
        assertEquals("0000", balance.getString("errorCode"));
        assertEquals(100000, balance.getLong("balance"));
        JSONObject noApplet = client.getCashbeeBalance();
        assertEquals("EXCP", noApplet.getString("errorCode"));
        assertEquals("channel opening failed", noApplet.getString("errorMsg"));

        assertEquals("A0000000041010", client.getMainCard().getString("aid"));
        JSONArray credits = client.getCreditCards().getJSONArray("aids");
        assertEquals(2, credits.length());
        assertEquals("A0000000031010", credits.getString(0));
        assertEquals("A0000004520102", client.getMainPostPayTrans().getString("aid"));
        assertEquals(2, client.getPostPayTransList().getJSONArray("aids").length());

        JSONArray coupons = client.getCouponsInfoByPartner((byte) 7).getJSONArray("coupons");
        assertEquals(2, coupons.length());
        JSONObject first = coupons.getJSONObject(0);
        assertEquals(10000, first.getLong("basePayment"));
        assertEquals("20261201", first.getString("startValidityDate"));
        assertEquals("20261231", first.getString("endValidityDate"));
        assertEquals(0, first.getInt("useCondition"));
        assertTrue(first.getBoolean("isUsePoint") && first.getBoolean("isSelected"));
        assertEquals(5, coupons.getJSONObject(1).getInt("useCondition"));
        assertEquals(1, client.getCouponsInfoByPartnerAffiliate((byte) 7, (byte) 2).getJSONArray("coupons").length());
        assertEquals("NONE", client.getCouponsInfoByPartner((byte) 9).getString("errorCode"));

        JSONObject membership = client.getMembershipByPartner((byte) 7);
        assertEquals("1234567890123456", membership.getString("memNumber"));
        assertEquals("2612", membership.getString("expire"));
        assertEquals("123", membership.getString("cvc"));
        assertEquals("NONE", client.getMembershipByPartner((byte) 8).getString("errorCode"));
        assertFalse(client.openChannel("A0000000000000"));
    }
}
