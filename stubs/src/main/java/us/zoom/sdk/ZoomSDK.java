/*
 * Stand-in for the Zoom SDK (a meeting renderer no machine here has): it initializes at once and
 * hands out its one meeting service.
 */
package us.zoom.sdk;

import android.content.Context;

public class ZoomSDK {

    private static final ZoomSDK INSTANCE = new ZoomSDK();

    private final MeetingService meetingService = new MeetingService();
    private ZoomSDKInitParams initParams;

    public static ZoomSDK getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, ZoomSDKInitializeListener listener, ZoomSDKInitParams params) {
        this.initParams = params;
        listener.onZoomSDKInitializeResult(ZoomError.ZOOM_ERROR_SUCCESS, 0);
    }

    public boolean isInitialized() {
        return initParams != null;
    }

    public ZoomSDKInitParams getInitParams() {
        return initParams;
    }

    public MeetingService getMeetingService() {
        return meetingService;
    }
}
