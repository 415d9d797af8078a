package com.kt.ollehusimmanager.otaclient;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Stand-in for KT's USIM library (com.kt.ollehusimmanager.otaclient, not to be had here), talking
 * to the OllehUsimAgent stand-in over the simulated device. Result codes: 0, AGENT_MISSING (agent
 * not installed), AGENT_OLD (agent too old), KEY_REFUSED (partner key not registered),
 * NO_PRIVILEGE (the app holds no carrier privilege), NOT_CONNECTED.
 */
public class UsimLib {
    public static final long OK = 0;
    public static final long AGENT_MISSING = 7000;
    public static final long AGENT_OLD = 7004;
    public static final long KEY_REFUSED = 7401;
    public static final long NO_PRIVILEGE = 7700;
    public static final long NOT_CONNECTED = 7900;
    public static final int PRIVILEGE_ANSWER = 200;

    private Context context;
    private byte[] handle = null;
    private boolean connected = false;
    private String versionName = "";
    private int nextChannel = 1;

    /** Binds the agent; the connection is told on the main thread. */
    public void UFIN_Initialize(Context context, String key, boolean autoConnect, final UFinConnection connection) {
        this.context = context.getApplicationContext();
        long result;
        try {
            android.content.pm.PackageInfo agent = context.getPackageManager().getPackageInfo(OllehUsimAgent.PACKAGE, 0);
            versionName = agent.versionName == null ? "" : agent.versionName;
            result = agent.versionCode < OllehUsimAgent.MIN_VERSION_CODE ? AGENT_OLD : OllehUsimAgent.accepts(key) ? OK : KEY_REFUSED;
        } catch (PackageManager.NameNotFoundException e) {
            result = AGENT_MISSING;
        }
        connected = result == OK;
        final long answer = result;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (answer == OK) {
                connection.onServiceConnected();
            } else {
                connection.onServiceConnectFail(String.valueOf(answer));
            }
        });
    }

    public void UFIN_Finalize() {
        connected = false;
        handle = null;
    }

    public long UFIN_GetVersion(StringBuilder version) {
        if (!connected) {
            return NOT_CONNECTED;
        }
        version.append(versionName);
        return OK;
    }

    public long UFIN_GetHandle(byte[] buffer, int[] length) {
        if (!connected) {
            return NOT_CONNECTED;
        }
        handle = new byte[buffer.length];
        new SecureRandom().nextBytes(handle);
        System.arraycopy(handle, 0, buffer, 0, handle.length);
        length[0] = handle.length;
        return OK;
    }

    private boolean valid(byte[] buffer) {
        return connected && handle != null && java.util.Arrays.equals(handle, buffer);
    }

    public long UFIN_Open(byte[] buffer, byte[] channelNumber, int[] length) {
        if (!valid(buffer)) {
            return NOT_CONNECTED;
        }
        channelNumber[0] = (byte) nextChannel;
        length[0] = 1;
        nextChannel = nextChannel % 3 + 1;
        return OK;
    }

    public long UFIN_Close(byte[] buffer, byte channelNumber) {
        return valid(buffer) ? OK : NOT_CONNECTED;
    }

    /** Only MANAGE CHANNEL (open) is answered: the channel number and 90 00. */
    public long UFIN_Transmit(byte[] buffer, byte[] command, int commandLength, byte[] response, int[] responseLength) {
        if (!valid(buffer)) {
            return NOT_CONNECTED;
        }
        if (commandLength >= 4 && command[1] == 0x70 && command[2] == 0x00) {
            response[0] = (byte) nextChannel;
            response[1] = (byte) 0x90;
            response[2] = 0x00;
            responseLength[0] = 3;
        } else {
            response[0] = 0x6D;
            response[1] = 0x00;
            responseLength[0] = 2;
        }
        return OK;
    }

    public boolean UFIN_hasCarrierPrivileges(byte[] buffer) {
        return valid(buffer) && OllehUsimAgent.hasPrivilege(context.getPackageName());
    }

    /** The agent asks the user; the grant comes back to the handler as message PRIVILEGE_ANSWER. */
    public void UFIN_RequestCarrierPrivilege(byte[] buffer, Handler handler) {
        if (valid(buffer)) {
            OllehUsimAgent.requestPrivilege(context.getPackageName());
            handler.sendEmptyMessage(PRIVILEGE_ANSWER);
        }
    }

    public void UFIN_RequestCarrierPrivilege(String phoneNumber, Handler handler) {
        if (connected) {
            OllehUsimAgent.requestPrivilege(context.getPackageName());
            handler.sendEmptyMessage(PRIVILEGE_ANSWER);
        }
    }

    public long UFIN_GetICCID(byte[] buffer, byte[] tlvData, int[] tlvLength) {
        if (!valid(buffer)) {
            return NOT_CONNECTED;
        }
        if (!OllehUsimAgent.hasPrivilege(context.getPackageName())) {
            return NO_PRIVILEGE;
        }
        byte[] iccid = telephony().getSimSerialNumber().getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(iccid, 0, tlvData, 0, Math.min(iccid.length, tlvData.length));
        tlvLength[0] = iccid.length;
        return OK;
    }

    public long UFIN_getImei(byte[] buffer, StringBuilder imei) {
        if (!valid(buffer)) {
            return NOT_CONNECTED;
        }
        if (!OllehUsimAgent.hasPrivilege(context.getPackageName())) {
            return NO_PRIVILEGE;
        }
        imei.append(telephony().getImei());
        return OK;
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
