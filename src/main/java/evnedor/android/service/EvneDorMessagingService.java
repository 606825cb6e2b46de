package evnedor.android.service;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the pushes of the school's server: their data becomes a notification, and a new push
 * token goes to the server.
 */
public class EvneDorMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Bundle data = new Bundle();
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }
        EvneDorClient.getInstance().doNotificationReceive(this, data);
    }

    @Override
    public void onNewToken(String token) {
        EvneDorClient.getInstance().sendNewToken(this, token);
    }
}
