/*
 * Stand-in for the Zoom SDK (a meeting renderer no machine here has): its start-up settings.
 */
package us.zoom.sdk;

public class ZoomSDKInitParams {

    public String jwtToken;
    public String domain;
}
