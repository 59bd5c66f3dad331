/*
 * Keeps a process-wide record of live activities in creation order and a count of resumed ones,
 * both changed only by framework lifecycle callbacks. AppState reads the count to decide whether
 * the app is in the foreground, and the name lookups turn the list into simple class names for
 * payloads. The list and the count are static, so every registered instance writes the same state.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the app's activities through the lifecycle callbacks that SBSErrorTrackingCore's start
 * registers: an activity joins when created and leaves when destroyed.
 */
final class ActivityStack implements Application.ActivityLifecycleCallbacks {

    /**
     * Holds the Activity objects themselves until onActivityDestroyed removes them; the last entry
     * is the newest live one.
     */
    private static final List<Activity> activities = new ArrayList<>();

    /**
     * How many activities are resumed now; AppState reads it.
     */
    static int resumed;

    static String getTopActivityName() {
        List<String> names = getNames();
        // Null rather than an empty string when no activity is alive.
        return names.isEmpty() ? null : names.get(names.size() - 1);
    }

    /**
     * Bottom to top.
     */
    static List<String> getNames() {
        List<String> names = new ArrayList<>();
        for (Activity activity : activities) {
            names.add(activity.getClass().getSimpleName());
        }
        return names;
    }

    @Override
    public void onActivityCreated(@NotNull Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(@NotNull Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityResumed(@NotNull Activity activity) {
        resumed++;
    }

    @Override
    public void onActivityPaused(@NotNull Activity activity) {
        resumed--;
    }

    @Override
    public void onActivityStarted(@NotNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NotNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NotNull Activity activity, @NotNull Bundle outState) {
    }
}
