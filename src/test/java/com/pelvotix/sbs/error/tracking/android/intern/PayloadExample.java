/*
 * Plays the host app and asserts nothing; the output is two indented JSON documents printed to
 * standard output for reading.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * Plays the host app: starts the library, opens two activities, leaves a breadcrumb and prints
 * the start request and the payload of a caught error. Run it with
 * mvn -B -q test -Dtest=PayloadExample
 */
@RunWith(RobolectricTestRunner.class)
public class PayloadExample {

    public static class MainActivity extends Activity {
    }

    public static class SettingsActivity extends Activity {
    }

    @Test
    public void printPayloads() throws Exception {
        SbsInfo sbsInfo = new SbsInfo();
        sbsInfo.gameId = "example-game";
        sbsInfo.system = "android";
        sbsInfo.deviceId = "example-device";
        sbsInfo.userId = "example-user";
        sbsInfo.trackingId = "example-tracking";
        // start must come before the activities are built, since only activities created after it
        // are tracked.
        SBSErrorTrackingCore.start(RuntimeEnvironment.getApplication(), sbsInfo);

        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(SettingsActivity.class).setup();
        SBSErrorTrackingCore.shared.leaveBreadcrumb("settings opened");
        // Set before the first build, so the start request already carries the optional info.
        PayloadBuilder.useOptionalInfo = true;
        System.out.println(PayloadBuilder.buildPayloadForStartRequest().toString(2));

        Error error = new Error();
        error.tag = "settings";
        error.metaData = new JSONObject().put("slot", 2);
        try {
            // Throws an IllegalStateException whose cause is an IOException, giving the payload a
            // two-level cause chain.
            saveSettings();
        } catch (IllegalStateException e) {
            error.exception = e;
        }
        // toString(2) indents each nesting level by two spaces.
        System.out.println(PayloadBuilder.buildPayload(error).toString(2));
    }

    private static void saveSettings() {
        try {
            throw new IOException("disk full");
        } catch (IOException e) {
            throw new IllegalStateException("settings not saved", e);
        }
    }
}
