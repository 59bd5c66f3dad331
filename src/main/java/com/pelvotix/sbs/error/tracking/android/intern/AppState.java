/*
 * Answers app-state questions at the moment of the call; nothing is cached, and each getter reads
 * the clock, Device's memory info, ActivityStack's resumed count or the VM runtime anew.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

import android.os.Process;
import android.os.SystemClock;

final class AppState {

    /**
     * Milliseconds since the app's process started.
     */
    long getDuration() {
        return SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
    }

    boolean getLowMemory() {
        return Device.memoryInfo().lowMemory;
    }

    boolean getInForeground() {
        return ActivityStack.resumed > 0;
    }

    /**
     * Bytes the app's VM uses.
     */
    long getMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }
}
