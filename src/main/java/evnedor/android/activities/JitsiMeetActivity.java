/*
 * Extends the Jitsi Meet SDK activity. It listens for conference broadcasts through
 * LocalBroadcastManager and logs a terminated conference that carries an error to Crashlytics.
 * When a "responsavel" extra is present, it also opens a WebSocketSalaVirtual for the room and
 * clip given in the intent, and disconnects it when the activity is destroyed.
 */
package evnedor.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import evnedor.android.core.WebServerInfo;
import evnedor.android.net.websocket.WebSocketSalaVirtual;
import evnedor.commons.utils.StringUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

import org.jitsi.meet.sdk.BroadcastEvent;

public class JitsiMeetActivity extends org.jitsi.meet.sdk.JitsiMeetActivity
{
	private ConferenceBroadcastReceiver conferenceBroadcastReceiver;
	private WebSocketSalaVirtual ws;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		IntentFilter intentFilter = new IntentFilter();
		// Joined events are registered as well, but onReceive acts only on terminated ones.
		intentFilter.addAction(BroadcastEvent.Type.CONFERENCE_JOINED.getAction());
		intentFilter.addAction(BroadcastEvent.Type.CONFERENCE_TERMINATED.getAction());
		this.conferenceBroadcastReceiver = new ConferenceBroadcastReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(this.conferenceBroadcastReceiver, intentFilter);
		String clipId = getIntent().getStringExtra("clipId");
		String responsavel = getIntent().getStringExtra("responsavel");
		// A blank or missing responsavel means no socket is opened, so ws stays null and onDestroy
		// skips the disconnect.
		if (StringUtils.isNotBlank(responsavel))
		{
			// The socket URL is the active server address with "ws/sala-virtual" appended
			// directly, with no separator added.
			this.ws = new WebSocketSalaVirtual(this, getIntent().getStringExtra("roomName"), WebServerInfo.getInstance(this).getActiveWebServer().getAddress() + "ws/sala-virtual", responsavel, clipId);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unregisters the receiver registered in onCreate so it does not outlive the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.conferenceBroadcastReceiver);
		if (this.ws != null)
			this.ws.disconnect();
	}

	static class ConferenceBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent != null)
			{
				BroadcastEvent event = new BroadcastEvent(intent);
				if (event.getType() == BroadcastEvent.Type.CONFERENCE_TERMINATED)
				{
					onConferenceTerminated(event.getData());
				}
			}
		}

		private void onConferenceTerminated(HashMap<String, Object> data)
		{
			// Only terminations whose data has an "error" key are logged; a normal hang-up leaves
			// no log entry.
			if (data.containsKey("error"))
				FirebaseCrashlytics.getInstance().log("JitsiConferenceTerminatedWithError\n" + data);
		}
	}
}
