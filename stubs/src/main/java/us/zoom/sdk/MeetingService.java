/*
 * Stand-in for the Zoom SDK's meeting service (a meeting renderer no machine here has): it keeps
 * the meeting it was asked to join or start, reports the status changes to its listeners and opens
 * the meeting screen.
 */
package us.zoom.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class MeetingService {

    private final List<MeetingServiceListener> listeners = new ArrayList<>();
    private MeetingStatus status = MeetingStatus.MEETING_STATUS_IDLE;
    private JoinMeetingParam4WithoutLogin joinParams;
    private StartMeetingParamsWithoutLogin startParams;
    private JoinMeetingOptions options;

    public MeetingStatus getMeetingStatus() {
        return status;
    }

    public void addListener(MeetingServiceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public int joinMeetingWithParams(Context context, JoinMeetingParam4WithoutLogin params, JoinMeetingOptions options) {
        this.joinParams = params;
        this.options = options;
        return enter(context);
    }

    public int startMeetingWithParams(Context context, StartMeetingParamsWithoutLogin params, JoinMeetingOptions options) {
        this.startParams = params;
        this.options = options;
        return enter(context);
    }

    public JoinMeetingParam4WithoutLogin getJoinParams() {
        return joinParams;
    }

    public StartMeetingParamsWithoutLogin getStartParams() {
        return startParams;
    }

    public JoinMeetingOptions getOptions() {
        return options;
    }

    /**
     * Reports connecting then in-meeting at once, on the calling thread, with zero error codes,
     * and always returns success; the Zoom SDK connects asynchronously and can fail.
     */
    private int enter(Context context) {
        setStatus(MeetingStatus.MEETING_STATUS_CONNECTING);
        setStatus(MeetingStatus.MEETING_STATUS_INMEETING);
        context.startActivity(new Intent(context, MeetingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return ZoomError.ZOOM_ERROR_SUCCESS;
    }

    void setStatus(MeetingStatus status) {
        this.status = status;
        for (MeetingServiceListener listener : new ArrayList<>(listeners)) {
            listener.onMeetingStatusChanged(status, 0, 0);
        }
    }
}
