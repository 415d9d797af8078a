/*
 * Test helpers that stand up a host Activity with the keypad's native core, add XKEditText fields
 * to it, open the keypad Activity a field starts and press its keys. Robolectric does not launch
 * started activities, so openKeypad reads the started intent from the caller's shadow and builds
 * the keypad Activity from it. Keys are found by walking the keypad's view tree and matching
 * content descriptions, and waitFor idles the main looper between polls so work posted back from
 * background threads completes.
 */
package com.nortevia.xecurekeypad;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** An app screen holding XKEditText fields, with the keypad's native core installed as the device would. */
final class KeypadTestSupport {
    private KeypadTestSupport() {
    }

    /** A plain app Activity that has started the keypad library, with a vertical layout. */
    static Activity appActivity() {
        // Must be set before initializeLibrary so the native core loads from the test build's
        // directory.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("native.lib.dir");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XKCoreWrapperToJni.initializeLibrary(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // A generated id lets a field name this layout through setLayoutIdentifier.
        root.setId(View.generateViewId());
        activity.setContentView(root);
        return activity;
    }

    /**
     * Relies on appActivity's layout, where the first child of the content frame is the vertical
     * LinearLayout; each field is full width and 120 px tall, appended below earlier children.
     */
    static XKEditText addField(Activity activity, int keypadType, int viewType) {
        XKEditText field = new XKEditText(activity);
        field.setXKKeypadType(keypadType);
        field.setXKViewType(viewType);
        ((LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0))
                .addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));
        return field;
    }

    /** Idles the main looper until the condition holds, while AsyncTasks run in the background. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean done = condition.getAsBoolean();
        // 500 rounds of 10 ms give about 5 seconds before the timed-out assertion.
        for (int i = 0; i < 500 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            done = condition.getAsBoolean();
        }
        assertTrue("timed out", done);
    }

    /** Taps the field and builds the keypad Activity it starts for result. */
    static <T extends Activity> ActivityController<T> openKeypad(Activity caller, XKEditText field, Class<T> keypadClass) throws Exception {
        // The click may start the keypad only after background work, so the started intent is
        // polled for; getNextStartedActivityForResult also consumes it, so a later call sees the
        // next one.
        field.performClick();
        ShadowActivity shadow = shadowOf(caller);
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null);
        Intent intent = started[0].intent;
        // The intent must target the expected keypad class, use the keypad request code and carry
        // the parcelable parameters.
        assertTrue(intent.getComponent().getClassName().equals(keypadClass.getName()));
        assertTrue(started[0].requestCode == XKConstants.XKKeypadRequestCode);
        assertNotNull(intent.getParcelableExtra(XKConstants.XKKeypadParcelableParams));
        ActivityController<T> controller = Robolectric.buildActivity(keypadClass, intent).setup();
        // Keys are laid out asynchronously, so the controller is returned only once at least one
        // key button exists.
        waitFor(() -> !keys(controller.get()).isEmpty());
        return controller;
    }

    /** The keypad's buttons. */
    static List<XKKeyButton> keys(Activity keypad) {
        List<XKKeyButton> out = new ArrayList<>();
        collect(keypad.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<XKKeyButton> out) {
        // Depth-first; an XKKeyButton is collected without looking inside it, and the order
        // follows child order.
        if (view instanceof XKKeyButton) {
            out.add((XKKeyButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The key whose accessibility text is the given one. */
    static XKKeyButton key(Activity keypad, String text) {
        for (XKKeyButton key : keys(keypad)) {
            // A missing description becomes the text null through String.valueOf, so blank keys
            // never match ordinary key text.
            if (text.contentEquals(String.valueOf(key.getContentDescription()))) {
                return key;
            }
        }
        throw new AssertionError("no key " + text);
    }

    static void type(Activity keypad, String text) {
        for (char c : text.toCharArray()) {
            // Each character needs a key whose description is that character on the layer
            // currently shown, and the click must reach a listener.
            assertTrue(key(keypad, String.valueOf(c)).performClick());
        }
    }
}
