/*
 * Stand-in for the Zoom SDK (a meeting renderer no machine here has): a meeting to start as host.
 */
package us.zoom.sdk;

public class StartMeetingParamsWithoutLogin {

    public String meetingNo;
    public String displayName;
    public String userId;
    public String zoomAccessToken;
}
