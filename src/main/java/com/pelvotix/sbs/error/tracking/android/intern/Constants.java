/*
 * The enum name serves Java code only; the string each constant carries is what lands in the JSON.
 * Changing a string changes the payload keys that the tests compare against, while renaming a
 * constant does not. JSONUtils takes a Constants key and writes its value.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

/**
 * The keys of the payloads, each with the text written into the JSON, and the few fixed values
 * that PayloadBuilder writes or compares.
 */
public enum Constants {
    ACTIVE_SCREEN("activeScreen"),
    API_LEVEL("apiLevel"),
    APP("app"),
    APP_STATE("appState"),
    ASSERT("assert"),
    BATTERY_LEVEL("batteryLevel"),
    BREADCRUMBS("breadcrumbs"),
    BUNDLE_ID("bundleId"),
    CHARGING("charging"),
    CONTEXT("context"),
    DEVICE("device"),
    DEVICE_ID("deviceId"),
    DEVICE_STATE("deviceState"),
    DURATION("duration"),
    ERROR("error"),
    ERROR_TYPE("errorType"),
    EVENTS("events"),
    FILE("file"),
    FREE_MEMORY("freeMemory"),
    GAME_ID("gameId"),
    IN_FOREGROUND("inForeground"),
    IN_PROJECT("inProject"),
    IS_RETINA("isRetina"),
    JAILBROKEN("jailbroken"),
    LINE_NUMBER("lineNumber"),
    LOCALE("locale"),
    LOCATION_STATUS("locationStatus"),
    LOW_MEMORY("lowMemory"),
    MANUFACTURER("manufacturer"),
    MEMORY_USAGE("memoryUsage"),
    MESSAGE("message"),
    META_DATA("metaData"),
    METHOD("method"),
    MODEL("model"),
    NAME("name"),
    NETWORK_ACCESS("networkAccess"),
    NOTIFIER_VERSION("notifierVersion"),
    ORIENTATION("orientation"),
    OS_NAME("osName"),
    OS_VERSION("osVersion"),
    PHYSICAL_RAM_SIZE("physicalRamSize"),
    SBS_INFO("sbsInfo"),
    SCREEN_DENSITY("screenDensity"),
    SCREEN_RESOLUTION("screenResolution"),
    SCREEN_STACK("screenStack"),
    SEVERITY("severity"),
    STACKTRACE("stacktrace"),
    STACKTRACE_RAW("stacktraceRaw"),
    SYSTEM("system"),
    TECHNICAL_VERSION("technicalVersion"),
    TOTAL_MEMORY("totalMemory"),
    UNKNOWN("unknown"),
    USER_ID("userId"),
    VERSION("version");

    /**
     * Read directly by JSONUtils and PayloadBuilderTest; ASSERT's text is also what an Error's tag
     * must equal to get the assert handling that the tests check.
     */
    public final String value;

    Constants(String value) {
        this.value = value;
    }
}
