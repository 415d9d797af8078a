/*
 * Wraps a remote service bound over AIDL and gives an app three kinds of access to it:
 * asynchronous requests, device-identity queries and direct secure-element channel operations.
 * connectToService binds the service; onServiceConnected then registers clientListener, stores the
 * returned regId and pushes serverType, and regId goes with most later service calls. Asynchronous
 * requests are built into currentRequest with the agent fields and sent through startRequest,
 * which allows one pending request at a time. The service answers through clientListener on binder
 * threads, which posts Messages to handler so the matching listener runs on the handler's thread.
 * The payment and coupon readers work synchronously: each opens a channel to a fixed applet,
 * checks the select response, sends APDUs, turns the bytes into a JSON result with errorCode and
 * errorMsg, and closes the channel in finally.
 */
package com.priralio.usimlib;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.priralio.tsmproxy.ITsmClientService;
import com.priralio.tsmproxy.ITsmClientServiceListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class TsmClient
{
    /**
     * Binder proxy to the remote service, set in onServiceConnected and cleared by
     * disconnectFromService or onServiceDisconnected. Most request and channel methods test it
     * first and throw IllegalStateException while it is null.
     */
    public ITsmClientService service;

    /**
     * Message codes for handler: each clientListener callback posts one of these, and
     * handleMessage chooses the listener by it.
     */
    public static final int MSG_SERVICE_CONNECTED = 1;
    public static final int MSG_PROGRESS_CHANGED = 2;
    public static final int MSG_REQUEST_STOPPED = 3;
    public static final int MSG_REQUEST_STATE = 4;
    public static final int MSG_AGENT_PROGRESS = 5;
    public static final int MSG_DEVICE_ID = 6;
    public static final int MSG_IMEI = 7;
    public static final int MSG_MEID = 8;
    public static final int MSG_SIM_SERIAL_NUMBER = 9;
    public static final int MSG_SUBSCRIBER_ID = 10;
    public static final int MSG_SERIAL = 11;
    public static final int MSG_ERROR = 12;


    /**
     * Accepted by setIssueType. putAgentParamsWithTest and putAppletParams send ISSUE_TYPE_TEST as
     * isTest "Y" and any other stored value as "N".
     */
    public static final int ISSUE_TYPE_REAL = 0;
    public static final int ISSUE_TYPE_TEST = 1;
    /**
     * Same value as MSG_SUBSCRIBER_ID, so a message posted with either constant takes the
     * subscriber-id branch of handleMessage.
     */
    public static final int MSG_SUBSCRIBER_ID_ALT = 10;

    /**
     * Codes returned by requestAgentState and requestAgentStateWithUI; both fall back to
     * STATE_CODE_UNUSABLE when the remote call throws.
     */
    public static final int STATE_CODE_USABLE = 2000;
    public static final int STATE_CODE_UNUSABLE = 2001;
    public static final int STATE_CODE_WAITING = 2002;
    public static final int STATE_CODE_REQUIRE_REBOOT = 2003;
    public static final int STATE_CODE_UNUSABLE_FROM_SERVER = 2004;
    public static final int STATE_CODE_USIM_RESET = 2005;
    public static final int STATE_CODE_SMSGW_SMSC_UNSUPPORTED = 2006;
    public static final int STATE_CODE_USIM_REMOUNT = 2007;

    /**
     * getUICCState returns one of these from the service, or UICC_STATE_CODE_UNUSABLE when the
     * call throws.
     */
    public static final int UICC_STATE_CODE_USABLE = 3000;
    public static final int UICC_STATE_CODE_UNUSABLE = 3001;
    public static final int UICC_STATE_CODE_REBOOT = 3002;

    /**
     * Registration id returned by registerClient and passed as the first argument of the
     * per-client service calls. It stays 0 until the first successful registration and keeps its
     * old value if a later registration throws.
     */
    public int regId;

    public Context context;
    /**
     * Package name of the host app, placed in the tsm_agent string and, for applet-run requests,
     * also in package_name.
     */
    public String packageName;

    /**
     * Called from handleMessage for MSG_SERVICE_CONNECTED, and directly by connectToService when
     * the bind is refused.
     */
    public TsmClientConnectListener connectListener;

    public CommonApiRequestListener commonApiListener;
    public TsmClientRequestListener requestListener;
    public AgentStateListener agentStateListener;
    /**
     * Request last built by a request method. handleMessage hands it, together with the stopped
     * result, to requestListener and reads its type to decide whether to copy the uiccid.
     */
    public TsmRequest currentRequest;
    /**
     * True from startRequest until the stopped result is handled, the remote call fails or
     * disconnectFromService runs; startRequest refuses a new request while it is set.
     */
    public boolean requestPending;

    // Commonn API Params
    public String commonApiAuthKey;

    /**
     * clientId, packageName and appKey are joined as "PHONE;clientId;packageName;appKey" into
     * tsm_agent; a field left unset shows up as the text "null" in that string, since Java string
     * concatenation renders null that way.
     */
    public String appKey;
    /**
     * Filled from the "uiccid" field of the stopped response to a uiccId request, before
     * requestListener is told.
     */
    public String uiccId;
    public String uiccIdEncKey;

    public int issueType = ISSUE_TYPE_REAL;

    /**
     * Kept so onServiceConnected can push the value to a freshly bound service; setServerType also
     * forwards it at once when a service is already bound.
     */
    public int serverType;
    public String serverAddr;


    public String clientId;


    /**
     * Only records the context and its package name; nothing is bound until connectToService.
     */
    public TsmClient(Context context)
    {
        this.context = context;

        this.packageName = context.getPackageName();

        TsmUtil.logDebug("UsimLib", "pkgName: " + this.packageName);
    }

    /**
     * The value is stored first, so a call made before binding still reaches the service when
     * onServiceConnected sends the stored value. A RemoteException is logged and the local value
     * kept.
     */
    public void setServerType(int serverType)
    {
        this.serverType = serverType;

        if (service != null)
        {
            try
            {
                service.setServerType(regId, serverType);
            }
            catch (RemoteException e)
            {
                TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, setServerType", e);
            }
        }
    }

    /**
     * The address is forwarded only while a service is bound; onServiceConnected sends serverType
     * but not serverAddr, so this is called after connecting for the service to receive it.
     */
    public void setServerAddr(String addr)
    {
        this.serverAddr = addr;
        if (service != null)
        {
            try
            {
                service.setServerAddr(regId, addr);
            }
            catch (RemoteException e)
            {
                TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, setServerAddr", e);
            }
        }
    }

    /**
     * Sent along with each common API call (requestSubscriberId, requestImei and the like), so it
     * has to be set before those calls.
     */
    public void setCommonApiAuthKey(String commonApiAuthKey)
    {
        this.commonApiAuthKey = commonApiAuthKey;
    }


    public void setConnectListener(TsmClientConnectListener connectListener)
    {
        this.connectListener = connectListener;
    }

    public void setRequestListener(TsmClientRequestListener listener)
    {
        this.requestListener = listener;
    }

    public void setStateListener(AgentStateListener listener)
    {
        this.agentStateListener = listener;
    }

    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    public void setAppKey(String appKey)
    {
        this.appKey = appKey;
    }

    public void setUiccIdEncKey(String uiccIdEncKey)
    {
        this.uiccIdEncKey = uiccIdEncKey;
    }

    /**
     * Values other than ISSUE_TYPE_REAL and ISSUE_TYPE_TEST are ignored and leave the previous
     * setting, which starts as ISSUE_TYPE_REAL.
     */
    public void setIssueType(int issueType)
    {
        if (issueType == ISSUE_TYPE_REAL || issueType == ISSUE_TYPE_TEST)
        {
            this.issueType = issueType;
        }
    }

    public void setCommonApiListener(CommonApiRequestListener listener)
    {
        this.commonApiListener = listener;
    }



    /**
     * Binds by explicit package, class and action with BIND_AUTO_CREATE, so the service is created
     * if needed. A true result only means the bind was accepted: the binder arrives later in
     * serviceConnection.onServiceConnected, and connectListener hears of it only when the service
     * calls onSEServiceConnected. On a refused bind connectListener is called at once, so it must
     * be set before this call.
     */
    public void connectToService()
    {
        Intent intent = new Intent();

        intent.setClassName("com.priralio.tsmproxy", "com.priralio.tsmproxy.TsmClientService");

        intent.setAction("com.priralio.tsmproxy.ITsmClientService");


        boolean result = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        if (result)
        {
            TsmUtil.logDebug("UsimLib", "bindService successful");
        }
        else
        {
            TsmUtil.logDebug("UsimLib", "bindService fail");
            connectListener.onServiceConnectFail();
        }
    }

    /**
     * Unregistering comes first, while a service is bound, because it needs the live binder and
     * regId; unbinding then ends the connection, also one whose service died or is still pending.
     */
    public void disconnectFromService()
    {
        try
        {
            if (service != null)
            {
                TsmUtil.logError("UsumLib", "TsmClient, unregsiterClient: " + regId);

                service.unregisterClient(regId);
            }
        }
        catch (RemoteException e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, disconnectFromService", e);
        }

        try
        {
            // unbindService throws IllegalArgumentException for a connection that isn't
            // registered, as after a refused bind; the empty catch lets disconnect run without a
            // prior connect or twice in a row.
            context.unbindService(serviceConnection);
        }
        catch (Exception e)
        {
        }

        // Clearing service makes every request method throw IllegalStateException until
        // connectToService runs again. A request in flight is abandoned with it.
        this.currentRequest = null;
        this.requestPending = false;

        this.service = null;
    }


    /**
     * Callbacks from the remote service run on binder threads. Each one only wraps its arguments
     * into a Message and posts it to handler, so the app's listeners all run on handler's thread.
     */
    public ITsmClientServiceListener.Stub clientListener = new ITsmClientServiceListener.Stub()
    {
        public void onSEServiceConnected()
                throws RemoteException
        {
            // This callback, not ServiceConnection.onServiceConnected, is what leads to
            // connectListener.onServiceConnected.
            handler.sendMessage(handler.obtainMessage(MSG_SERVICE_CONNECTED));
        }

        public void onRequestStopped(TsmResponse response)
        {
            handler.sendMessage(handler.obtainMessage(MSG_REQUEST_STOPPED, response));
        }

        public void onRequestState(int state)
                throws RemoteException
        {
            // Boxed because Message.obj holds an Object; handleMessage unboxes it again.
            handler.sendMessage(handler.obtainMessage(MSG_REQUEST_STATE, Integer.valueOf(state)));
        }

        public void onProgressChanged(String code, String message)
                throws RemoteException
        {
            TsmUtil.logDebug("UsimLib", "onProgressChanged");

            // Code and message are packed as a JSON object with keys progress and msg, which is
            // the shape requestListener.onProgressChanged receives. On a JSONException the update
            // is dropped after its stack trace is printed.
            try
            {
                JSONObject res = new JSONObject();

                res.put("progress", code);
                res.put("msg", message);

                handler.sendMessage(handler.obtainMessage(MSG_PROGRESS_CHANGED, res));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // Same packing as onProgressChanged, but routed through MSG_AGENT_PROGRESS to
        // agentStateListener; any exception silently drops the update.
        public void onAgentStateProgressChanged(String code, String message)
                throws RemoteException
        {
            try
            {
                JSONObject res = new JSONObject();

                res.put("progress", code);
                res.put("msg", message);

                handler.sendMessage(handler.obtainMessage(MSG_AGENT_PROGRESS, res));
            }
            catch (Exception e)
            {
            }
        }

        // The six identity callbacks each carry one string and reach the matching
        // commonApiListener method through their own message code.
        @Override
        public void onRequestDeviceId(String deviceId) throws RemoteException
        {
            handler.sendMessage(handler.obtainMessage(MSG_DEVICE_ID, deviceId));
        }

        @Override
        public void onRequestImei(String imei) throws RemoteException
        {
            handler.sendMessage(handler.obtainMessage(MSG_IMEI, imei));
        }

        @Override
        public void onRequestMeid(String meid) throws RemoteException
        {
            handler.sendMessage(handler.obtainMessage(MSG_MEID, meid));
        }

        @Override
        public void onRequestSimSerialNumber(String simSerialNumber) throws RemoteException
        {
            handler.sendMessage(handler.obtainMessage(MSG_SIM_SERIAL_NUMBER, simSerialNumber));
        }

        @Override
        public void onRequestSubscriberId(String subscriberId) throws RemoteException
        {
            handler.sendMessage(handler.obtainMessage(MSG_SUBSCRIBER_ID, subscriberId));
        }

        @Override
        public void onRequestSerial(String serial) throws RemoteException
        {
            handler.sendMessage(handler.obtainMessage(MSG_SERIAL, serial));
        }

        // Collects errorCode, errorMsg and reqType; if filling fails, the partly filled object is
        // still posted, so commonApiListener.onError is reached either way.
        @Override
        public void onError(String  errCode, String errMsg, String reqType) throws RemoteException
        {
            JSONObject object = new JSONObject();
            try
            {
                object.put("errorCode", errCode);
                object.put("errorMsg", errMsg);
                object.put("reqType", reqType);

            } catch (Exception e)
            {
                TsmUtil.logErrorWithThrowable("UsimLib", "onError, e: " + e.getMessage(), e);
            }

            handler.sendMessage(handler.obtainMessage(MSG_ERROR, object));
        }
    };


    /**
     * Bridges the Android bind lifecycle to this client's service field and registration.
     */
    public ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder boundService)
        {
            // asInterface wraps the raw binder in the AIDL proxy, or returns the local object when
            // the service runs in the same process.
            service = ITsmClientService.Stub.asInterface(boundService);
            try
            {
                // Registering hands clientListener to the service for callbacks and yields the
                // regId later calls need; setServerType then sends the value stored before
                // binding. If either call throws, service stays set but regId keeps its previous
                // value.
                regId = service.registerClient(clientListener);

                service.setServerType(regId, serverType);
                TsmUtil.logDebug("UsimLib", "mRegId: " + regId);
            }
            catch (RemoteException e)
            {
                TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, onServiceConnected", e);
            }

            TsmUtil.logDebug("UsimLib", "service onServiceConnected");
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // Called when the service process goes away. With service null, the request methods
            // throw IllegalStateException until the system rebinds, which it does on its own for
            // this binding and reports by calling onServiceConnected again.
            service = null;

            TsmUtil.logDebug("UsimLib", "service onServiceDisconnected");
        }

    };




    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that creates the
     * TsmClient, and that thread must have a looper. Every listener call below happens on that
     * thread.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_SERVICE_CONNECTED:
                {
                    if (connectListener != null)
                    {
                        connectListener.onServiceConnected();
                    }
                    break;
                }
                case MSG_PROGRESS_CHANGED:
                {
                    // Progress goes to requestListener; the update is dropped when no listener is
                    // set.
                    if (requestListener != null)
                    {
                        requestListener.onProgressChanged((JSONObject)msg.obj);
                    }
                    break;
                }
                case MSG_REQUEST_STOPPED:
                {
                    // A request abandoned by disconnectFromService has no currentRequest.
                    if (requestListener != null && currentRequest != null)
                    {
                        TsmResponse res = (TsmResponse)msg.obj;
                        TsmUtil.logDebug("UsimLib", "mReq = " + currentRequest + ", res = " + res);

                        // For a uiccId request the uiccid field is copied into uiccId before the
                        // listener runs, so the listener can read it there; a missing field is
                        // only logged.
                        if (currentRequest.getType() == "uiccId")
                        {
                            try
                            {
                                uiccId = res.getString("uiccid");
                            }
                            catch (JSONException e)
                            {
                                TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, handleMessage", e);
                            }
                        }

                        // Cleared before the listener is called so the listener can start the next
                        // request from inside onRequestStopped.
                        requestPending = false;
                        requestListener.onRequestStopped(currentRequest, res);
                    }
                    break;
                }
                case MSG_REQUEST_STATE:
                {
                    if (agentStateListener != null)
                    {
                        // Unboxes the Integer that onRequestState put into the message.
                        int state = (Integer)msg.obj;
                        agentStateListener.onRequestState(state);
                    }
                    break;
                }
                case MSG_AGENT_PROGRESS:
                {
                    // Unlike the state case there is no null check, so agentStateListener must be
                    // set before agent progress can arrive.
                    agentStateListener.onProgressChanged((JSONObject)msg.obj);
                    break;
                }
                case MSG_DEVICE_ID:

                    // These cases call commonApiListener without a null check, so it must be set
                    // before any common API request is made or an error callback can arrive.
                    commonApiListener.onRequestDeviceId((String) msg.obj);
                    break;

                case MSG_IMEI:

                    commonApiListener.onRequestImei((String) msg.obj);
                    break;

                case MSG_MEID:

                    commonApiListener.onRequestMeid((String) msg.obj);
                    break;

                case MSG_SIM_SERIAL_NUMBER:

                    commonApiListener.onRequestSimSerialNumber((String) msg.obj);
                    break;

                case MSG_SUBSCRIBER_ID:

                    commonApiListener.onRequestSubscriberId((String) msg.obj);
                    break;

                case MSG_SERIAL:

                    commonApiListener.onRequestSerial((String) msg.obj);
                    break;

                case MSG_ERROR:

                    commonApiListener.onError((JSONObject) msg.obj);
                    break;

            }
        }
    };

    /**
     * Turns the SIM line number into domestic form. Null or empty gives null. The first "+82" is
     * replaced with "0", and a number that then starts with "1" gets a leading "0". Example:
     * "+8210" followed by digits becomes "010" followed by the same digits, and a bare "10"
     * followed by digits also becomes "010" followed by them.
     */
    public static String getPhoneNumber(Context context)
    {
        TelephonyManager TelApi = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = TelApi.getLine1Number();


        if (phoneNumber == null)
        {
            return null;
        }

        if (phoneNumber.equals(""))
        {
            return null;
        }

        phoneNumber = phoneNumber.replaceFirst("\\+82", "0");
        if (phoneNumber.startsWith("1"))
        {
            phoneNumber = "0" + phoneNumber;
        }

        return phoneNumber;
    }

    /**
     * Before API level 29 it reads the SIM serial and adds a trailing "F" unless the serial
     * already ends in F or f, so "1234" becomes "1234F" and "1234F" stays as it is. From API 29 on
     * it returns "" without asking the TelephonyManager.
     */
    public static String getSimSerialNumber2(Context context)
    {
        String simSerialNumber = "";

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            simSerialNumber = telManager.getSimSerialNumber();

            if (simSerialNumber == null)
            {
                simSerialNumber = "";   // no SIM serial: "" as from API level 29
            }
            else if (!simSerialNumber.endsWith("F") && !simSerialNumber.endsWith("f"))
            {
                simSerialNumber += "F";
            }
        }
        return simSerialNumber;
    }

    /**
     * Writes the errorCode and errorMsg pair that every JSON result here carries; a null message
     * becomes the text "null", so both keys are present.
     */
    public void putResult(JSONObject res, String code, String message) throws JSONException
    {
        res.put("errorCode", code);
        res.put("errorMsg", message == null ? "null" : message);
    }

    private void startRequest(TsmRequest req)
    {
        // Only one request may be in flight. The flag is cleared when a stopped result is handled
        // with a request listener set, when the service can't be reached and on disconnect, so
        // calling again before that throws.
        if (this.requestPending)
        {
            // This exception leaves through the calling request method's catch: methods that catch
            // Exception log and swallow it, while those that catch only JSONException (the
            // putAppletParams ones) let it reach their caller.
            throw new RuntimeException("A Task did not stopped, call stopRequest() first.");
        }

        try
        {
            // The flag is set before the remote call. A RemoteException resets it, since the
            // service then has no request that could ever report a stop.
            this.requestPending = true;
            this.service.startRequest(this.regId, req);
        }
        catch (RemoteException e)
        {
            this.requestPending = false;
            TsmUtil.logErrorWithThrowable("UsimLib", "TsmClient, startRequest", e);
        }
    }

    /**
     * Adds tsm_agent, uiccid_key and isTest to currentRequest, which the caller must already have
     * replaced with the new request.
     */
    public void putAgentParamsWithTest() throws Exception
    {
        currentRequest.put("tsm_agent", "PHONE" + ";" + clientId + ";" + packageName + ";" + appKey);
        currentRequest.put("uiccid_key", uiccIdEncKey);

        if (this.issueType == ISSUE_TYPE_TEST)
        {
            currentRequest.put("isTest", "Y");
        }
        else
        {
            currentRequest.put("isTest", "N");
        }
    }

    /**
     * Same agent and key fields as putAgentParamsWithTest but without isTest; used by the wallet
     * requests.
     */
    public void putAgentKeyParams() throws Exception
    {
        currentRequest.put("tsm_agent", "PHONE" + ";" + clientId + ";" + packageName + ";" + appKey);
        currentRequest.put("uiccid_key", uiccIdEncKey);
    }

    /**
     * Fills the fields every applet-run request sends: agent string, package_name, app_key, the
     * padded SIM serial from getSimSerialNumber2 as uiccid, uiccid_key, aid and isTest. A null aid
     * leaves the aid key out.
     */
    public void putAppletParams(String aid) throws JSONException
    {
        currentRequest.put("tsm_agent", "PHONE" + ";" + clientId + ";" + packageName + ";" + appKey);
        currentRequest.put("package_name", packageName);
        currentRequest.put("app_key", appKey);
        currentRequest.put("uiccid", getSimSerialNumber2(this.context));
        currentRequest.put("uiccid_key", uiccIdEncKey);

        if (aid != null)
        {
            currentRequest.put("aid", aid);
        }

        if (this.issueType == ISSUE_TYPE_TEST)
        {
            currentRequest.put("isTest", "Y");
        }
        else
        {
            currentRequest.put("isTest", "N");
        }
    }

    /**
     * Synchronous remote call that returns the state code directly, passing the domestic number
     * from getPhoneNumber. Any exception, including a NullPointerException while no service is
     * bound, is logged and reported as STATE_CODE_UNUSABLE.
     */
    public int requestAgentStateWithUI()
    {
        try
        {
            return this.service.requestAgentStateWithUI(this.regId, getPhoneNumber(this.context));
        }
        catch (Exception e)
        {
            TsmUtil.logErrorWithThrowable("UsimLib", "requestAgentStateWithUI, error: " + e.getMessage(), e);
        }

        return STATE_CODE_UNUSABLE;
    }

    /**
     * Same call shape and same STATE_CODE_UNUSABLE fallback as requestAgentStateWithUI.
     */
    public int requestAgentState()
    {
        try
        {
            return this.service.requestAgentState(this.regId, getPhoneNumber(this.context));
        }
        catch (Exception e)
        {
            TsmUtil.logErrorWithThrowable("UsimLib", "requestAgentState, error: " + e.getMessage(), e);
        }

        return STATE_CODE_UNUSABLE;
    }


    /**
     * Does nothing while unbound. requestPending is left alone here; it clears when the service
     * reports the stop and handleMessage handles MSG_REQUEST_STOPPED.
     */
    public void stopRequest()
    {
        if (service == null)
        {
            return;
        }

        try
        {
            service.stopRequest(this.regId);
        }
        catch (RemoteException e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, stopRequest", e);
        }
    }


    /**
     * Each request method follows one pattern: throw when unbound, replace currentRequest with a
     * new request of its type, add the fields, then pass it to startRequest. The result arrives
     * later through MSG_REQUEST_STOPPED, and failures while building the fields are logged rather
     * than thrown.
     */
    public void requestTransportCardList(String transType, String partnerCode)
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest	= new TsmRequest("transportCardList");

        try
        {
            putAgentParamsWithTest();
            currentRequest.put("uiccid", getSimSerialNumber2(context));
            currentRequest.put("trans_type", transType);
            currentRequest.put("partner_code", partnerCode);

            startRequest(this.currentRequest);
        }
        catch (Exception e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestListTransportCards", e);
        }

    }

    /**
     * Sends only the agent, key and partner fields, with no isTest and no uiccid.
     */
    public void requestWalletSpInfo( String partnerCode)
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest	= new TsmRequest("spInfomation");

        try
        {
            putAgentKeyParams();

            currentRequest.put("partner_code", partnerCode);

            startRequest(this.currentRequest);
        }
        catch (Exception e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestWalletSpInfo", e);
        }

    }

    /**
     * test_yn comes from the testYn argument here, not from issueType.
     */
    public void requestWalletServiceList(String partnerCode, String serviceType, String svcStatus, boolean testYn)
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest	= new TsmRequest("serviceList");

        try
        {
            putAgentKeyParams();
            currentRequest.put("uiccid", getSimSerialNumber2(context));
            currentRequest.put("partner_code", partnerCode);
            currentRequest.put("service_type", serviceType);
            currentRequest.put("svc_status", svcStatus);
            currentRequest.put("test_yn", testYn ? "Y" : "N");

            startRequest(this.currentRequest);
        }
        catch (Exception e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestWalletServiceList", e);
        }

    }

    /**
     * Agent, key, partner and service type only.
     */
    public void requestWalletBanner(String partnerCode, String serviceType)
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest	= new TsmRequest("banner");

        try
        {
            putAgentKeyParams();
            currentRequest.put("partner_code", partnerCode);
            currentRequest.put("service_type", serviceType);

            startRequest(this.currentRequest);
        }
        catch (Exception e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestWalletBanner", e);
        }

    }

    /**
     * The applet AID is sent under service_aid rather than aid.
     */
    public void requestWalletServiceAppInstallInfo(String partnerCode, String appAid)
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest	= new TsmRequest("serviceAppInstallInfo");

        try
        {
            putAgentKeyParams();
            currentRequest.put("partner_code", partnerCode);
            currentRequest.put("service_aid", appAid);

            startRequest(this.currentRequest);
        }
        catch (Exception e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestWalletServiceAppInstallInfo", e);
        }

    }

    /**
     * Like requestWalletServiceAppInstallInfo, plus the requested image_size.
     */
    public void requestWalletServiceImage(String partnerCode, String appAid, String imageSize)
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest	= new TsmRequest("serviceImage");

        try
        {
            putAgentKeyParams();
            currentRequest.put("partner_code", partnerCode);
            currentRequest.put("service_aid", appAid);
            currentRequest.put("image_size", imageSize);

            startRequest(this.currentRequest);
        }
        catch (Exception e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestWalletServiceImage", e);
        }

    }



    /**
     * Adds the padded SIM serial as uiccid and the given aid to the agent fields.
     */
    public void requestAppletStatus(String aid)
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest	= new TsmRequest("appletStatus");

        try
        {
            putAgentParamsWithTest();
            currentRequest.put("uiccid", getSimSerialNumber2(context));
            currentRequest.put("aid", aid);

            startRequest(this.currentRequest);
        }
        catch (Exception e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestFindAppletStatus", e);
        }
    }

    /**
     * Same fields as requestAppletStatus, under its own request type.
     */
    public void requestAppletVersion(String aid)
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest	= new TsmRequest("appletVersion");

        try
        {
            putAgentParamsWithTest();
            currentRequest.put("uiccid", getSimSerialNumber2(context));
            currentRequest.put("aid", aid);

            startRequest(this.currentRequest);
        }
        catch (Exception e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestFindAppletVersion", e);
        }
    }

    /**
     * ctn is the domestic number from getPhoneNumber. When this request's stopped result is
     * handled, handleMessage stores its uiccid in uiccId.
     */
    public void requestUiccId()
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest	= new TsmRequest("uiccId");

        try
        {
            putAgentParamsWithTest();
            currentRequest.put("ctn", getPhoneNumber(context));

            startRequest(this.currentRequest);
        }
        catch (Exception e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestFindUiccId", e);
        }
    }

    /**
     * Same fields as requestUiccId, under the usimInfo type.
     */
    public void requestUsimInfo()
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest	= new TsmRequest("usimInfo");

        try
        {
            putAgentParamsWithTest();
            currentRequest.put("ctn", getPhoneNumber(context));

            startRequest(this.currentRequest);
        }
        catch (Exception e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestFindUsimInfo", e);
        }
    }

    /**
     * Returns without sending anything when both birthGender and ci are non-empty. Otherwise
     * birth_gender is sent when birthGender is non-null, even if empty, and ci is sent only when
     * birthGender is null.
     */
    public void requestIsMnoUser(String birthGender, String ci)
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        if( birthGender != null && !birthGender.isEmpty() && ci != null &&  !ci.isEmpty() )
        {
            return;
        }

        this.currentRequest	= new TsmRequest("isMnoUser");
        try
        {
            putAgentParamsWithTest();
            currentRequest.put("ctn", getPhoneNumber(context));
            if ( birthGender != null )
            {
                currentRequest.put("birth_gender", birthGender);
            }
            else
            {
                currentRequest.put("ci", ci);
            }
            startRequest(this.currentRequest);
        }
        catch (Exception e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestFindIsMnoUser", e);
        }
    }

    /**
     * ota is nested as a JSON object under ota_body; applet_run_type names the operation for the
     * service.
     */
    public void requestSetConfigDF(String aid, JSONObject ota)
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }
        this.currentRequest	= new TsmRequest("setConfigDf");
        try
        {
            putAppletParams(aid);
            currentRequest.put("applet_run_type", "SETCONFIGDF");
            currentRequest.put("ota_body", ota);
            startRequest(this.currentRequest);
        }
        catch (JSONException e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestSetConfigDF", e);
        }

    }

    /**
     * Agent fields plus the padded SIM serial, with no applet id.
     */
    public void requestIssuedList()
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest	= new TsmRequest("issuedList");
        try
        {
            putAgentParamsWithTest();
            currentRequest.put("uiccid", getSimSerialNumber2(context));
            startRequest(this.currentRequest);
        }
        catch (Exception e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestListApplets", e);
        }
    }

    /**
     * Agent fields and aid only, with no uiccid, unlike requestAppletStatus.
     */
    public void requestAppletInfo(String aid)
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest	= new TsmRequest("appletInfo");

        try
        {
            putAgentParamsWithTest();
            currentRequest.put("aid", aid);

            startRequest(this.currentRequest);
        }
        catch (Exception e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestFindAppletInfo", e);
        }

    }

    /**
     * The applet-run requests share putAppletParams and differ only in request type,
     * applet_run_type and, for the main-card and PPSE setters, applet_ver.
     */
    public void requestIssueApplet(String aid)
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest	= new TsmRequest("issueApplet");

        try
        {
            putAppletParams(aid);
            currentRequest.put("applet_run_type", "INSTALL");

            startRequest(this.currentRequest);
        }
        catch (JSONException e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestInstallApplet", e);
        }
    }

    public void requestSetTransportMainCard(String aid, String appVer)
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest	= new TsmRequest("setTransportMaincard");

        try
        {
            putAppletParams(aid);
            currentRequest.put("applet_run_type", "SETTRANSMAINCARD");
            currentRequest.put("applet_ver", appVer);

            startRequest(this.currentRequest);
        }
        catch (JSONException e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestSetTransportMainCard", e);
        }
    }

    public void requestSetCreditMainCard(String aid, String appVer)
    {

        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest	= new TsmRequest("setCreditMaincard");

        try
        {
            putAppletParams(aid);
            currentRequest.put("applet_run_type", "SETCREDITMAINCARD");
            currentRequest.put("applet_ver", appVer);

            startRequest(this.currentRequest);
        }
        catch (JSONException e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestSetCreditMainCard", e);
        }
    }

    public void requestSetPPSE(String aid, String appVer)
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest	= new TsmRequest("setPpse");
        try
        {
            putAppletParams(aid);
            currentRequest.put("applet_run_type", "SETPPSE");
            currentRequest.put("applet_ver", appVer);

            startRequest(this.currentRequest);
        }
        catch (JSONException e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestSetPPSE", e);
        }
    }

    public void requestEnableApplet(String aid)
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest	= new TsmRequest("enableApplet");

        try
        {
            putAppletParams(aid);
            currentRequest.put("applet_run_type", "ENABLE");

            startRequest(this.currentRequest);
        }
        catch (JSONException e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestEnableApplet", e);
        }
    }

    public void requestLockApplet(String aid)
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest = new TsmRequest("lockApplet");

        try
        {
            putAppletParams(aid);
            currentRequest.put("applet_run_type", "LOCK");

            startRequest(this.currentRequest);
        }
        catch (JSONException e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestLockApplet", e);
        }
    }

    public void requestUnlockApplet(String aid)
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest	= new TsmRequest("unlockApplet");

        try
        {
            putAppletParams(aid);
            currentRequest.put("applet_run_type", "UNLOCK");

            startRequest(this.currentRequest);
        }
        catch (JSONException e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestUnlockApplet", e);
        }
    }

    public void requestBlockApplet(String aid)
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest	= new TsmRequest("blockApplet");

        try
        {
            putAppletParams(aid);
            currentRequest.put("applet_run_type", "BLOCKING");

            startRequest(this.currentRequest);
        }
        catch (JSONException e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestBlockApplet", e);
        }
    }

    public void requestDeleteApplet(String aid)
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest	= new TsmRequest("deleteApplet");

        try
        {
            putAppletParams(aid);
            currentRequest.put("applet_run_type", "DELETE");

            startRequest(this.currentRequest);
        }
        catch (JSONException e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestDeleteApplet", e);
        }
    }

    public void requestLockTransportCard(String aid)
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest	= new TsmRequest("lockTransportCard");

        try
        {
            putAppletParams(aid);
            currentRequest.put("applet_run_type", "LOCKTRANS");

            startRequest(this.currentRequest);
        }
        catch (JSONException e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestLockTransportCard", e);
        }
    }

    /**
     * Agent fields, padded SIM serial and partner code.
     */
    public void requestCreditCardList(String partnerCode)
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest = new TsmRequest("creditCardList");
        try
        {
            putAgentParamsWithTest();
            currentRequest.put("uiccid", getSimSerialNumber2(context));
            currentRequest.put("partner_code", partnerCode);

            startRequest(this.currentRequest);
        }
        catch (Exception e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestListCreditCards", e);
        }
    }

    /**
     * Same fields as requestAppletStatus, under the registerPerso type.
     */
    public void requestRegisterPerso(String aid)
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.currentRequest = new TsmRequest("registerPerso");

        try
        {
            putAgentParamsWithTest();
            currentRequest.put("uiccid", getSimSerialNumber2(context));
            currentRequest.put("aid", aid);

            startRequest(this.currentRequest);
        }
        catch (Exception e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, requestRegisterPerso", e);
        }
    }

    public void requestSubscriberId() throws Exception
    {
        // The six common API calls skip the service check and let exceptions reach the caller, so
        // a null service gives NullPointerException. Their results come back later through
        // clientListener and commonApiListener.
        this.service.requestSubscriberId(this.regId, this.commonApiAuthKey);
    }

    public void requestSimSerialNumber() throws Exception
    {
        this.service.requestSimSerialNumber(this.regId, this.commonApiAuthKey);
    }

    public void requestSerial() throws Exception
    {
        this.service.requestSerial(this.regId, this.commonApiAuthKey);
    }

    public void requestMeid() throws Exception
    {
        this.service.requestMeid(this.regId, this.commonApiAuthKey);
    }

    public void requestImei() throws Exception
    {
        this.service.requestImei(this.regId, this.commonApiAuthKey);
    }

    public void requestDeviceId() throws Exception
    {
        this.service.requestDeviceId(this.regId, this.commonApiAuthKey);
    }



    /* payment operation */

    public byte[] getSelectResponse() throws Exception
    {
        // Returns the response the service kept from opening the channel; the readers below check
        // its last two bytes for 90 00.
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        return this.service.getSelectResponse(this.regId);
    }

    /**
     * Opens with P2 0 through the two-argument overload, which repeats the null check.
     */
    public boolean openChannel(byte[] aid) throws Exception
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        return openChannel(aid, 0);
    }

    /**
     * p2 is passed through unchanged; the readers below pass byte 3 of their AID as this value.
     */
    public boolean openChannel(byte[] aid, int p2) throws Exception
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        return this.service.openChannel(this.regId, aid, p2);
    }

    /**
     * Channel calls go in the order openChannel, then transmitApdu or getSelectResponse, then
     * closeChannel; the readers below keep that order and close in finally.
     */
    public byte[] transmitApdu(byte[] apdu) throws Exception
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        return this.service.transmitApdu(this.regId, apdu);
    }

    public void closeChannel() throws Exception
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        this.service.closeChannel(this.regId);
    }


    /**
     * Calls the service without regId and maps any exception to UICC_STATE_CODE_UNUSABLE.
     */
    public int getUICCState()
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        try
        {
            return this.service.getUICCState();
        }
        catch (Exception e)
        {
            TsmUtil.logErrorWithThrowable("UsumLib", "TsmClient, getUICCState", e);
        }

        return UICC_STATE_CODE_UNUSABLE;
    }

    /**
     * The hex text goes through TsmUtil.hexToBytes and then the byte overload.
     */
    public boolean openChannel(String aid) throws Exception
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        return openChannel(TsmUtil.hexToBytes(aid));
    }

    /**
     * No null check here; the byte overload performs it.
     */
    public byte[] transmitApdu(String command) throws Exception
    {
        return transmitApdu(TsmUtil.hexToBytes(command));
    }


    /**
     * Applet identifiers opened by the readers below.
     */
    public static final byte[] PSE_AID = new byte[]{0x32, 0x50, 0x41, 0x59, 0x2E, 0x53, 0x59, 0x53, 0x2E, 0x44, 0x44, 0x46, 0x30, 0x31};
    public static final byte[] TMONEY_AID = new byte[]{(byte) 0xD4, 0x10, 0x00, 0x00, 0x03, 0x00, 0x01};
    public static final byte[] CASHBEE_AID = new byte[]{(byte) 0xD4, 0x10, 0x00, 0x00, 0x14, 0x00, 0x01};
    public static final byte[] POST_PAY_AID = new byte[]{(byte) 0xA0, 0x00, 0x00, 0x04, 0x52, 0x00, 0x01};
    public static final byte[] MOBILE_TOUCH_AID = new byte[]{(byte) 0xD4, 0x10, 0x00, 0x00, 0x11, 0x4B, 0x54, 0x10, 0x00, 0x01, 0x01, 0x00, 0x01};

    /**
     * Single-byte values used in the APDU code: _00 resets the length byte in getCreditCards, and
     * TAG_FCI_TEMPLATE is the first byte checked in card and select responses.
     */
    public static final byte _00 = (byte) 0x00;
    public static final byte _0F = (byte) 0x0F;
    public static final byte _FF = (byte) 0xFF;
    public static final byte TAG_FCI_TEMPLATE = (byte) 0xA5;
    public static final byte _0C = (byte) 0x0C;
    public static final byte _14 = (byte) 0x14;
    public static final byte _02 = (byte) 0x02;

    /**
     * Opens a channel to aid, checks that the select response ends in 90 00, sends a fixed
     * five-byte command whose last byte asks for 4 bytes, and reads those bytes as an unsigned
     * big-endian balance. The result holds errorCode "0000", errorMsg "Success" and balance, or
     * errorCode "EXCP" with the status word or exception message. The channel is closed in finally
     * on every path, including the early return.
     */
    public JSONObject readBalance(byte[] aid)
    {

        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        JSONObject res = new JSONObject();

        try
        {
            // aid[3] is 0x00 for both TMONEY_AID and CASHBEE_AID, so getTmoneyBalance and
            // getCashbeeBalance both open with P2 0.
            boolean ret = this.service.openChannel(this.regId, aid, (int) aid[3]);
            if (!ret)
            {
                TsmUtil.logError("Payment", "channel opening failed");
                putResult(res, "EXCP", "channel opening failed");

                return res;
            }


            byte[] r = this.service.getSelectResponse(this.regId);

            // 90 00 in the last two bytes is the ISO 7816-4 success status. When r is null,
            // r.length in the else branch throws, and the catch reports EXCP with the exception
            // message.
            if (r != null && ((r[r.length - 2] == (byte) 0x90) && (r[r.length - 1] == (byte) 0x00)))
            {
                TsmUtil.logDebug("Payment", "r: " + TsmUtil.toHexString(r));
                TsmUtil.logDebug("Payment", "r: " + r.length);

                byte[] cmd = new byte[]{(byte) 0x90, (byte) 0x4C, 0x00, 0x00, 0x04};

                byte[] b = this.service.transmitApdu(this.regId, cmd);
                TsmUtil.logDebug("Payment", "r: " + TsmUtil.toHexString(b));
                TsmUtil.logDebug("Payment", "r: " + b.length);

                long balance = 0;

                // big-endian 4-byte balance
                for (int i = 0; i < 4; i++)
                {
                    // Example: b = 00 01 86 A0 gives 0x000186A0 = 100000. Masking with 0xFF keeps
                    // bytes of 0x80 and above from sign-extending into the high bits.
                    balance |= (long) (b[i] & 0xFF) << (4 - i - 1) * 8;
                }


                putResult(res, "0000", "Success");
                res.put("balance", balance);
            }
            else
            {
                // The status word is printed as four hex digits, so bytes 6A 82 give "6A82".
                putResult(res, "EXCP", String.format("%02X%02X", r[r.length - 2], r[r.length - 1]));
            }
        }
        catch (Exception e)
        {

            TsmUtil.logError("Payment", e.getMessage());

            try
            {
                putResult(res, "EXCP", e.getMessage());
            }
            catch (JSONException e2)
            {
                e2.printStackTrace();
            }
        }
        finally
        {
            try
            {
                // Runs even after the early return on a failed open; its errors are dropped so
                // they can't replace the result already built.
                this.service.closeChannel(this.regId);
            }
            catch (Exception e)
            {
            }
        }

        return res;
    }

    public JSONObject getCashbeeBalance()
    {
        return readBalance(CASHBEE_AID);
    }

    public JSONObject getTmoneyBalance()
    {
        return readBalance(TMONEY_AID);
    }


    /**
     * Opens PSE_AID with P2 PSE_AID[3] and takes the AID straight out of the select response: byte
     * 26 is the length and the value starts at offset 27. Success is written before the length
     * check, so a response of 27 bytes or fewer still yields Success, with no aid key.
     */
    public JSONObject getMainCard()
    {

        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        JSONObject res = new JSONObject();

        try
        {
            boolean ret = this.service.openChannel(this.regId, PSE_AID, PSE_AID[3]);
            if (!ret)
            {
                TsmUtil.logError("Payment", "channel opening failed");
                putResult(res, "EXCP", "channel opening failed");

                return res;
            }


            byte[] r = this.service.getSelectResponse(this.regId);

            TsmUtil.logInfo("Payment", "getMainCard, res:" + TsmUtil.toHexString(r));

            putResult(res, "0000", "Success");

            if (r.length > 27)
            {
                res.put("aid", TsmUtil.bytesToHex(r, 27, r[26]));
            }
        }
        catch (Exception e)
        {

            TsmUtil.logError("Payment", e.getMessage());

            try
            {
                putResult(res, "EXCP", e.getMessage());
            }
            catch (JSONException e2)
            {
                e2.printStackTrace();
            }
        }
        finally
        {
            try
            {
                this.service.closeChannel(this.regId);
            }
            catch (Exception e)
            {
            }
        }

        return res;
    }

    public JSONObject getCreditCards()
    {

        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        JSONObject res = new JSONObject();

        try
        {
            boolean ret = this.service.openChannel(this.regId, PSE_AID, PSE_AID[3]);
            if (!ret)
            {
                TsmUtil.logError("Payment", "channel opening failed");
                putResult(res, "EXCP", "channel opening failed");

                return res;
            }

            // Find Card AID start
            byte[] cmd = new byte[]{(byte) 0x00, (byte) 0xCA, (byte) 0x01, (byte) 0x00, (byte) 0x00};

            // The reply's first 20 bytes are read as ten two-byte entries, so a reply shorter than
            // 20 bytes fails on the index and ends in the EXCP catch.
            byte[] r = this.service.transmitApdu(this.regId, cmd);

            TsmUtil.logInfo("Payment", "getCreditCards, getData res:" + TsmUtil.toHexString(r));

            if (r != null && ((r[r.length - 2] == (byte) 0x90) && (r[r.length - 1] == (byte) 0x00)))
            {
                byte[][] mCardAids = new byte[10][2];

                for (int i = 0; i < mCardAids.length; i++)
                {
                    mCardAids[i][0] = r[i * 2];
                    mCardAids[i][1] = r[i * 2 + 1];
                }

                JSONArray aids = new JSONArray();
                for (int i = 0; i < mCardAids.length; i++)
                {
                    // Entries whose second byte is 0 are skipped. For the others the first byte
                    // becomes P2 and Le is reset to 0, because cmd is reused across iterations and
                    // may still hold the previous length.
                    if (mCardAids[i][1] != 0x00)
                    {
                        cmd[3] = mCardAids[i][0];
                        cmd[4] = _00;
                        r = this.service.transmitApdu(this.regId, cmd);
                        if (r != null)
                        {
                            // 6C asks for the command to be repeated with Le equal to the second
                            // byte, so it is sent again with cmd[4] = r[1]; a null reply to the
                            // repeat skips that entry.
                            if (r[0] == (byte) 0x6C)
                            {
                                cmd[4] = r[1];
                                r = this.service.transmitApdu(this.regId, cmd);

                                if (r == null) continue;
                            }

                            // Only replies that start with TAG_FCI_TEMPLATE and end in 90 00 add
                            // an AID, taken from offset 9 with byte 8 as its length. Other replies
                            // are skipped without failing the whole call.
                            if (r[0] == TAG_FCI_TEMPLATE)
                            {
                                if ((r[r.length - 2] == (byte) 0x90) && (r[r.length - 1] == (byte) 0x00))
                                {
                                    aids.put(TsmUtil.bytesToHex(r, 9, r[8]));
                                    TsmUtil.logInfo("Payment", "getCreditCards, mCardAids[" + i + "] SUCCESS!!");
                                }
                            }
                        }
                    }
                }

                putResult(res, "0000", "Success");
                res.put("aids", aids);
            }
            else
            {
                putResult(res, "EXCP", String.format("%02X%02X", r[r.length - 2], r[r.length - 1]));
            }
        }
        catch (Exception e)
        {

            TsmUtil.logError("Payment", e.getMessage());

            try
            {
                putResult(res, "EXCP", e.getMessage());
            }
            catch (JSONException e2)
            {
                e2.printStackTrace();
            }
        }
        finally
        {
            try
            {
                this.service.closeChannel(this.regId);
            }
            catch (Exception e)
            {
            }
        }

        return res;
    }


    /**
     * Walks the select response as BER-TLV and returns the value of the first 4F tag as aid. The
     * result starts as EXCP with message NONE and stays so if the walk reaches the end without a
     * 4F.
     */
    public JSONObject getMainPostPayTrans()
    {

        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        JSONObject res = new JSONObject();

        try
        {
            boolean ret = this.service.openChannel(this.regId, POST_PAY_AID, POST_PAY_AID[3]);
            if (!ret)
            {
                TsmUtil.logError("Payment", "channel opening failed");
                putResult(res, "EXCP", "channel opening failed");

                return res;
            }

            byte[] r = this.service.getSelectResponse(this.regId);

            if (r != null && ((r[r.length - 2] == (byte) 0x90) && (r[r.length - 1] == (byte) 0x00)))
            {
                putResult(res, "EXCP", "NONE");
                int offset = 0;

                while (offset < r.length)
                {
                    // 6F and A5 enclose further tags, so only the tag and length bytes are skipped
                    // to step into their contents.
                    if ((r[offset] == (byte) 0x6F) || (r[offset] == TAG_FCI_TEMPLATE))
                    {
                        offset += 2;
                        continue;
                    }
                    else if (r[offset] == (byte) 0x4F)
                    {  //AID
                        offset++;
                        int aidLength = r[offset];
                        offset++;

                        putResult(res, "0000", "Success");
                        res.put("aid", TsmUtil.bytesToHex(r, offset, aidLength));

                        return res;
                    }
                    else
                    {
                        int vLength;
                        // Any other tag is skipped whole, and a tag whose low five bits are all
                        // set takes two bytes. vLength counts the length byte plus the value: for
                        // 84 07 followed by seven bytes, offset moves from the 07 by 8 to the next
                        // tag.
                        if ((r[offset] & 0x1F) == 0x1F)
                        {		// two-byte tag
                            offset += 2;
                            vLength = r[offset] + 1;
                        }
                        else
                        {
                            offset++;
                            vLength = r[offset] + 1;
                        }
                        offset += vLength;
                    }
                }
            }
            else
            {
                putResult(res, "EXCP", String.format("%02X%02X", r[r.length - 2], r[r.length - 1]));
            }
        }
        catch (Exception e)
        {

            TsmUtil.logError("Payment", e.getMessage());

            try
            {
                putResult(res, "EXCP", e.getMessage());
            }
            catch (JSONException e2)
            {
                e2.printStackTrace();
            }
        }
        finally
        {
            try
            {
                this.service.closeChannel(this.regId);
            }
            catch (Exception e)
            {
            }
        }

        return res;
    }


    /**
     * After a successful select it sends a fixed command with Le 0, repeats it with the length
     * from a 6C reply, then collects consecutive 4F entries from the start of the reply into aids.
     * A reply that doesn't start with 4F gives Success with an empty array.
     */
    public JSONObject getPostPayTransList()
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        JSONObject res = new JSONObject();

        try
        {
            boolean ret = this.service.openChannel(this.regId, POST_PAY_AID, POST_PAY_AID[3]);
            if (!ret)
            {
                TsmUtil.logError("Payment", "channel opening failed");
                putResult(res, "EXCP", "channel opening failed");

                return res;
            }

            byte[] r = this.service.getSelectResponse(this.regId);

            if (r != null && ((r[r.length - 2] == (byte) 0x90) && (r[r.length - 1] == (byte) 0x00)))
            {
                byte[] cmd = new byte[]{(byte) 0x80, (byte) 0x42, (byte) 0x00, (byte) 0x01, (byte) 0x00};

                r = this.service.transmitApdu(this.regId, cmd);
                if (r == null)
                {
                    putResult(res, "EXCP", "response APDU nothing.");
                    return res;
                }

                TsmUtil.logDebug("Payment", "getPostPayTransList, res:" + TsmUtil.toHexString(r));

                if (r[0] == (byte) 0x6C)
                {                //6C += the length of the data to be returned
                    cmd[4] = r[1];
                    r = this.service.transmitApdu(this.regId, cmd);
                    if (r == null)
                    {
                        putResult(res, "EXCP", "response APDU nothing.");
                        return res;
                    }

                    TsmUtil.logDebug("Payment", "getPostPayTransList, res:" + TsmUtil.toHexString(r));
                }

                JSONArray list = new JSONArray();

                // The walk stops at the first other tag or at the two trailing status bytes.
                // Example: 4F 07 plus 7 bytes, twice, then 90 00, is 20 bytes; offset goes 0, 9,
                // 18, and 18 is not below 20 - 2, so two AIDs are collected.
                for (int offset = 0; offset < r.length - 2; )
                {
                    if ((r[offset] == (byte) 0x4F))
                    {  //AID
                        offset++;
                        int aidLength = r[offset];
                        offset++;

                        list.put(TsmUtil.bytesToHex(r, offset, aidLength));
                        offset += aidLength;

                        continue;
                    }

                    break;
                }

                putResult(res, "0000", "Success");
                res.put("aids", list);

                return res;
            }
            else
            {
                putResult(res, "EXCP", String.format("%02X%02X", r[r.length - 2], r[r.length - 1]));
            }
        }
        catch (Exception e)
        {

            TsmUtil.logError("Payment", e.getMessage());

            try
            {
                putResult(res, "EXCP", e.getMessage());
            }
            catch (JSONException e2)
            {
                e2.printStackTrace();
            }
        }
        finally
        {
            try
            {
                this.service.closeChannel(this.regId);
            }
            catch (Exception e)
            {
            }
        }

        return res;
    }

    public JSONObject getCouponsInfoByPartnerAffiliate(byte partnerId, byte affiliateID)
    {
        // The fifth byte, 03, matches the three data bytes after it: partner, affiliate and a zero
        // byte.
        return readCoupons(new byte[]{(byte) 0xA0, (byte) 0xA2, 0x02, 0x05, 0x03, partnerId, affiliateID, (byte) 0x00});
    }

    public JSONObject getCouponsInfoByPartner(byte partnerId)
    {
        // The fifth byte, 02, matches the two data bytes after it: partner and a zero byte.
        return readCoupons(new byte[]{(byte) 0xA0, (byte) 0xA2, 0x02, 0x03, 0x02, partnerId, (byte) 0x00});
    }

    /**
     * Opens MOBILE_TOUCH_AID, sends cmd, and reads the reply as record numbers, one per byte
     * before the status word. FF in the first byte means no coupons and gives errorCode NONE with
     * errorMsg "null". Each record is fetched with P1 set to its number and Le 0x45, that is 69
     * bytes, which matches the last field at offset 68. One failed fetch ends the call with that
     * record's status word and drops the coupons already read.
     */
    public JSONObject readCoupons(byte[] cmd)
    {
        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        JSONObject res = new JSONObject();

        try
        {
            boolean ret = this.service.openChannel(this.regId, MOBILE_TOUCH_AID, MOBILE_TOUCH_AID[3]);
            if (!ret)
            {
                TsmUtil.logError("MobileTouch", "channel opening failed");
                putResult(res, "EXCP", "channel opening failed");

                return res;
            }

            byte[] r = this.service.getSelectResponse(this.regId);

            if (r != null && ((r[r.length - 2] == (byte) 0x90) && (r[r.length - 1] == (byte) 0x00)))
            {
                r = this.service.transmitApdu(this.regId, cmd);

                if (r != null && ((r[r.length - 2] == (byte) 0x90) && (r[r.length - 1] == (byte) 0x00)))
                {

                    if (r[0] == (byte) 0xFF)
                    {
                        putResult(res, "NONE", null);
                        return res;
                    }

                    JSONArray couponList = new JSONArray();

                    for (int i = 0; i < r.length - 2; i++)
                    {
                        byte recordNumber = r[i];
                        byte[] select = new byte[]{(byte) 0x00, (byte) 0xB2, recordNumber, (byte) 0x14, (byte) 0x45};

                        byte[] recordResponse = this.service.transmitApdu(this.regId, select);
                        if (recordResponse != null && ((recordResponse[recordResponse.length - 2] == (byte) 0x90) && (recordResponse[recordResponse.length - 1] == (byte) 0x00)))
                        {
                            JSONObject coupon = new JSONObject();

                            // Fixed offsets in the 69-byte record, laid back to back: franchiseID
                            // covers bytes 2 to 11, id 12 to 21, attribute 22 and 23, validity 24
                            // to 31, name 32 to 51.
                            coupon.put("partnerId", TsmUtil.bytesToHex(recordResponse, 0, 1));								// PartnerID
                            coupon.put("affiliateID", TsmUtil.bytesToHex(recordResponse, 1, 1));							// AffiliateID
                            coupon.put("franchiseID", TsmUtil.bytesToHex(recordResponse, 2, 10));						// FranchiseID
                            coupon.put("id", TsmUtil.bytesToHex(recordResponse, 12, 10));								// ID

                            byte[] attribute = new byte[]{recordResponse[22], recordResponse[23]};
                            coupon.put("attribute", TsmUtil.toHexString(attribute));						// Attribute

                            String validityDate = TsmUtil.bytesToHex(recordResponse, 24, 8);
                            coupon.put("validityDate", validityDate);						// ValidityDate

                            coupon.put("name", TsmUtil.bytesToHex(recordResponse, 32, 20));						// Name
                            coupon.put("discount", TsmUtil.bytesToHex(recordResponse, 52, 3));					// Discount
                            coupon.put("adjustmentId", TsmUtil.bytesToHex(recordResponse, 55, 3));		        // AdjustmentID
                            // Four bytes read as an unsigned hex number: 00 00 13 88 gives
                            // "00001388", which parses to 5000.
                            coupon.put("basePayment", Long.parseLong(TsmUtil.bytesToHex(recordResponse, 58, 4), 16));		    // BasePayment
                            coupon.put("status", TsmUtil.bytesToHex(recordResponse, 62, 1));					    // Status
                            coupon.put("count", TsmUtil.bytesToHex(recordResponse, 63, 1));							// Count
                            coupon.put("authCode", TsmUtil.bytesToHex(recordResponse, 64, 3));                     // AuthCode
                            coupon.put("extendLocation", TsmUtil.bytesToHex(recordResponse, 67, 1));
                            coupon.put("extendNo", TsmUtil.bytesToHex(recordResponse, 68, 1));

                            // ValidityDate
                            coupon.put("startValidityDate", validityDate.substring(0, 8));			// StrtVaildDate
                            coupon.put("endValidityDate", validityDate.substring(8, 16));			// EndVaildDate

                            // Attribute
                            coupon.put("useCondition", (attribute[0] & 0xE0) >> 5); 						// UseCondition
                            coupon.put("discountType", (attribute[0] & (byte) 0x10) >> 4); 						// DiscountType
                            coupon.put("isUsePoint", (attribute[0] & (byte) 0x08) != (byte) 0); 				    // isUsePoint
                            coupon.put("isUseMileage", (attribute[0] & (byte) 0x04) != (byte) 0); 				// isUseMileage
                            coupon.put("isUseMembership", (attribute[0] & (byte) 0x02) != (byte) 0); 		    	// isUseMembership
                            coupon.put("isDupUse", (attribute[0] & (byte) 0x01) != (byte) 0); 				    // isDupUse
                            // (byte) 0x80 widens to 0xFFFFFF80, yet the test still depends only on
                            // bit 7, because a sign-extended byte copies bit 7 into the high bits.
                            coupon.put("isSelected", (attribute[1] & (byte) 0x80) != (byte) 0); 				// isSelected
                            coupon.put("useType", (attribute[1] & (byte) 0x60) >> 5);  							// useType
                            coupon.put("useLimit", (attribute[1] & (byte) 0x1C) >> 2); 							// useLimit
                            coupon.put("isEvent", (attribute[1] & (byte) 0x02) >> 1 != (byte) 0); 				// isEvent
                            // isIssue is true when bit 0 of the second byte is clear, the reverse
                            // of the other flags.
                            coupon.put("isIssue", (attribute[1] & (byte) 0x01) == (byte) 0); 				    // isIssue

                            couponList.put(coupon);
                        }
                        else
                        {

                            putResult(res, "EXCP", String.format("%02X%02X", recordResponse[recordResponse.length - 2], recordResponse[recordResponse.length - 1]));
                            return res;
                        }
                    }

                    putResult(res, "0000", "Success");
                    res.put("coupons", couponList);
                }
                else
                {
                    putResult(res, "EXCP", String.format("%02X%02X", r[r.length - 2], r[r.length - 1]));
                }
            }
            else
            {
                putResult(res, "EXCP", String.format("%02X%02X", r[r.length - 2], r[r.length - 1]));
            }
        }
        catch (Exception e)
        {

            TsmUtil.logError("MobileTouch", e.getMessage());

            try
            {
                putResult(res, "EXCP", e.getMessage());
            }
            catch (JSONException e2)
            {
                e2.printStackTrace();
            }
        }
        finally
        {
            try
            {
                this.service.closeChannel(this.regId);
            }
            catch (Exception e)
            {
            }
        }

        return res;
    }


    /**
     * Reads a single record with P1 set to partnerId and Le 0x2C, that is 44 bytes, which matches
     * the last field at offset 43. FF in the first byte means no membership and gives errorCode
     * NONE.
     */
    public JSONObject getMembershipByPartner(byte partnerId)
    {

        if (this.service == null)
        {
            throw new IllegalStateException("service not connected");
        }

        JSONObject res = new JSONObject();

        try
        {
            boolean ret = this.service.openChannel(this.regId, MOBILE_TOUCH_AID, MOBILE_TOUCH_AID[3]);
            if (!ret)
            {
                TsmUtil.logError("MobileTouch", "channel opening failed");
                putResult(res, "EXCP", "channel opening failed");

                return res;
            }

            byte[] r = this.service.getSelectResponse(this.regId);

            if (r != null && ((r[r.length - 2] == (byte) 0x90) && (r[r.length - 1] == (byte) 0x00)))
            {

                byte[] cmd = new byte[]{(byte) 0x00, (byte) 0xB2, partnerId, (byte) 0x0C, (byte) 0x2C};

                r = this.service.transmitApdu(this.regId, cmd);

                if (r != null && ((r[r.length - 2] == (byte) 0x90) && (r[r.length - 1] == (byte) 0x00)))
                {

                    if (r[0] == (byte) 0xFF)
                    {
                        putResult(res, "NONE", null);
                        return res;
                    }

                    // A fresh object replaces res, so the fields below plus the final errorCode
                    // and errorMsg form the whole result.
                    res = new JSONObject();

                    res.put("partnerId", TsmUtil.bytesToHex(r, 0, 1));								// PartnerID
                    res.put("affiliateID", TsmUtil.bytesToHex(r, 1, 1));							// AffiliateID
                    String track2 = TsmUtil.bytesToHex(r, 2, 20);
                    res.put("track", track2);
                    res.put("status", TsmUtil.bytesToHex(r, 22, 1));								// Status
                    res.put("name", TsmUtil.bytesToHex(r, 23, 20));								// Name
                    res.put("extend", TsmUtil.bytesToHex(r, 43, 1));								// EXTEND

                    // The track hex text is split at "D". With exactly two parts the first becomes
                    // memNumber, and the second gives expire from its first 4 characters and cvc
                    // from the next 3: "1234D2512999" gives 1234, 2512 and 999. Any other count of
                    // parts leaves these keys out, and a second part under 7 characters throws and
                    // ends in EXCP.
                    String[] splitTrack = track2.split("D");
                    if (splitTrack.length == 2)
                    {
                        res.put("memNumber", splitTrack[0]);
                        res.put("expire", splitTrack[1].substring(0, 4));
                        res.put("cvc", splitTrack[1].substring(4, 7));
                    }

                    putResult(res, "0000", "Success");
                    return res;
                }
                else
                {

                    putResult(res, "EXCP", String.format("%02X%02X", r[r.length - 2], r[r.length - 1]));

                }
            }
            else
            {
                putResult(res, "EXCP", String.format("%02X%02X", r[r.length - 2], r[r.length - 1]));
            }
        }
        catch (Exception e)
        {

            TsmUtil.logError("MobileTouch", e.getMessage());

            try
            {
                putResult(res, "EXCP", e.getMessage());
            }
            catch (JSONException e2)
            {
                e2.printStackTrace();
            }
        }
        finally
        {
            try
            {
                this.service.closeChannel(this.regId);
            }
            catch (Exception e)
            {
            }
        }

        return res;
    }




}
