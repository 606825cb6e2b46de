package evnedor.android.net;

import android.content.Context;

/**
 * Told when a network becomes available. It keeps the platform object that was registered for
 * it, so the registration can be undone.
 */
public interface NetworkCallback {

    void onAvailable(Context context);

    void setNetworkMonitorObject(Object object);

    Object getNetworkMonitorObject();
}
