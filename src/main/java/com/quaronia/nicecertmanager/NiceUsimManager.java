/*
 * Collects SIM and device identifiers for the phone's carrier and hands them to a DeviceInfoCb as
 * a JSON string carrying a "result" code. The constructor checks the OS level, SIM state and
 * carrier. On Android 10 (Q) and later, for any of the three recognised carriers, it creates that
 * carrier's manager and polls the manager's result code once a second on a Timer. On older
 * versions, with no SIM, with an unrecognised carrier, or after an exception, it schedules one
 * task a second later that records a fixed code. Whichever task ends the wait calls endcallback,
 * which builds the JSON through usimDeviceInfo, stores it and signals the callback. The state set
 * by initialize (modernOs, exceptionCheck and the carrier manager) decides how every later getter
 * answers.
 */
package com.quaronia.nicecertmanager;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quaronia.nicecertmanager.utils.DeviceInfoCb;
import com.quaronia.nicecertmanager.utils.KTManager;
import com.quaronia.nicecertmanager.utils.LGUManager;
import com.quaronia.nicecertmanager.utils.SKTManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class NiceUsimManager{

    private Context mContext;
    /**
     * Signalled with deviceInfo(true) once the JSON is ready. If it is null, endcallback does
     * nothing, so deviceInfo is never built and getDeviceInfo keeps answering "01".
     */
    private DeviceInfoCb niceUsimCallback;
    /**
     * Only the manager for the detected carrier is created, and only when modernOs is true; the
     * other two stay null. Each use below sits behind the same carrier and modernOs checks, and
     * exceptions from a null manager land in the surrounding catch blocks.
     */
    private SKTManager sm;
    private KTManager km;
    private LGUManager lm;
    /**
     * JSON built by usimDeviceInfo when the wait ends. It is null until then, and getDeviceInfo
     * answers that case with "01".
     */
    private String deviceInfo;
    /**
     * Keys passed unchanged to the matching carrier manager's constructor.
     */
    private String sktKey ="";
    private String ktKey = "";
    private String lguKey = "";
    /**
     * Holds the task scheduled last. The polling tasks read this field to cancel themselves, so
     * each path assigns it before calling schedule.
     */
    private TimerTask timerTask;
    /**
     * True from API level 29 (Q) upward. osVerCheck sets it as the first step of initialize,
     * before any branch or getter reads it.
     */
    public boolean modernOs;
    private String resultCode = "";
    /**
     * Set by any catch in initialize. usimDeviceInfo then returns only a result of "01" and reads
     * no identifiers.
     */
    private boolean exceptionCheck = false;
    /**
     * Counts polling runs. It is reset to 0 before each poll starts, and the poll ends on a fixed
     * run number.
     */
    private int count;
    /**
     * Set when a poll sees "00". The first and third carrier polls skip their result checks once
     * it is set.
     */
    private boolean timerFlag = false;


    /**
     * Stores the inputs and starts detection at once. The callback fires later from a Timer
     * thread, never from inside this constructor, so callers must wait for it before reading
     * getDeviceInfo.
     */
    public NiceUsimManager (DeviceInfoCb callback,Context context,String sktKey,String ktKey,String lguKey) {
        mContext = context;
        niceUsimCallback = callback;
        this.sktKey = sktKey;
        this.ktKey = ktKey;
        this.lguKey = lguKey;
        initialize();
    }

    /**
     * Builds and stores the JSON before signalling, so a callback that calls getDeviceInfo already
     * sees the new string. On Android 10 and above it then calls the current carrier manager's
     * finish method.
     */
    private void endcallback() {
        if (niceUsimCallback != null) {
            deviceInfo = usimDeviceInfo();
            niceUsimCallback.deviceInfo(true);
            if (modernOs) {
                finishNiceUsimManager();
            }
        }
    }

    /**
     * Picks the manager by asking getTelecom again. Any exception, including one from a manager
     * that was never created, is swallowed so endcallback still completes.
     */
    private void finishNiceUsimManager() {
        try{
        if (isUsim()) {
            if(modernOs){
                if (getTelecom().equals("skt")) {
                    sm.finishSKT();
                } else if (getTelecom().equals("kt")) {
                    km.finishKT();
                } else if (getTelecom().equals("lgt")) {
                    lm.finishLGU();
                }
            }
        }
        }catch (Exception ignored){}
    }

    /**
     * Every SIM state other than absent counts as present, including locked or not-ready states.
     */
    private boolean isUsim(){
        if(getTelephonyManager().getSimState() != TelephonyManager.SIM_STATE_ABSENT){
            return true;
        }else{
            return false;
        }
    }


    private void osVerCheck(){
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.Q) {
            modernOs = true;
        }else{
            modernOs = false;
        }
    }

    private void setResultCodeNICE(String code){
        resultCode = code;
    }



    /**
     * Sets up exactly one timer. For the three recognised carriers on Android 10 and above it is a
     * repeating one-second poll of the carrier manager; in every other case it is a single task
     * after one second that records a fixed code. Each path ends in endcallback.
     */
    private void initialize() {
        osVerCheck();
        try {
            // A missing SIM skips carrier detection and leads to code "16" after one second.
            if(isUsim()) {
                if (getTelecom().equals("skt")) {
                    if (modernOs) {
                        // The poll below reads this manager's result code, so the manager must
                        // exist before the timer is scheduled.
                        sm = new SKTManager(mContext, sktKey);
                        Timer timer = new Timer();
                        count = 0;
                        // Poll the carrier manager every second until it reports a result or the count runs out
                        timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                count++;
                                if (!timerFlag) {
                                    // Only "15", "11", "01" and "00" end the poll early. Any other
                                    // value keeps it running until the tenth run.
                                    if (sm.getResultCodeSK().equals("15")) {
                                        setResultCodeNICE("15");
                                        // Cancelling the timer from inside its own task lets this
                                        // run finish but stops later runs. endcallback then runs
                                        // on the timer thread.
                                        timer.cancel();
                                        timerTask.cancel();
                                        endcallback();
                                    } else if (sm.getResultCodeSK().equals("11")) {
                                        setResultCodeNICE("11");
                                        timer.cancel();
                                        timerTask.cancel();
                                        endcallback();
                                    } else if (sm.getResultCodeSK().equals("01")) {
                                        setResultCodeNICE("01");
                                        timer.cancel();
                                        timerTask.cancel();
                                        endcallback();
                                    } else if (sm.getResultCodeSK().equals("00")) {
                                        // Setting the flag before cancelling keeps any later run
                                        // from re-checking the code.
                                        timerFlag = true;
                                        setResultCodeNICE("00");
                                        timer.cancel();
                                        timerTask.cancel();
                                        endcallback();
                                    }
                                }

                                // This check follows the result-code check in the same run, so the
                                // poll ends on the tenth run whatever result the manager holds by
                                // then.
                                // cancel() answers false when a result above already ended the
                                // poll in this run.
                                if (count == 10 && timerTask.cancel()) {
                                    timer.cancel();
                                    endcallback();
                                }

                            }
                        };
                        // A delay of 0 makes the first check immediate, with one check per second
                        // after that. The tenth run therefore comes about nine seconds after
                        // start.
                        timer.schedule(timerTask, 0, 1000);
                    } else {
                        // Below Android 10 no manager is created. After one second the code is
                        // "00", and usimDeviceInfo reads the identifiers straight from
                        // TelephonyManager.
                        Timer timer = new Timer();
                        timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                // Cancelling this one-shot timer lets its background thread end
                                // once the run finishes.
                                timer.cancel();
                                setResultCodeNICE("00");
                                endcallback();
                            }
                        };
                        timer.schedule(timerTask, 1000);}
                }else if(getTelecom().equals("kt")) {
                    if (modernOs) {
                        // The second carrier uses the same poll. Its early codes are "15", "18",
                        // "01" and "00", and it has no timerFlag guard on the checks.
                        km = new KTManager(mContext, ktKey);
                        Timer timer = new Timer();
                        count = 0;
                        timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                count++;
                                if (km.getResultCodeKT().equals("15")) {
                                    setResultCodeNICE("15");
                                    timer.cancel();
                                    timerTask.cancel();
                                    endcallback();
                                } else if (km.getResultCodeKT().equals("18")) {
                                    setResultCodeNICE("18");
                                    timer.cancel();
                                    timerTask.cancel();
                                    endcallback();
                                } else if (km.getResultCodeKT().equals("01")) {
                                    setResultCodeNICE("01");
                                    timer.cancel();
                                    timerTask.cancel();
                                    endcallback();
                                } else {
                                    if (km.getResultCodeKT().equals("00")) {
                                        timerFlag = true;
                                        setResultCodeNICE("00");
                                        timer.cancel();
                                        timerTask.cancel();
                                        endcallback();
                                     }
                                }
                                // cancel() answers false when a result above already ended the
                                // poll in this run.
                                if (count == 10 && timerTask.cancel()) {
                                    timer.cancel();
                                    endcallback();
                                    setResultCodeNICE("01");
                                }

                            }
                        };
                        // Same schedule as the first carrier: first check at once, then one per
                        // second.
                        timer.schedule(timerTask, 0, 1000);
                    } else {
                        Timer timer = new Timer();
                        timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                setResultCodeNICE("00");
                                endcallback();
                            }
                        };
                        timer.schedule(timerTask, 1000);
                    }
                }else if(getTelecom().equals("lgt")) {
                    if (modernOs) {
                        // The third carrier's poll ends early only on "15", "01" or "00".
                        lm = new LGUManager(mContext, lguKey);
                        Timer timer = new Timer();
                        count = 0;
                        timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                count++;
                                if (!timerFlag) {
                                    if (lm.getResultCodeLGU().equals("15")) {
                                        setResultCodeNICE("15");
                                        timer.cancel();
                                        timerTask.cancel();
                                        endcallback();
                                    } else if (lm.getResultCodeLGU().equals("01")) {
                                        setResultCodeNICE("01");
                                        timer.cancel();
                                        timerTask.cancel();
                                        endcallback();
                                    } else if (lm.getResultCodeLGU().equals("00")) {
                                        timerFlag = true;
                                        setResultCodeNICE("00");
                                        timer.cancel();
                                        timerTask.cancel();
                                        endcallback();
                                    }
                                }
                                // This carrier gets up to sixty runs, about a minute, before the
                                // wait ends, against ten runs for the other two.
                                if (count == 60 && timerTask.cancel()) {
                                    setResultCodeNICE("01");
                                    timer.cancel();
                                    endcallback();
                                    setResultCodeNICE("01");
                                }
                            }
                        };
                        // With a delay of 0 the sixtieth run comes about fifty-nine seconds after
                        // start.
                        timer.schedule(timerTask, 0, 1000);
                    } else {
                        Timer timer = new Timer();
                        timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                setResultCodeNICE("00");
                                endcallback();
                            }
                        };
                        timer.schedule(timerTask, 1000);
                    }
                }else{
                    // A SIM is present but the operator name matches none of the three.
                    // usimDeviceInfo also puts "10" in the result for this case.
                    Timer timer = new Timer();
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            setResultCodeNICE("10");
                            endcallback();
                        }
                    };
                    timer.schedule(timerTask, 1000);
                }
            }else{
                // No SIM. usimDeviceInfo reaches the same "16" by its own isUsim check.
                Timer timer = new Timer();
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        setResultCodeNICE("16");
                        endcallback();
                    }
                };
                timer.schedule(timerTask, 1000);
            }

        } catch(SecurityException ignored){
            // Each catch schedules the same one-second task with its own code. Because
            // exceptionCheck is set, the JSON result is "01" in every case.
            exceptionCheck = true;
            Timer timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    setResultCodeNICE("17");
                    endcallback();
                }
            };
            timer.schedule(timerTask, 1000);
        }  catch (IllegalArgumentException ignored) {
            exceptionCheck = true;
            Timer timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    setResultCodeNICE("01");
                    endcallback();
                }
            };
            timer.schedule(timerTask, 1000);
        } catch (NullPointerException ignored) {
            exceptionCheck = true;
            Timer timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    setResultCodeNICE("01");
                    endcallback();
                }
            };
            timer.schedule(timerTask, 1000);
          } catch(Exception ignored) {
            exceptionCheck = true;
            Timer timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    setResultCodeNICE("01");
                    endcallback();
                }
            };
            timer.schedule(timerTask, 1000);
          }

    }

    /**
     * Matches the network operator name exactly and case-sensitively against three names,
     * returning one of three short carrier codes or "other". An empty name or any other spelling
     * gives "other". Every getter calls this again rather than storing the answer, so each call
     * asks the system afresh.
     */
    public String getTelecom() {
        String defaultStr = "other";
        String networkOperator = getTelephonyManager().getSimOperator();
        String networkOperatorName = getTelephonyManager().getNetworkOperatorName();
        if(networkOperator != null){
            if(networkOperator.length()==0){
                defaultStr = "other";
            }
        }
        if(networkOperatorName.equals("KT")){
            defaultStr = "kt";
        }else if(networkOperatorName.equals("SKTelecom")){
            defaultStr = "skt";
        }else if(networkOperatorName.equals("LG U+")) {
            defaultStr = "lgt";
        }else{
            defaultStr = "other";
        }
        return defaultStr ;
    }

    /**
     * Fetched from the context on each call; nothing is cached.
     */
    private TelephonyManager getTelephonyManager(){
        return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * On Android 10 and above the value comes from the carrier manager. Below that it comes from
     * TelephonyManager, through getImei on API 26 (O) and up and getDeviceId before that. Any
     * exception, including a missing permission or an absent manager, gives an empty string.
     */
    private String getImei() {
        int sdkVersion = Build.VERSION.SDK_INT;
        try {
            if (getTelecom().equals("skt")) {
                if(modernOs) {
                    return sm.getImei();
                }else{
                    if (sdkVersion >= Build.VERSION_CODES.O) {
                        return getTelephonyManager().getImei();
                    } else {
                        return getTelephonyManager().getDeviceId();
                    }
                }
            } else if (getTelecom().equals("kt")) {
                if(modernOs) {
                    // The second carrier's manager may answer with a code instead of an IMEI. "15"
                    // and "18" pass through so usimDeviceInfo can report them, and "01" and "20"
                    // become empty. Any other value is kept only if it has 15 characters, the
                    // length of an IMEI, so a 14-character value returns "".
                    if (km.getImei().equals("01")) {
                        return "";
                    } else if (km.getImei().equals("15")) {
                        return "15";
                    } else if (km.getImei().equals("18")) {
                        return "18";
                    } else if (km.getImei().equals("20")) {
                        return "";
                    } else {
                        if (km.getImei().length() == 15) {
                            return km.getImei();
                        }
                        return "";
                    }
                }else{
                    if (sdkVersion >= Build.VERSION_CODES.O) {
                        return getTelephonyManager().getImei();
                    } else {
                        return getTelephonyManager().getDeviceId();
                    }
                }
            } else if (getTelecom().equals("lgt")) {
                if(modernOs) {
                    return lm.getImei();
                }else {
                    if (sdkVersion >= Build.VERSION_CODES.O) {
                        return getTelephonyManager().getImei();
                    } else {
                        return getTelephonyManager().getDeviceId();
                    }
                }
            } else {
                return "";
            }
        } catch (Exception ignored) {
          return "";
        }
    }

    /**
     * Returns the subscriber ID. It returns an empty string for the second carrier on Android 10
     * and above, for an unrecognised carrier, or when a SecurityException is thrown. Other
     * exceptions propagate to usimDeviceInfo, whose catch turns them into result "01".
     */
    private String getImsi() {
        String subscriberId = "";
        try {
            if (getTelecom().equals("skt")) {
                if(modernOs) {
                    subscriberId = sm.getImsi();
                }else{
                    subscriberId = getTelephonyManager().getSubscriberId();
                }
            } else if (getTelecom().equals("kt")) {
                if(modernOs) {
                    subscriberId = "";
                }else{
                    subscriberId = getTelephonyManager().getSubscriberId();
                }
            } else if (getTelecom().equals("lgt")) {
                if(modernOs) {
                    subscriberId = lm.getImsi();
                }else {
                    subscriberId = getTelephonyManager().getSubscriberId();
                }
            }
        } catch(SecurityException ignored) {

        }
        return subscriberId;
    }

    /**
     * "01" is the start value. It comes back for an unrecognised carrier, for a null or empty
     * serial below Android 10, and on any exception. usimDeviceInfo reads "01" as a failed read
     * and leaves out the iccid key.
     */
    private String getIccid() {
        String simSerialNumber = "01";
        try {
            if (getTelecom().equals("skt")) {
                if(modernOs) {
                    // On Android 10 and above the manager's value is passed through without the
                    // null/empty test used on older versions.
                    simSerialNumber = sm.getIccid();
                }else {

                    if (getTelephonyManager().getSimSerialNumber() == null || getTelephonyManager().getSimSerialNumber().isEmpty()) {
                        return "01";
                    } else {
                        simSerialNumber = getTelephonyManager().getSimSerialNumber();
                    }
                }
            } else if (getTelecom().equals("kt")) {
                if(modernOs) {
                    simSerialNumber = km.getIccid();
                }else{
                    if (getTelephonyManager().getSimSerialNumber() == null || getTelephonyManager().getSimSerialNumber().isEmpty()) {
                        return "01";
                    } else {
                        simSerialNumber = getTelephonyManager().getSimSerialNumber();
                    }
                }
            } else if (getTelecom().equals("lgt")) {
                if(modernOs) {
                    simSerialNumber = lm.getIccid();
                }else {

                    if (getTelephonyManager().getSimSerialNumber() == null || getTelephonyManager().getSimSerialNumber().isEmpty()) {
                        return "01";
                    } else {
                        simSerialNumber = getTelephonyManager().getSimSerialNumber();
                    }
                }
            }

        } catch(Exception e) {

        }
        return simSerialNumber;
    }


    /**
     * Works in two stages. First it settles the "result" code; several failures return a JSON
     * holding only that code. Then it adds the optional fields mobileco, mobileno, imei, iccid and
     * imsi, each only when non-empty. Checks run in order: exceptionCheck, then absent SIM, then
     * the carrier's own codes. Every getter is called afresh, so the system is queried several
     * times per field.
     */
    private String usimDeviceInfo(){
        try {
            JSONObject jsonObj = new JSONObject();
            if(exceptionCheck){
                jsonObj.put("result","01");
                return jsonObj.toString();
            }
            if(!isUsim()){
                jsonObj.put("result", "16");
                return jsonObj.toString();
            }

            if (getTelecom().equals("skt")) {
               if(modernOs){
                   // On Android 10 and above the manager's current code decides. "15" and "11" end
                   // early; otherwise a failed ICCID read gives "01", and any other non-empty code
                   // is copied through. For example, a manager still holding "07" when the poll
                   // timed out gives result "07", followed by the identifier fields.
                   if(sm.getResultCodeSK().equals("15")){
                       jsonObj.put("result",  "15");
                       return jsonObj.toString();
                   }else if(sm.getResultCodeSK().equals("11")){
                       jsonObj.put("result", "11");
                       return jsonObj.toString();
                   }else{
                       if(getIccid().equals("01")){
                           jsonObj.put("result", "01");
                           return jsonObj.toString();
                       }
                       if(sm.getResultCodeSK().equals("00")){
                           jsonObj.put("result", "00");
                       }else{
                           if(sm.getResultCodeSK()==null || sm.getResultCodeSK()==""){
                               jsonObj.put("result", "01");
                               return jsonObj.toString();
                           }else{
                               jsonObj.put("result", sm.getResultCodeSK());
                           }
                       }
                   }

               }else{
                   // Below Android 10 only the ICCID read decides between "01" and "00".
                   if(getIccid().equals("01")){
                       jsonObj.put("result", "01");
                       return jsonObj.toString();
                   }
                   jsonObj.put("result", "00");
               }
            }else if (getTelecom().equals("kt")) {
                if(modernOs){
                    if(km.getResultCodeKT().equals("15")){
                        jsonObj.put("result", "15");
                        return jsonObj.toString();
                    }else if(km.getResultCodeKT().equals("18")){
                        jsonObj.put("result", "18");
                        return jsonObj.toString();
                    }else{
                        // For the second carrier the IMEI getter can return "15" or "18". They are
                        // checked here so they become the result instead of an imei field.
                        if(getImei().equals("15")){
                            jsonObj.put("result", "15");
                            return jsonObj.toString();
                        }
                        if(getImei().equals("18")){
                            jsonObj.put("result", "18");
                            return jsonObj.toString();
                        }
                        if(getIccid().equals("01")){
                            jsonObj.put("result", "01");
                            return jsonObj.toString();
                        }
                        if(km.getResultCodeKT().equals("00")){
                            jsonObj.put("result", "00");
                        }else{
                            if(km.getResultCodeKT()==null || km.getResultCodeKT()==""){
                                jsonObj.put("result", "01");
                                return jsonObj.toString();
                            }else{
                                jsonObj.put("result", km.getResultCodeKT());
                            }
                        }
                    }
                }else{
                    if(TextUtils.isEmpty(getIccid())){
                        jsonObj.put("result", "01");
                        return jsonObj.toString();
                    }else{
                        jsonObj.put("result", "00");
                    }
                }
            }else if (getTelecom().equals("lgt")) {
                if(modernOs){
                    // The third carrier has one early code, "15", then the same ICCID and
                    // copy-through steps as the first.
                    if(lm.getResultCodeLGU().equals("15")){
                        jsonObj.put("result", "15");
                        return jsonObj.toString();
                    }else {
                        if(getIccid().equals("01")){
                            jsonObj.put("result", "01");
                            return jsonObj.toString();
                        }
                        if(lm.getResultCodeLGU().equals("00")){
                            jsonObj.put("result", "00");
                        }else{
                            if(lm.getResultCodeLGU()==null || lm.getResultCodeLGU()==""){
                                jsonObj.put("result", "01");
                                return jsonObj.toString();
                            }else{
                                jsonObj.put("result", lm.getResultCodeLGU());
                            }
                        }
                    }
                }else{
                    if(TextUtils.isEmpty(getIccid())){
                        jsonObj.put("result", "01");
                        return jsonObj.toString();
                    }else{
                        jsonObj.put("result", "00");
                    }
                }
            } else if (getTelecom().equals("other")) {
                jsonObj.put("result", "10");
            }
            if(!TextUtils.isEmpty(getTelephonyManager().getNetworkOperatorName())){
                jsonObj.put("mobileco", getTelephonyManager().getNetworkOperatorName());
            }
            // A SecurityException from any read here, such as the phone number, makes the whole
            // answer "17" and drops the fields already gathered.
            if(!TextUtils.isEmpty(getTelephonyManager().getLine1Number())){
                jsonObj.put("mobileno", getTelephonyManager().getLine1Number());
            }
            if(!TextUtils.isEmpty(getImei())) {
                jsonObj.put("imei", getImei());
            }
            // An ICCID of "01" is left out because it marks a failed read.
            if(!TextUtils.isEmpty(getIccid())&& !getIccid().equals("01")) {
                jsonObj.put("iccid", getIccid());
            }
             if(!TextUtils.isEmpty(getImsi())) {
                jsonObj.put("imsi", getImsi());
            }

            return  jsonObj.toString();
        } catch (JSONException ignored) {
            return "{\"result\":\"01\"}";
        } catch (SecurityException ignored){
            return "{\"result\":\"17\"}";
        } catch (Exception ignored){
            return "{\"result\":\"01\"}";
        }
    }


    /**
     * Returns the JSON stored by endcallback. Before the wait ends, or when no callback was given,
     * it answers "01".
     */
    public String getDeviceInfo(){
        if(!TextUtils.isEmpty(deviceInfo)){
            return deviceInfo;
        }else{
            return "{\"result\":\"01\"}";
        }
    }

}
