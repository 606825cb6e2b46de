/*
 * Robolectric checks of the app's first moments. One test sees where MainActivity sends a phone
 * with no saved account. The other checks that a database left at schema version 12 still opens
 * after the upgrade.
 */
package evnedor.android;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import evnedor.android.activities.MainActivity;
import evnedor.android.activities.VerificaNumeroActivity;
import evnedor.android.data.DatabaseHandler;
import evnedor.stubs.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withNoAccountTheAppOpensThePhoneVerification() throws Exception {
        // No account is written to its preferences, so MainActivity has nothing to log in with.
        new AndroidHost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VerificaNumeroActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aPhoneWithTheDatabaseOfVersion12KeepsWorkingAfterTheUpdate() throws Exception {
        Application app = new AndroidHost().getApplication();
        File file = app.getDatabasePath("EvneDor");
        // openOrCreateDatabase does not create the databases directory, so the directory is made
        // first.
        file.getParentFile().mkdirs();
        // Only the tables that the later versions' steps change or drop.
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            old.execSQL("CREATE TABLE ClipsEnviados (Id INTEGER)");
            old.execSQL("CREATE TABLE VideoController (Id INTEGER)");
            old.execSQL("CREATE TABLE ConfirmPhoneNumberTester (Id INTEGER)");
            old.setVersion(12);
        }
        // getInstance opens the file at the handler's current version, so its upgrade steps from
        // 12 run on these bare tables. The test passes if they throw nothing and the clip list
        // reads empty.
        assertTrue(DatabaseHandler.getInstance(app).listClipsAEnviar().isEmpty());
    }
}
