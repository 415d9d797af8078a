package com.skt.usp.ucp.auth;

import android.content.Context;

import com.skt.usp.SeioAgent;
import com.skt.usp.tools.common.APIResultCode;
import com.skt.usp.tools.common.APITypeCode;
import com.skt.usp.tools.common.UCPException;
import com.skt.usp.tools.dao.UCPAuthInfo;
import com.skt.usp.tools.dao.UCPResultData;
import com.skt.usp.ucp.UCPComponent;

/**
 * Stand-in for the USP library's authentication component (the library can't be had here).
 */
public class UCPAuth extends UCPComponent {
    private static UCPAuth instance;

    private UCPAuth(Context context) {
        super(context);
    }

    public static synchronized UCPAuth getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new UCPAuth(context);
        }
        return instance;
    }

    /** Whether the USIM's USP platform is already usable. */
    public boolean hasUcpYn() throws UCPException {
        checkConnected();
        return SeioAgent.isUcpAvailable() && !SeioAgent.needsReboot();
    }

    /** Asks the agent whether the API is available; answered through onResultAPI. */
    public void ucpApiAvailableYn() {
        final String code = !SeioAgent.isUcpAvailable() ? APIResultCode.FAIL
                : SeioAgent.needsReboot() ? APIResultCode.SUCCESS_NEED_REBOOT : APIResultCode.SUCCESS;
        SeioAgent.post(() -> connection.onResultAPI(new UCPResultData(APITypeCode.UCP_AUTH_UCP_API_AVAILABLE_YN, code,
                new UCPAuthInfo(APIResultCode.SUCCESS.equals(code), "tid-" + System.nanoTime(), code))));
    }
}
