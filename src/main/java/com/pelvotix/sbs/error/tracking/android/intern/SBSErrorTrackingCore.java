/*
 * Holds the single library instance with the host's ids and the breadcrumb trail. Its start gives
 * Device its Context and registers ActivityStack with the Application.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

import android.app.Application;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public final class SBSErrorTrackingCore {

    /**
     * Set by start, which the host app calls once.
     */
    public static SBSErrorTrackingCore shared;

    private final SbsInfo sbsInfo;
    /**
     * Kept in call order with duplicates for as long as this instance lives; calling start again
     * begins an empty trail.
     */
    private final List<String> breadcrumbs = new ArrayList<>();

    private SBSErrorTrackingCore(@NotNull SbsInfo sbsInfo) {
        this.sbsInfo = sbsInfo;
    }

    public static void start(@NotNull Application application, @NotNull SbsInfo sbsInfo) {
        shared = new SBSErrorTrackingCore(sbsInfo);
        Device.context = application;
        // Only activities created after this call are tracked; any that are already alive never
        // enter ActivityStack.
        application.registerActivityLifecycleCallbacks(new ActivityStack());
    }

    public SbsInfo getSbsInfo() {
        return sbsInfo;
    }

    /**
     * Oldest first, copied so that a payload keeps the breadcrumbs left before it was built.
     */
    public JSONArray getBreadcrumbs() {
        return new JSONArray(breadcrumbs);
    }

    public void leaveBreadcrumb(String breadcrumb) {
        breadcrumbs.add(breadcrumb);
    }
}
