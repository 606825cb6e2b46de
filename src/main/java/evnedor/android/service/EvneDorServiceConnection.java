package evnedor.android.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A screen's binding to MessageService.
 */
public class EvneDorServiceConnection implements ServiceConnection {

    private volatile MessageService service;

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((MessageService.LocalBinder) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    public MessageService getService() {
        return service;
    }

    /**
     * True until the service is bound and its connection to the message server is up.
     */
    public boolean isNotConnected() {
        MessageService current = service;
        return current == null || !current.isConnected();
    }
}
