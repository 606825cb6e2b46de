/*
 * Stand-in for the Zoom SDK (a meeting renderer no machine here has): its result codes.
 */
package us.zoom.sdk;

public class ZoomError {

    public static final int ZOOM_ERROR_SUCCESS = 0;
}
