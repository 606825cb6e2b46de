/*
 * Tests the arrival screen that doEstouChegando opens for usuario_tipo 2. The screen maps the unit
 * with a circle of the given radius and follows GPS fixes. It sends the remaining distance and the
 * panic state to the server as location_update commands, and it closes once the school finishes
 * the arrival. The second test covers a refused location permission and leaving with back.
 */
package evnedor.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import evnedor.android.R;
import evnedor.android.StandInTestBase;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SideScreensTest extends StandInTestBase {

    private Location at(double latitude, double longitude) {
        // The fix is stamped with the current time on both clocks, so it reads as a current GPS
        // fix.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private com.google.gson.JsonObject lastUpdate() {
        java.util.List<com.google.gson.JsonObject> updates = server.getCommands("location_update");
        // The newest location_update, or null before any was sent.
        return updates.isEmpty() ? null : updates.get(updates.size() - 1);
    }

    private Activity chegada(boolean permitido) throws Exception {
        if (permitido) {
            shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // Declares that the phone has location hardware before the screen starts.
        shadowOf(host.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION, true);
        MainActivity main = loggedIn(2).get();
        // 77 is the chegada id that the updates carry, 500 is the circle radius in metres, and
        // fa-car is the mode shown as Carro.
        main.doEstouChegando(77, 500, "{\"nome\":\"Unidade Centro\",\"latitude\":-23.55,\"longitude\":-46.63}", "#1565C0", "#FFFFFF", "fa-car", true, false);
        return host.openStartedActivity(main);
    }

    @Test
    public void arrivalFollowsThePhoneToTheUnit() throws Exception {
        Activity chegada = chegada(true);
        LocationManager locations = host.getApplication().getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GoogleMap map = getMap(chegada);
        assertTrue(host.idleUntil(() -> map.getMarkers().size() == 1, 40000));
        assertEquals("Unidade Centro", map.getMarkers().get(0).getTitle());
        assertEquals(500, map.getCircles().get(0).getRadius(), 0);
        assertEquals("Carro", ((TextView) chegada.findViewById(R.id.btTipoChegada)).getText().toString());

        // About 1.1 km from the unit: the server learns the metres left, the circle shows.
        shadowOf(locations).simulateLocation(at(-23.56, -46.63));
        assertTrue(host.idleUntil(() -> lastUpdate() != null, 40000));
        int longe = lastUpdate().get("distance").getAsInt();
        assertTrue(String.valueOf(longe), longe > 1000 && longe < 1200);
        assertEquals(77, lastUpdate().get("chegada").getAsLong());
        // The circle becomes visible once a fix is known.
        assertTrue(host.idleUntil(() -> map.getCircles().get(0).isVisible(), 40000));

        // Panic goes at once, whatever the time since the last update, and so does its cancel.
        assertEquals(android.view.View.VISIBLE, chegada.findViewById(R.id.btPanico).getVisibility());
        chegada.findViewById(R.id.btPanico).performClick();
        assertTrue(host.idleUntil(() -> lastUpdate().get("alerta_acionado").getAsBoolean(), 40000));
        // There are two updates so far, the fix and the panic; the panic did not wait for the
        // throttle.
        assertEquals("each fix goes once", 2, server.getCommands("location_update").size());
        chegada.findViewById(R.id.btCancelarPanico).performClick();
        assertTrue(host.idleUntil(() -> !lastUpdate().get("alerta_acionado").getAsBoolean(), 40000));

        // Near the unit: the marker shows the metres left.
        waitForTheNextUpdate();
        shadowOf(locations).simulateLocation(at(-23.551, -46.63));
        // 0.001 degrees is about 111 m, shown in the snippet as a value such as 111m, inside the
        // 100–119 pattern.
        assertTrue(host.idleUntil(() -> String.valueOf(map.getMarkers().get(0).getSnippet()).matches("1[01][0-9]m"), 40000));
        assertEquals(chegada.getString(R.string.chegadas_info_near), ((TextView) chegada.findViewById(R.id.tvInfo)).getText().toString());

        // The school received the parent: the next update closes the screen.
        server.getSchool().finalizarChegada(77);
        waitForTheNextUpdate();
        // The next update after finalizarChegada ends the screen with RESULT_OK, as checked below.
        shadowOf(locations).simulateLocation(at(-23.5501, -46.63));
        assertTrue(host.idleUntil(chegada::isFinishing, 40000));
        assertEquals(Activity.RESULT_OK, shadowOf(chegada).getResultCode());
    }

    /** Updates go at most every 5 s (the app's throttle, by the clock, and the location requests'). */
    private void waitForTheNextUpdate() throws InterruptedException {
        // Real time passes first for the app's clock, and then the main looper is moved 6 s on,
        // past the request interval.
        host.idleUntil(() -> false, 5100);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
    }

    private static GoogleMap getMap(Activity chegada) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((androidx.fragment.app.FragmentActivity) chegada).getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        return map[0];
    }

    @Test
    public void arrivalLeftWithBackSendsTheCancelAndADeniedLocationIsExplained() throws Exception {
        Activity chegada = chegada(false);
        host.idle();
        // Both location permissions are answered as denied, which brings up the dialog asking the
        // user to allow location for the app.
        chegada.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED, android.content.pm.PackageManager.PERMISSION_DENIED});
        host.idle();
        assertEquals(chegada.getString(R.string.liberar_localizacao, chegada.getString(R.string.app_name)),
                String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        chegada.findViewById(R.id.btBack).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chegada).getResultCode());
        // Leaving sends a final update with distance -1, which is how the server learns of the
        // cancel.
        assertTrue(host.idleUntil(() -> lastUpdate() != null && lastUpdate().get("distance").getAsInt() == -1, 40000));
    }
}
