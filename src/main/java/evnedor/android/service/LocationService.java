/*
 * Static helpers send action intents to the one running instance, and onStartCommand picks the
 * command by action. START stores the arrival value and the unit's coordinates. START_LOCATION
 * registers this service once with every enabled provider except the passive one. LAST_LOCATION
 * and ALERTA push the newest cached fix through onLocationChanged at once. The fields live on the
 * instance between commands, and a fix yields nothing until START has supplied coordinates.
 * Stopping the service unregisters the listener in onDestroy.
 */
package evnedor.android.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Follows the phone on its way to the school's unit during an arrival: each location from
 * Android's LocationManager becomes the metres left to the unit, sent to the server
 * (location_update) and to the arrival screen. The panic alert goes along with every update.
 */
public class LocationService extends Service implements LocationListener {

    /**
     * Only its interval is read here, used as the minimum time between fixes of each provider:
     * 5000 ms, one fix per provider about every 5 s.
     */
    public static final LocationRequest LOCATION_REQUEST = LocationRequest.create().setInterval(5000);

    /**
     * Each static helper sets one of these actions, and the switch in onStartCommand matches them
     * exactly.
     */
    private static final String ACTION_START = "evnedor.android.location.START";
    private static final String ACTION_START_LOCATION = "evnedor.android.location.START_LOCATION";
    private static final String ACTION_LAST_LOCATION = "evnedor.android.location.LAST_LOCATION";
    private static final String ACTION_ALERTA = "evnedor.android.location.ALERTA";

    /**
     * Set by START (0 when the extra is absent) and passed unchanged with every location_update.
     */
    private long chegada;
    /**
     * Stays null until a START carries coordinates; while it is null, every fix is dropped in
     * onLocationChanged.
     */
    private Location unidade;
    /**
     * Holds the last value from setAlertaAcionado and is false until then; it is sent with each
     * update.
     */
    private boolean alertaAcionado;
    /**
     * Set once requestUpdates has run, so a repeated START_LOCATION does not register the listener
     * a second time.
     */
    private boolean updating;

    /**
     * With a null unidadeLocation no latitude extra is put, so ACTION_START keeps whatever unit
     * location the instance already had.
     */
    public static void startService(Context context, long chegada, LatLng unidadeLocation) {
        Intent intent = new Intent(context, LocationService.class).setAction(ACTION_START);
        intent.putExtra("chegada", chegada);
        if (unidadeLocation != null) {
            intent.putExtra("latitude", unidadeLocation.latitude);
            intent.putExtra("longitude", unidadeLocation.longitude);
        }
        context.startService(intent);
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, LocationService.class));
    }

    public static void startLocation(Context context) {
        context.startService(new Intent(context, LocationService.class).setAction(ACTION_START_LOCATION));
    }

    public static void getLastLocation(Context context) {
        context.startService(new Intent(context, LocationService.class).setAction(ACTION_LAST_LOCATION));
    }

    public static void setAlertaAcionado(Context context, boolean alertaAcionado) {
        context.startService(new Intent(context, LocationService.class).setAction(ACTION_ALERTA).putExtra("alerta", alertaAcionado));
    }

    /**
     * Any Throwable, such as a SecurityException when location permission is missing, is recorded
     * in Crashlytics instead of ending the process.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case ACTION_START:
                        chegada = intent.getLongExtra("chegada", 0);
                        // Only latitude is checked; longitude is read alongside it because
                        // startService always puts both.
                        if (intent.hasExtra("latitude")) {
                            unidade = new Location("unidade");
                            unidade.setLatitude(intent.getDoubleExtra("latitude", 0));
                            unidade.setLongitude(intent.getDoubleExtra("longitude", 0));
                        }
                        break;
                    case ACTION_START_LOCATION:
                        requestUpdates();
                        break;
                    case ACTION_LAST_LOCATION:
                        onLocationChanged(getLastKnownLocation());
                        break;
                    case ACTION_ALERTA:
                        alertaAcionado = intent.getBooleanExtra("alerta", false);
                        // The cached fix is re-sent at once, so the new alert flag reaches the
                        // server without waiting for the next fix.
                        onLocationChanged(getLastKnownLocation());
                        break;
                }
            }
        } catch (Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // If the process is killed, the service is not recreated until another startService, and
        // every field starts over.
        return START_NOT_STICKY;
    }

    @SuppressLint("MissingPermission")
    private void requestUpdates() {
        if (!updating) {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Only providers enabled at this moment are registered; one enabled later gets no
            // registration because updating is already true.
            for (String provider : manager.getProviders(true)) {
                // The passive provider repeats the other providers' fixes.
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    continue;
                }
                // With a minimum distance of 0, fixes come by time alone, and delivery on the main
                // looper keeps onLocationChanged on the same thread as onStartCommand.
                manager.requestLocationUpdates(provider, LOCATION_REQUEST.getInterval(), 0, this, Looper.getMainLooper());
            }
            // This becomes true even when no provider was registered.
            updating = true;
        }
    }

    /**
     * The most recent location any enabled provider knows, or null.
     */
    @SuppressLint("MissingPermission")
    private Location getLastKnownLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Unlike requestUpdates, the passive provider is included here; the fix with the largest
        // time wins, and on a tie the earlier provider's fix stays.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null || unidade == null) {
            return;
        }
        // distanceTo gives float metres, rounded to the nearest whole metre; for example 1234.6
        // becomes 1235.
        int metrosRestantes = Math.round(location.distanceTo(unidade));
        EvneDorClient.getInstance().sendLocationUpdate(this, chegada, metrosRestantes, alertaAcionado);
        EvneDorClient.getInstance().broadcastSetLocation(this, location, metrosRestantes);
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is driven only through startService intents.
        return null;
    }
}
