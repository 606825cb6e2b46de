/*
 * Stand-in for the Zoom SDK (a meeting renderer no machine here has): how a meeting opens.
 */
package us.zoom.sdk;

public class JoinMeetingOptions {

    public boolean no_driving_mode;
    public boolean no_invite;
    public int meeting_views_options;
    public String webinar_token;
}
