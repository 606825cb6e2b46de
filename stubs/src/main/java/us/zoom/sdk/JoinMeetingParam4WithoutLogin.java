/*
 * Stand-in for the Zoom SDK (a meeting renderer no machine here has): a meeting to join.
 */
package us.zoom.sdk;

public class JoinMeetingParam4WithoutLogin {

    public String meetingNo;
    public String password;
    public String displayName;
}
