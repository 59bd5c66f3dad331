/*
 * A plain holder that the caller fills for PayloadBuilder; every field may stay null, and nothing
 * here checks them.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

import org.json.JSONObject;

/**
 * An error as the host reports it. With an exception, its cause chain is written; without one,
 * message and errorType are written with the given frames or, failing those, the trace string.
 */
public class Error {
    public Throwable exception;
    /**
     * The tests expect a value equal to Constants.ASSERT.value to drop two leading frames.
     */
    public String tag;
    public String message;
    public String errorType;
    public StackTraceElement[] stackTraceElements;
    public String stackTraceString;
    public JSONObject metaData;
}
