/*
 * Stand-in for the Zoom SDK (a meeting renderer no machine here has): start-up callbacks.
 */
package us.zoom.sdk;

public interface ZoomSDKInitializeListener {

    void onZoomSDKInitializeResult(int errorCode, int internalErrorCode);

    void onZoomAuthIdentityExpired();
}
