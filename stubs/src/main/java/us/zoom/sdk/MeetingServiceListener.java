/*
 * Stand-in for the Zoom SDK (a meeting renderer no machine here has): meeting status callbacks.
 */
package us.zoom.sdk;

public interface MeetingServiceListener {

    void onMeetingStatusChanged(MeetingStatus status, int errorCode, int internalErrorCode);
}
