/*
 * Stand-in for the Zoom SDK (a meeting renderer no machine here has): a meeting's status.
 */
package us.zoom.sdk;

public enum MeetingStatus {
    MEETING_STATUS_IDLE,
    MEETING_STATUS_CONNECTING,
    MEETING_STATUS_INMEETING,
    MEETING_STATUS_FAILED
}
