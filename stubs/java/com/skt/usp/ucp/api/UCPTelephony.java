package com.skt.usp.ucp.api;

import android.content.Context;

import com.skt.usp.SeioAgent;
import com.skt.usp.tools.common.UCPException;
import com.skt.usp.ucp.UCPComponent;

/**
 * Stand-in for the USP library's telephony component (the library can't be had here): the
 * identifiers the agent reads from the device.
 */
public class UCPTelephony extends UCPComponent {
    private static UCPTelephony instance;

    private UCPTelephony(Context context) {
        super(context);
    }

    public static synchronized UCPTelephony getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new UCPTelephony(context);
        }
        return instance;
    }

    public String ucpGetSimSerialNumber() throws UCPException {
        checkConnected();
        return SeioAgent.telephony(context).getSimSerialNumber();
    }

    public String ucpGetImei() throws UCPException {
        checkConnected();
        return SeioAgent.telephony(context).getImei();
    }

    public String ucpGetSubscriberId() throws UCPException {
        checkConnected();
        return SeioAgent.telephony(context).getSubscriberId();
    }

    /** Asks the agent to refresh the USIM's elementary files. */
    public void reqEFRefresh() {
        SeioAgent.refreshEF();
    }
}
