/*
 * Stand-in for the Jitsi Meet SDK's meeting screen (a meeting renderer no machine here has): it
 * keeps the conference options it was started with, reports the conference joined when it opens
 * and terminated when it closes.
 */
package org.jitsi.meet.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

public class JitsiMeetActivity extends Activity {

    private JitsiMeetConferenceOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options = (JitsiMeetConferenceOptions) getIntent().getSerializableExtra("JitsiMeetConferenceOptions");
        broadcast(BroadcastEvent.Type.CONFERENCE_JOINED);
    }

    @Override
    protected void onDestroy() {
        broadcast(BroadcastEvent.Type.CONFERENCE_TERMINATED);
        super.onDestroy();
    }

    private void broadcast(BroadcastEvent.Type type) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("url", options != null ? options.getRoom() : null);
        Intent intent = new Intent(type.getAction());
        intent.putExtra("data", data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
