/*
 * Checks that MainActivity's meeting helpers hand their arguments to the Jitsi and Zoom SDKs. It
 * also checks that a Jitsi meeting lists the participant in the server's virtual room only while
 * its screen lives.
 */
package evnedor.android.activities;

import android.content.Intent;

import evnedor.android.StandInTestBase;

import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeetingsTest extends StandInTestBase {

    @Test
    public void jitsiMeetingOpensWithItsOptionsAndAnnouncesTheParentUntilClosed() throws Exception {
        MainActivity main = loggedIn(0).get();
        // The room name comes from the address's last path segment. The comma list names the flags
        // to enable, so recording, which is absent from it, ends up false.
        main.doEnterJitsiMeet("https://meet.example/escola/reuniao-pais", "Reunião", "Carla", "carla@example.com", "",
                "chat.enabled,tile-view.enabled", "Carla Dias", "jwt-1", "300");
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("reuniao-pais", intent.getStringExtra("roomName"));
        JitsiMeetConferenceOptions options = (JitsiMeetConferenceOptions) intent.getSerializableExtra("JitsiMeetConferenceOptions");
        assertEquals("jwt-1", options.getToken());
        assertTrue(options.isAudioMuted() && options.isVideoMuted());
        assertTrue(options.getFeatureFlags().get("chat.enabled"));
        assertFalse(options.getFeatureFlags().get("recording.enabled"));

        // Starting the meeting screen adds the participant name to the room; destroying the screen
        // removes it again.
        ActivityController<JitsiMeetActivity> meeting = Robolectric.buildActivity(JitsiMeetActivity.class, intent).setup();
        assertTrue(host.idleUntil(() -> List.of("Carla Dias").equals(server.getSalaVirtual().getParticipants("reuniao-pais")), 10000));
        meeting.pause().stop().destroy();
        assertTrue(host.idleUntil(() -> server.getSalaVirtual().getParticipants("reuniao-pais").isEmpty(), 10000));
    }

    @Test
    public void zoomMeetingsJoinAndStartThroughTheSdk() throws Exception {
        MainActivity main = loggedIn(0).get();
        MeetingService meetings = ZoomSDK.getInstance().getMeetingService();
        main.doEnterZoomMeeting("sdk-jwt", "85012345678", "senha", "Carla", "registrante-1");
        host.idle();
        // doEnterZoomMeeting's arguments land as the SDK JWT, the meeting number, the password and
        // the webinar token; the display name is not checked.
        assertEquals("sdk-jwt", ZoomSDK.getInstance().getInitParams().jwtToken);
        assertEquals("85012345678", meetings.getJoinParams().meetingNo);
        assertEquals("senha", meetings.getJoinParams().password);
        assertEquals("registrante-1", meetings.getOptions().webinar_token);
        assertEquals(MeetingStatus.MEETING_STATUS_INMEETING, meetings.getMeetingStatus());

        // Back on the meeting screen leaves the meeting; then a meeting can be started as host.
        Robolectric.buildActivity(ZoomMeetingActivity.class).setup().get().onBackPressed();
        assertEquals(MeetingStatus.MEETING_STATUS_IDLE, meetings.getMeetingStatus());
        // A start takes a ZAK and a user id where a join took a password; only the number, the ZAK
        // and the user id are checked in the start params.
        main.doStartZoomMeeting("sdk-jwt", "85099999999", "ignorada", "Carla", "zak-1", "user-7");
        host.idle();
        assertEquals("85099999999", meetings.getStartParams().meetingNo);
        assertEquals("zak-1", meetings.getStartParams().zoomAccessToken);
        assertEquals("user-7", meetings.getStartParams().userId);
    }
}
