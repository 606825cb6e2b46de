package evnedor.android;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

import evnedor.android.activities.MainActivity;
import evnedor.stubs.host.AndroidHost;
import evnedor.stubs.server.School;
import evnedor.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app on a fresh phone (AndroidHost) whose settings point at a fresh stand-in server.
 */
public abstract class StandInTestBase {

    protected static final String PHONE = "+5511987654321";

    protected StandInServer server;
    protected AndroidHost host;
    protected SharedPreferences preferences;

    @Before
    public void start() throws Exception {
        server = StandInServer.start(0);
        host = new AndroidHost();
        preferences = host.getApplication().getSharedPreferences("EvneDorConfig", Context.MODE_PRIVATE);
        server.configure(preferences);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stop() {
        host.shutdown();
        server.close();
    }

    /** The phone's account on the server, saved on the phone as a past sign-in would have. */
    protected School.Account savedAccount(int usuarioTipo) {
        School.Account account = server.getSchool().account(PHONE, usuarioTipo);
        preferences.edit().putString("phone_number", account.phone).putString("access_token", account.accessToken).commit();
        return account;
    }

    /** The app opened with a saved account, once its service has logged in. */
    protected ActivityController<MainActivity> loggedIn(int usuarioTipo) throws InterruptedException {
        savedAccount(usuarioTipo);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(host.idleUntil(() -> host.getService().isLogged(), 40000));
        return main;
    }
}
