/*
 * Checks that setUspHeader on a plain AbstractUspRequest fills the header with client type
 * "PHONE", the line number telephony reports as the client id, and the package name and component
 * id passed in.
 */
package com.skt.usp.tools.dao.protocol.usp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeaderOfUspTest {

    @Test
    public void headerCarriesClientTypeAndTheMdnTelephonyReports() {
        Application app = RuntimeEnvironment.getApplication();
        // Without these permissions the line number could not be read for the client id.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01012345678");

        // The anonymous subclass overrides nothing, so the base class's own setUspHeader is what
        // is tested.
        AbstractUspRequest request = new AbstractUspRequest() { };
        request.setUspHeader(app, "com.bank.app", "component-1");

        HeaderOfUsp header = request.getHeader();
        assertEquals("PHONE", header.getClientType());
        assertEquals("01012345678", header.getClientId());
        assertEquals("com.bank.app", header.getPackageName());
        assertEquals("component-1", header.getComponentId());
    }
}
