/*
 * Holds Android 9 and later versions of the network and version-code helpers that
 * CompatibilityUtils reaches through its SDK tests. Each method reads the system
 * ConnectivityManager or PackageManager directly. The active Network's NetworkCapabilities decide
 * speed and feed a log line. Registration builds a NetworkRequest whose platform callback is
 * stored on the app's NetworkCallback for later removal.
 */
package evnedor.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import evnedor.android.net.NetworkCallback;

@RequiresApi(api = Build.VERSION_CODES.P)
class CompatibilityUtils28 {

    /**
     * getLongVersionCode puts versionCodeMajor in the upper 32 bits and versionCode in the lower.
     * NameNotFoundException propagates to CompatibilityUtils.getAppVersionCode, which returns 0.
     */
    static long getAppVersionCode(Context context) throws PackageManager.NameNotFoundException {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = manager.getPackageInfo(
                context.getPackageName(), 0);
        return info.getLongVersionCode();
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    static boolean isFastConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        Network n = connectivityManager.getActiveNetwork();
        if (n != null) {
            NetworkCapabilities cap = connectivityManager.getNetworkCapabilities(n);
            if (cap != null)
                connected = cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        }
        return connected;
    }

    /**
     * Builds one warn-level line listing the transports and capabilities present, each followed by
     * ", ". Absent ones are skipped, so either list may be empty. For example, a Wi-Fi network
     * reporting only INTERNET gives "Connectivity changed: Types=TRANSPORT_WIFI,
     * Capabilities=NET_CAPABILITY_INTERNET, ".
     */
    static void logNetworkInfo(String tag, ConnectivityManager cm) {
        Network n = cm.getActiveNetwork();
        // Each null case logs its own message, so the log shows whether there was no active
        // network or no capabilities for it.
        if (n != null) {
            NetworkCapabilities cap = cm.getNetworkCapabilities(n);
            if (cap != null) {
                StringBuilder txt = new StringBuilder();
                txt.append("Connectivity changed: ");
                txt.append("Types=");
                if (cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    txt.append("TRANSPORT_CELLULAR, ");
                }
                if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    txt.append("TRANSPORT_WIFI, ");
                }
                if (cap.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    txt.append("TRANSPORT_BLUETOOTH, ");
                }
                if (cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    txt.append("TRANSPORT_ETHERNET, ");
                }
                if (cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    txt.append("TRANSPORT_VPN, ");
                }
                if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                    txt.append("TRANSPORT_WIFI_AWARE, ");
                }
                if (cap.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
                    txt.append("TRANSPORT_LOWPAN, ");
                }
                // This space, after the trailing ", " of the transport list, separates it from the
                // capability list.
                txt.append(" ");
                txt.append("Capabilities=");
                if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_MMS)) {
                    txt.append("NET_CAPABILITY_MMS, ");
                }
                if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_SUPL)) {
                    txt.append("NET_CAPABILITY_SUPL, ");
                }
                if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_DUN)) {
                    txt.append("NET_CAPABILITY_DUN, ");
                }
                if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOTA)) {
                    txt.append("NET_CAPABILITY_FOTA, ");
                }
                if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_IMS)) {
                    txt.append("NET_CAPABILITY_IMS, ");
                }
                if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_CBS)) {
                    txt.append("NET_CAPABILITY_CBS, ");
                }
                if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)) {
                    txt.append("NET_CAPABILITY_WIFI_P2P, ");
                }
                if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_IA)) {
                    txt.append("NET_CAPABILITY_IA, ");
                }
                if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_RCS)) {
                    txt.append("NET_CAPABILITY_RCS, ");
                }
                if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_XCAP)) {
                    txt.append("NET_CAPABILITY_XCAP, ");
                }
                if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_EIMS)) {
                    txt.append("NET_CAPABILITY_EIMS, ");
                }
                if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
                    txt.append("NET_CAPABILITY_NOT_METERED, ");
                }
                if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    txt.append("NET_CAPABILITY_INTERNET, ");
                }
                if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)) {
                    txt.append("NET_CAPABILITY_NOT_RESTRICTED, ");
                }
                if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)) {
                    txt.append("NET_CAPABILITY_TRUSTED, ");
                }
                if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    txt.append("NET_CAPABILITY_NOT_VPN, ");
                }
                if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    txt.append("NET_CAPABILITY_VALIDATED, ");
                }
                if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                    txt.append("NET_CAPABILITY_CAPTIVE_PORTAL, ");
                }
                if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)) {
                    txt.append("NET_CAPABILITY_NOT_ROAMING, ");
                }
                if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND)) {
                    txt.append("NET_CAPABILITY_FOREGROUND, ");
                }
                if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED)) {
                    txt.append("NET_CAPABILITY_NOT_CONGESTED, ");
                }
                if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)) {
                    txt.append("NET_CAPABILITY_NOT_SUSPENDED, ");
                }
                Log.w(tag, txt.toString());
            } else {
                Log.w(tag, "Connectivity changed: network capabilities is null");
            }
        } else {
            Log.w(tag, "Connectivity changed: network is null");
        }
    }

    static void registerNetworkCallback(final Context context, final NetworkCallback callback) {

        // Only networks with the INTERNET capability match, and onAvailable fires for each such
        // network as it becomes usable.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Forwards the context given at registration, not anything from the Network.
                callback.onAvailable(context);
            }

        };
        cm.registerNetworkCallback(request, networkCallback);

        // Stored so CompatibilityUtils.unregisterNetworkCallback can cast it back and pass it to
        // ConnectivityManager.unregisterNetworkCallback.
        callback.setNetworkMonitorObject(networkCallback);
    }
}
