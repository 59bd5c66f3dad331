/*
 * Plain public fields; the start-request test leaves trackingId unset and expects no such key in
 * the sbsInfo JSON.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

/**
 * The ids that the host app hands to SBSErrorTrackingCore's start.
 */
public class SbsInfo {
    public String gameId;
    public String system;
    public String deviceId;
    public String userId;
    public String trackingId;
}
