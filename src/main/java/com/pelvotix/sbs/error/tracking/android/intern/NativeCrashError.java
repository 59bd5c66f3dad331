/*
 * Adds nothing to Exception but a message constructor; the message heads the raw dump, as in ">>>
 * SIGSEGV <<<".
 */
package com.pelvotix.sbs.error.tracking.android.intern;

/**
 * Stands for a crash in native code: its frames, set with setStackTrace, are written as the raw
 * native dump.
 */
public class NativeCrashError extends Exception {
    public NativeCrashError(String message) {
        super(message);
    }
}
