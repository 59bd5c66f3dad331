/*
 * Runs PayloadBuilder under Robolectric against the real Application. The tests check the start
 * request, events built from exception chains, native crashes, frames or trace strings, the
 * merging of events, the optional-info switch, device state fed in through the host, and screens
 * driven by activity lifecycles. Before each test the core is started afresh, so breadcrumbs begin
 * empty and optional info is off until a test turns it on.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PayloadBuilderTest {

    public static class MainActivity extends Activity {
    }

    public static class DetailActivity extends Activity {
    }

    private final Application application = RuntimeEnvironment.getApplication();
    private final String packageName = application.getPackageName();

    @Before
    public void startCore() {
        SbsInfo sbsInfo = new SbsInfo();
        sbsInfo.gameId = "game";
        sbsInfo.system = "android";
        sbsInfo.deviceId = "device";
        sbsInfo.userId = "user";
        SBSErrorTrackingCore.start(application, sbsInfo);
        // A static switch shared by all tests; it is reset here because some tests turn it on.
        PayloadBuilder.useOptionalInfo = false;
    }

    private StackTraceElement frame(String className) {
        return new StackTraceElement(className, "run", "Run.java", 7);
    }

    private JSONObject event(Error error) throws Exception {
        // Takes the first event of a full payload built from one Error.
        return PayloadBuilder.buildPayload(error).getJSONArray("events").getJSONObject(0);
    }

    @Test
    public void startRequestHasSbsInfoAppAndDevice() throws Exception {
        JSONObject payload = PayloadBuilder.buildPayloadForStartRequest();
        assertEquals("1.0.0", payload.getString("notifierVersion"));
        // This compares exact text, so key order matters too, and trackingId, which is never set,
        // must be absent.
        assertEquals("{\"gameId\":\"game\",\"system\":\"android\",\"deviceId\":\"device\",\"userId\":\"user\"}",
                payload.getJSONObject("sbsInfo").toString());
        assertEquals("user", payload.getString("userId"));
        assertEquals(packageName, payload.getJSONObject("app").getString("bundleId"));
        assertEquals(35, payload.getJSONObject("device").getInt("apiLevel"));
        assertFalse(payload.has("events"));
    }

    @Test
    public void errorPayloadCollectsEveryCause() throws Exception {
        IllegalStateException cause = new IllegalStateException("disk full");
        cause.setStackTrace(new StackTraceElement[]{frame(packageName + ".Storage"), frame("java.lang.Thread")});
        RuntimeException exception = new RuntimeException("save failed", cause);
        exception.setStackTrace(new StackTraceElement[]{frame(packageName + ".Game")});
        Error error = new Error();
        error.exception = exception;
        error.tag = "game";
        error.metaData = new JSONObject().put("level", 3);
        // Left before the build, so it must appear in this event's breadcrumbs.
        SBSErrorTrackingCore.shared.leaveBreadcrumb("level started");

        JSONObject event = event(error);
        JSONArray stacktrace = event.getJSONArray("stacktrace");
        // One frame of the outer exception plus two of its cause gives 3, with the outermost frame
        // first.
        assertEquals(3, stacktrace.length());
        assertEquals(packageName + ".Game.run", stacktrace.getJSONObject(0).getString("method"));
        // Storage sits under the app's package and counts as in project; java.lang.Thread does
        // not.
        assertTrue(stacktrace.getJSONObject(1).getBoolean("inProject"));
        assertFalse(stacktrace.getJSONObject(2).getBoolean("inProject"));
        // Type and message come from the innermost cause, not from the outer RuntimeException.
        assertEquals("java.lang.IllegalStateException", event.getString("errorType"));
        assertEquals("disk full", event.getString("message"));
        assertEquals("error", event.getString("severity"));
        assertEquals(3, event.getJSONObject("metaData").getInt("level"));
        assertEquals("[\"level started\"]", event.getJSONArray("breadcrumbs").toString());
    }

    @Test
    public void nativeCrashIsWrittenAsRawDump() throws Exception {
        NativeCrashError crash = new NativeCrashError("SIGSEGV");
        crash.setStackTrace(new StackTraceElement[]{frame("libgame.so")});
        Error error = new Error();
        error.exception = crash;
        error.tag = "native";

        JSONObject event = event(error);
        assertEquals("NativeCrashError", event.getString("errorType"));
        // Each frame is written as #, a two-digit index, pc, the method, a tab, the class name and
        // file:line, below the message set off by >>> and <<<.
        assertTrue(event.getString("stacktraceRaw").contains(">>> SIGSEGV <<<\n#00 pc run\tlibgame.so Run.java:7\n"));
        // A native crash gets only the raw dump, with no structured frames.
        assertFalse(event.has("stacktrace"));
    }

    @Test
    public void errorWithoutExceptionUsesFramesOrTraceString() throws Exception {
        Error withFrames = new Error();
        withFrames.message = "checked";
        withFrames.errorType = "Check";
        withFrames.stackTraceElements = new StackTraceElement[]{frame("a.Log"), frame("a.Report"), frame("a.Game")};
        JSONObject event = event(withFrames);
        assertEquals("checked", event.getString("message"));
        assertEquals("Check", event.getString("errorType"));
        // Of three frames, a.Log and a.Report are left out and only a.Game is kept.
        assertEquals(1, event.getJSONArray("stacktrace").length());
        assertEquals("a.Game.run", event.getJSONArray("stacktrace").getJSONObject(0).getString("method"));

        Error withString = new Error();
        withString.stackTraceString = "at a.Game.run\nat a.Main.main";
        // With no frames, the trace string is split into one entry per line.
        assertEquals("[\"at a.Game.run\",\"at a.Main.main\"]", event(withString).getJSONArray("stacktrace").toString());
    }

    @Test
    public void assertTagSkipsTwoFramesAndAShorterTraceAddsNone() throws Exception {
        Error error = new Error();
        error.tag = Constants.ASSERT.value;
        error.exception = new AssertionError("failed");
        error.exception.setStackTrace(new StackTraceElement[]{frame("a.Assert"), frame("a.Check"), frame("a.Game")});
        // Three frames minus the two skipped for the assert tag leaves one.
        assertEquals(1, event(error).getJSONArray("stacktrace").length());

        error.exception.setStackTrace(new StackTraceElement[]{frame("a.Game")});
        // With a single frame nothing is left, and the key is then absent rather than holding an
        // empty array.
        assertFalse(event(error).has("stacktrace"));
    }

    @Test
    public void errorPayloadEventsMergeIntoOnePayload() throws Exception {
        Error error = new Error();
        error.message = "lost";
        JSONObject first = PayloadBuilder.buildErrorPayload(error);
        SBSErrorTrackingCore.shared.leaveBreadcrumb("retry");
        // The breadcrumb is left between the two builds, so only the second event carries it.
        JSONArray events = new JSONArray().put(first).put(PayloadBuilder.buildErrorPayload(error));
        assertFalse(first.has("notifierVersion"));
        // The first event's trail stays empty after the later breadcrumb, because each build takes
        // a copy.
        assertEquals("[]", first.getJSONArray("breadcrumbs").toString());

        // Wraps events that are already built with top-level fields such as sbsInfo.
        JSONObject payload = PayloadBuilder.buildPayload(events);
        assertEquals("user", payload.getJSONObject("sbsInfo").getString("userId"));
        assertEquals(2, payload.getJSONArray("events").length());
        assertEquals("[\"retry\"]", payload.getJSONArray("events").getJSONObject(1).getJSONArray("breadcrumbs").toString());
    }

    @Test
    public void optionalInfoFollowsTheSwitch() throws Exception {
        assertFalse(PayloadBuilder.buildPayloadForStartRequest().has("optionalDeviceInfo"));
        assertFalse(PayloadBuilder.buildPayloadForStartRequest().getJSONObject("app").has("name"));

        PayloadBuilder.useOptionalInfo = true;
        JSONObject payload = PayloadBuilder.buildPayloadForStartRequest();
        // With optional info on, the app name is added; in this environment it is expected to
        // equal the package name.
        assertEquals(packageName, payload.getJSONObject("app").getString("name"));
        JSONObject info = payload.getJSONObject("optionalDeviceInfo");
        assertEquals(System.getProperty("os.arch"), info.getString("osArch"));
    }

    @Test
    @Config(qualifiers = "land")
    public void deviceStateFollowsTheHost() throws Exception {
        // Device reads this sticky broadcast back; level 21 of scale 50 becomes 21 * 100 / 50 = 42
        // percent, and the charging status makes charging true.
        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        PayloadBuilder.useOptionalInfo = true;
        JSONObject info = PayloadBuilder.buildPayloadForStartRequest().getJSONObject("optionalDeviceInfo");
        // The land qualifier on this test gives a landscape configuration.
        assertEquals("landscape", info.getString("orientation"));
        assertEquals("42", info.getString("batteryLevel"));
        assertTrue(info.getBoolean("charging"));
    }

    @Test
    public void screensFollowTheActivities() throws Exception {
        PayloadBuilder.useOptionalInfo = true;
        Error error = new Error();
        // setup drives each activity through create and resume, so both join ActivityStack in this
        // order and the resumed count reaches 2.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class).setup();
        JSONObject appState = event(error).getJSONObject("appState");
        assertEquals("DetailActivity", appState.getString("activeScreen"));
        assertEquals("[\"MainActivity\",\"DetailActivity\"]", appState.getJSONArray("screenStack").toString());
        assertTrue(appState.getBoolean("inForeground"));

        // Pausing drops the resumed count to 1, and destroying removes DetailActivity from the
        // stack.
        detail.pause().stop().destroy();
        appState = event(error).getJSONObject("appState");
        assertEquals("MainActivity", appState.getString("activeScreen"));
        // With one screen left, the test expects no screenStack key at all.
        assertFalse(appState.has("screenStack"));

        main.pause().stop().destroy();
        // With both activities paused the resumed count is 0, so the app is no longer in the
        // foreground.
        assertFalse(event(error).getJSONObject("appState").getBoolean("inForeground"));
    }
}
