/*
 * Builds the JSON bodies the error-tracking client sends, from static device, app and session
 * readings gathered at call time. Three public builders create a root object: a start request
 * carrying notifier, sbsInfo and metrics; a single-error payload whose events array holds one
 * event from addErrorEvent; and a payload wrapping an array of events already merged by the
 * caller. buildErrorPayload returns a bare event, the form those merged arrays hold. Every builder
 * reads the static useOptionalInfo flag, the shared appState and SBSErrorTrackingCore.shared at
 * call time, so changing them affects all later payloads.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

import android.os.Build;

import com.pelvotix.sbs.error.tracking.android.intern.utils.JSONUtils;
import com.pelvotix.sbs.error.tracking.android.intern.utils.Logger;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PayloadBuilder {

    /**
     * Read on every build: when true, the active screen and screen stack go into app state, the
     * app name into app data, and the optionalDeviceInfo block into start requests.
     */
    public static boolean useOptionalInfo = false;

    /**
     * Package-private shared instance; its getters supply the appState block of each error event
     * at build time.
     */
    static AppState appState = new AppState();

    private PayloadBuilder() {
        // Throwing here means even reflective instantiation fails, so the class is reached only
        // through its static methods.
        throw new IllegalAccessError();
    }

    /**
     * Start request body: notifier version, sbsInfo, then metrics (root userId, app, device and,
     * if enabled, optional device info); addCreateAt contributes no key.
     */
    public static JSONObject buildPayloadForStartRequest() {

        JSONObject root = new JSONObject();
        addNotifier(root);
        addCreateAt(root);
        addSBSInfos(root);

        addMetrics(root);
        return root;
    }

    /**
     * The root is new, so addEvents finds no events key and creates an array holding just this one
     * event.
     */
    public static JSONObject buildPayload(@NotNull Error error) {
        JSONObject root = new JSONObject();
        addNotifier(root);
        addSBSInfos(root);
        addEvents(root, error);
        return root;
    }

    /**
     * Batched form: the caller's array, typically of objects from buildErrorPayload, is stored as
     * events without being copied or checked.
     */
    public static JSONObject buildPayload(@NotNull JSONArray mergedErrors) {
        JSONObject root = new JSONObject();
        addNotifier(root);
        addSBSInfos(root);
        JSONUtils.safePut(root, Constants.EVENTS, mergedErrors);
        return root;
    }


    private static JSONObject getAppStateData() {
        JSONObject appStateInner = new JSONObject();
        JSONUtils.safePutOpt(appStateInner, Constants.DURATION, appState.getDuration());
        JSONUtils.safePutOpt(appStateInner, Constants.LOW_MEMORY, appState.getLowMemory());
        JSONUtils.safePutOpt(appStateInner, Constants.IN_FOREGROUND, appState.getInForeground());
        JSONUtils.safePutOpt(appStateInner, Constants.MEMORY_USAGE, appState.getMemoryUsage());
        if (useOptionalInfo) {
            JSONUtils.safePutOpt(appStateInner, Constants.ACTIVE_SCREEN,  ActivityStack.getTopActivityName());
            List<String> activityStackNames = ActivityStack.getNames();
            // The screen stack is written only with two or more names; with zero or one name only
            // the active screen key is present.
            if (activityStackNames.size() > 1) {
                JSONUtils.safePutOpt(appStateInner, Constants.SCREEN_STACK, activityStackNames);
            }
        }
        return appStateInner;
    }

    private static JSONObject getAppData() {
        JSONObject app = new JSONObject();
        addAppVersion(app);
        // The numeric version code is sent as text, e.g. 42 becomes "42".
        JSONUtils.safePutOpt(app, Constants.TECHNICAL_VERSION, String.valueOf(Device.getAppVersionCode()));
        JSONUtils.safePutOpt(app, Constants.BUNDLE_ID, Device.getPackageName());
        if (useOptionalInfo) {
            JSONUtils.safePutOpt(app, Constants.NAME, Device.getAppName());
        }

        return app;
    }

    /**
     * Writes the changing device readings into the given object and returns that same object, so
     * addOptionalDeviceInfo and addDeviceState can share it.
     */
    private static JSONObject addDeviceStateData(@NotNull JSONObject json) {
        JSONUtils.safePutOpt(json, Constants.FREE_MEMORY, Device.totalFreeMemory());
        JSONUtils.safePutOpt(json, Constants.ORIENTATION, Device.getOrientation());
        JSONUtils.safePutOpt(json, Constants.BATTERY_LEVEL, String.valueOf(Device.getChargeLevel()));
        JSONUtils.safePutOpt(json, Constants.CHARGING, Device.getCharging());
        JSONUtils.safePutOpt(json, Constants.LOCATION_STATUS, Device.getGpsAllowed());
        JSONUtils.safePutOpt(json, Constants.NETWORK_ACCESS, Device.getNetworkStatus());
        return json;
    }

    /**
     * Fixed hardware and OS facts; the same block goes into start-request metrics and into every
     * error event.
     */
    private static JSONObject getDeviceData() {
        JSONObject deviceData = new JSONObject();


        JSONUtils.safePutOpt(deviceData, Constants.OS_VERSION, Device.getReleaseVersion());
        JSONUtils.safePutOpt(deviceData, Constants.MANUFACTURER, Device.getManufacturer());
        JSONUtils.safePutOpt(deviceData, Constants.MODEL, Device.getOsBuildModel());
        JSONUtils.safePutOpt(deviceData, Constants.SCREEN_DENSITY, Device.getScreenDensity());
        JSONUtils.safePutOpt(deviceData, Constants.SCREEN_RESOLUTION, Device.getResolution());
        JSONUtils.safePutOpt(deviceData, Constants.PHYSICAL_RAM_SIZE, Device.totalMemoryAvailable());
        JSONUtils.safePutOpt(deviceData, Constants.TOTAL_MEMORY, Device.getTotalMemoryByEnvironment());
        JSONUtils.safePutOpt(deviceData, Constants.OS_NAME, Device.getOsName());
        JSONUtils.safePutOpt(deviceData, Constants.API_LEVEL, Device.getApiLevel());
        JSONUtils.safePutOpt(deviceData, Constants.JAILBROKEN, Device.checkIsRooted());
        JSONUtils.safePutOpt(deviceData, Constants.LOCALE, Device.getLocale());

        //TODO: where can i check this true/false
        JSONUtils.safePutOpt(deviceData, Constants.IS_RETINA, false);

        return deviceData;
    }

    /**
     * Public and a no-op unless useOptionalInfo is set; otherwise gathers VM and OS details,
     * current device state, display and build data, network addresses and permissions into one
     * nested optionalDeviceInfo object.
     */
    public static void addOptionalDeviceInfo(@NotNull JSONObject json) {
        if (useOptionalInfo) {
            JSONObject deviceInfo = new JSONObject();
            JSONUtils.safePutOpt(deviceInfo, "osSystem", Device.getSystemOSVersion());
            JSONUtils.safePutOpt(deviceInfo, "javaVmVersion", Device.getJavaVmVersion());
            JSONUtils.safePutOpt(deviceInfo, "osArch", Device.getOsArch());
            addDeviceStateData(deviceInfo);
            addAdditionalDeviceInfo(deviceInfo);
            JSONUtils.safePutOpt(deviceInfo, "availablePermissions", Device.getPermissions());
            JSONUtils.safePutOpt(json, "optionalDeviceInfo", deviceInfo);
        }
    }

    /**
     * The userId here sits at the root of the start request, in addition to the copy inside
     * sbsInfo.
     */
    private static void addMetrics(@NotNull JSONObject json) {
        addSbsUserId(json);
        addAppInfos(json);
        addDeviceInfos(json);
        addOptionalDeviceInfo(json);
    }

    private static void addGameId(@NotNull JSONObject json) {
        JSONUtils.safePutOpt(json, Constants.GAME_ID, SBSErrorTrackingCore.shared.getSbsInfo().gameId);
    }

    private static void addSystem(@NotNull JSONObject json) {
        JSONUtils.safePutOpt(json, Constants.SYSTEM, SBSErrorTrackingCore.shared.getSbsInfo().system);
    }

    private static void addDeviceId(@NotNull JSONObject json) {
        JSONUtils.safePutOpt(json, Constants.DEVICE_ID, SBSErrorTrackingCore.shared.getSbsInfo().deviceId);
    }

    private static void addSbsUserId(@NotNull JSONObject json) {
        JSONUtils.safePutOpt(json, Constants.USER_ID, SBSErrorTrackingCore.shared.getSbsInfo().userId);
    }

    private static void addTrackingId(@NotNull JSONObject json) {
        JSONUtils.safePutOpt(json, Constants.USER_ID, SBSErrorTrackingCore.shared.getSbsInfo().trackingId);
    }

    /**
     * getSbsInfos runs twice, once for the log line and once for the payload, so each call builds
     * a fresh object from the shared core info.
     */
    private static void addSBSInfos(@NotNull JSONObject json) {
        Logger.v("include sbs info");
        Logger.v("info: " + getSbsInfos());
        JSONUtils.safePut(json, Constants.SBS_INFO, getSbsInfos());
    }

    /**
     * Collects gameId, system, deviceId and userId from the core's current SBS info.
     */
    private static JSONObject getSbsInfos() {
        JSONObject sbsInfo = new JSONObject();
        addGameId(sbsInfo);
        addSystem(sbsInfo);
        addDeviceId(sbsInfo);
        addSbsUserId(sbsInfo);
        return sbsInfo;
    }

    private static void addAppInfos(@NotNull JSONObject json) {
        JSONUtils.safePut(json, Constants.APP, getAppData());
    }

    private static void addAppState(@NotNull JSONObject json) {
        JSONUtils.safePut(json, Constants.APP_STATE, getAppStateData());
    }

    private static void addDeviceInfos(@NotNull JSONObject json) {
        JSONUtils.safePut(json, Constants.DEVICE, getDeviceData());
    }

    /**
     * Currently adds nothing to the payload.
     */
    private static void addCreateAt(@NotNull JSONObject payloadJson) {
    }

    private static void addAppVersion(@NotNull JSONObject json) {
        JSONUtils.safePutOpt(json, Constants.VERSION, Device.getAppVersion());
    }

    /**
     * Only the root builders call this, so objects from buildErrorPayload carry no notifier
     * version.
     */
    private static void addNotifier(@NotNull JSONObject json) {
        JSONUtils.safePut(json, Constants.NOTIFIER_VERSION, "1.0.0");
    }

    private static void addBreadcrumbs(@NotNull JSONObject json) {
        // Breadcrumbs are read from the shared core when the event is built, so later breadcrumbs
        // do not reach an event already built.
        JSONUtils.safePutOpt(json, Constants.BREADCRUMBS, SBSErrorTrackingCore.shared.getBreadcrumbs());
    }

    /**
     * Reuses an existing events array and appends to it in place; without the key a new array is
     * created.
     */
    private static void addEvents(@NotNull JSONObject json, @NotNull Error error) {
        JSONArray events = null;

        try {
            if (json.has(Constants.EVENTS.value)) {
                events = (JSONArray) json.get(Constants.EVENTS.value);
            } else {
                events = new JSONArray();
            }
        } catch (JSONException e) {
            Logger.e("Payload build failed for events.", e);
        }
        JSONObject currentEvent = new JSONObject();
        addErrorEvent(currentEvent, error);
        //noinspection ConstantConditions

        assert events != null;
        events.put(currentEvent);
        // Storing after the append is what attaches a newly created array; for an existing array
        // it stores the same reference again.
        JSONUtils.safePut(json, Constants.EVENTS, events);
    }

    /**
     * Fills one event: severity, app data, userId, exception details, metaData, breadcrumbs, app
     * state and device data.
     */
    private static void addErrorEvent(@NotNull JSONObject json, @NotNull Error error) {

        JSONUtils.safePut(json, Constants.SEVERITY, Constants.ERROR.value);
        addAppInfos(json);
        addCreateAt(json);
        addSbsUserId(json);
        addException(json, error);

        JSONUtils.safePut(json, Constants.META_DATA, error.metaData);
        addBreadcrumbs(json);
        addAppState(json);
        addDeviceInfos(json);
    }

    /**
     * Walks the whole cause chain. Type and message are written again on each pass, so the values
     * kept come from the last link written, while frames go through appending helpers and
     * accumulate. Example: a RuntimeException caused by an IOException yields the IOException type
     * and message, with the outer frames followed by the inner ones.
     */
    private static void addException(@NotNull JSONObject json, @NotNull Error error) {
        if (error.exception != null) {

            Throwable currentEx = error.exception;
            while (currentEx != null) {
                // Native crashes use the simple class name and a text trace instead of frame
                // objects.
                if (currentEx instanceof NativeCrashError) {
                    JSONUtils.safePut(json, Constants.ERROR_TYPE, currentEx.getClass().getSimpleName());
                    addRawStacktrace(json, currentEx);
                } else {
                    JSONUtils.safePut(json, Constants.ERROR_TYPE, currentEx.getClass().getName());
                    // For errors tagged ASSERT the first two frames are skipped; all other
                    // Throwables keep every frame.
                    addStacktraceElements(json,
                            currentEx.getStackTrace(),
                            error.tag.equals(Constants.ASSERT.value) ? 2 : 0);
                }
                JSONUtils.safePut(json, Constants.MESSAGE, currentEx.getMessage());
                currentEx = currentEx.getCause();
            }

        } else {
            // Without a Throwable the stored fields are used; frame objects win over the text
            // trace, the first two frames are dropped, and if both are null no stacktrace key is
            // written.
            JSONUtils.safePut(json, Constants.MESSAGE, error.message);
            JSONUtils.safePut(json, Constants.ERROR_TYPE, error.errorType);
            if (error.stackTraceElements != null) {
                addStacktraceElements(json, error.stackTraceElements, 2);
            } else if (error.stackTraceString != null) {
                JSONUtils.safePut(json, Constants.STACKTRACE, JSONUtils.saveStringToJsonArray(error.stackTraceString));
            }
        }
    }

    /**
     * Renders frames as text: a rule line, a fixed pid/tid line with the exception message, then
     * one line per frame, e.g. index 3 gives "#03 pc run\tcom.x.Y Y.java:42".
     */
    private static void addRawStacktrace(@NotNull JSONObject json, @NotNull Throwable ex) {

        StackTraceElement[] traces = ex.getStackTrace();
        StringBuilder rawStackTrace = new StringBuilder();

        rawStackTrace.append("*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***\n");
        rawStackTrace.append("pid: 012345, tid: 012345  >>> ").append(ex.getMessage()).append(" <<<\n");

        for (int i = 0; i < traces.length; i++) {
            StackTraceElement e = traces[i];

            // %02d pads to at least two digits: 7 gives "#07", 12 gives "#12", 100 gives "#100".
            rawStackTrace.append(String.format("#%02d ", i));
            rawStackTrace.append("pc ").append(e.getMethodName());
            rawStackTrace.append("\t");
            rawStackTrace.append(e.getClassName())
                    .append(" ")
                    .append(e.getFileName())
                    .append(":")
                    .append(e.getLineNumber())
                    .append("\n");
        }

        // Appended to any earlier raw text so several native links in one chain end up in one
        // string; the same text is also written to the warning log.
        JSONUtils.safePutAppendString(json, Constants.STACKTRACE_RAW, rawStackTrace.toString());
        Logger.w("Native Backtrace DUMP");
        Logger.w(rawStackTrace.toString());
    }

    /**
     * Frames before startIndex are dropped; a trace shorter than startIndex is only logged, and
     * one exactly as long adds an empty array.
     */
    private static void addStacktraceElements(@NotNull JSONObject json, @NotNull StackTraceElement[] stackTrace, int startIndex) {
        if (stackTrace.length < startIndex) {
            Logger.w("PayloadBuilder#addStacktraceElements: stackTrace.length < startIndex");
            return;
        }
        JSONArray stacktrace = new JSONArray();
        String packageName = Device.getPackageName();
        for (int i = startIndex; i < stackTrace.length; i++) {
            try {
                StackTraceElement el = stackTrace[i];

                JSONObject line = new JSONObject();

                JSONUtils.safePut(line, Constants.METHOD, el.getClassName() + "." + el.getMethodName());
                // Line number -2 is how StackTraceElement marks a native method; a null file name
                // becomes the UNKNOWN constant.
                JSONUtils.safePut(line, Constants.FILE, el.getLineNumber() == -2 ? "<Native Method>" : el.getFileName() == null ? Constants.UNKNOWN.value : el.getFileName());
                JSONUtils.safePut(line, Constants.LINE_NUMBER, el.getLineNumber());
                // A plain prefix match on the app package name; put can throw JSONException here,
                // which the per-frame catch logs before moving on to the next frame.
                line.put(Constants.IN_PROJECT.value, el.getClassName().startsWith(packageName));
                stacktrace.put(line);

            } catch (Exception e) {
                Logger.e(e.getMessage(), e);
            }
        }
        // Appended rather than replaced so frames from every link of a cause chain collect under
        // one key.
        JSONUtils.safeAppendToJsonArray(json, Constants.STACKTRACE, stacktrace);
    }

    /**
     * Nests the changing device readings under their own deviceState key instead of the caller's
     * object.
     */
    private static void addDeviceState(@NotNull JSONObject json) {
        JSONObject deviceState = new JSONObject();
        addDeviceStateData(deviceState);
        JSONUtils.safePut(json, Constants.DEVICE_STATE, deviceState);
    }

    /**
     * The context key receives the top activity name.
     */
    private static void addGroupingHash(@NotNull JSONObject json) {
        JSONUtils.safePutOpt(json, Constants.CONTEXT, ActivityStack.getTopActivityName());
    }


    /**
     * Display values are sent as text, e.g. a density of 2.75f becomes "2.75", alongside Build
     * constants and interface addresses for wlan0 and eth0.
     */
    private static void addAdditionalDeviceInfo(@NotNull JSONObject currentInnerData) {
        JSONUtils.safePutOpt(currentInnerData, "density", String.valueOf(Device.getDisplayMetrics().density));
        JSONUtils.safePutOpt(currentInnerData, "densityDpi", String.valueOf(Device.getDensityDpi()));
        JSONUtils.safePutOpt(currentInnerData, "realDpiX", String.valueOf(Device.getDisplayMetrics().xdpi));
        JSONUtils.safePutOpt(currentInnerData, "realDpiY", String.valueOf(Device.getDisplayMetrics().ydpi));
        JSONUtils.safePutOpt(currentInnerData, "rotation", String.valueOf(Device.getRotation()));
        JSONUtils.safePutOpt(currentInnerData, "refreshRate", String.valueOf(Device.getRefreshRate()));

        JSONUtils.safePutOpt(currentInnerData, "incremental", String.valueOf(Build.VERSION.INCREMENTAL));
        JSONUtils.safePutOpt(currentInnerData, "cpuAbi", Build.CPU_ABI);
        JSONUtils.safePutOpt(currentInnerData, "display", Build.DISPLAY);
        JSONUtils.safePutOpt(currentInnerData, "features", Device.getFeatures());
        JSONUtils.safePutOpt(currentInnerData, "sharedLibraries", Device.getSharedLibraries());
        JSONUtils.safePutOpt(currentInnerData, "macAddressWlan0", Device.getMACAddress("wlan0"));
        JSONUtils.safePutOpt(currentInnerData, "macAddressEth0", Device.getMACAddress("eth0"));
        JSONUtils.safePutOpt(currentInnerData, "ip4Address", Device.getIPAddress(true));
        JSONUtils.safePutOpt(currentInnerData, "ip6Address", Device.getIPAddress(false));
        JSONUtils.safePutOpt(currentInnerData, "host", Build.HOST);
        JSONUtils.safePutOpt(currentInnerData, "id", Build.ID);
        JSONUtils.safePutOpt(currentInnerData, "type", Build.TYPE);
    }

    /**
     * Returns just the event object, without notifier or sbsInfo, in the form expected inside the
     * array passed to buildPayload(JSONArray).
     */
    public static JSONObject buildErrorPayload(@NotNull Error error) {
        JSONObject result = new JSONObject();
        addErrorEvent(result, error);
        return result;
    }
}
