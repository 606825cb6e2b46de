package evnedor.android;

import android.content.Intent;

import evnedor.android.activities.MainActivity;
import evnedor.android.activities.VerificaNumeroActivity;
import evnedor.stubs.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withNoAccountTheAppOpensThePhoneVerification() throws Exception {
        new AndroidHost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VerificaNumeroActivity.class.getName(), next.getComponent().getClassName());
    }
}
