/*
 * Stand-in for the Zoom SDK's meeting screen (a meeting renderer no machine here has): leaving it
 * ends the meeting.
 */
package us.zoom.sdk;

import android.app.Activity;

public class MeetingActivity extends Activity {

    public void onClickLeave() {
        ZoomSDK.getInstance().getMeetingService().setStatus(MeetingStatus.MEETING_STATUS_IDLE);
        finish();
    }
}
