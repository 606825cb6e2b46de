/*
 * The app's start here, where Robolectric is the phone: starts the stand-in server, points the
 * app's settings at it, launches MainActivity (the manifest's launcher) with the real manifest and
 * resources, lets the main looper run, prints the screen that shows with its visible texts and
 * saves a picture of it as target/start.png. Run it with the README's start command. It then
 * plays the user on the verification screen: the number -Dstart.phone (11987654321 by default;
 * empty stops at the verification screen) in the phone's country (Brazil, as the phone is set to
 * pt-BR), "receive code"; the code the stand-in server answers with signs the phone in, and it
 * prints the logged-in MainActivity and the page it loads.
 */
package evnedor.stubs.host;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import evnedor.android.R;
import evnedor.android.activities.MainActivity;
import evnedor.android.activities.VerificaNumeroActivity;
import evnedor.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "pt-rBR")
public class StartApp {

    @Test
    public void start() throws Exception {
        try (StandInServer server = StandInServer.start(Integer.getInteger("standin.port", 0))) {
            AndroidHost host = new AndroidHost();
            server.configure(host.getApplication().getSharedPreferences("EvneDorConfig", Context.MODE_PRIVATE));

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            host.idle();
            Activity screen = main;
            for (Activity next = host.openStartedActivity(screen); next != null; next = host.openStartedActivity(screen)) {
                screen = next;
                host.idle();
            }
            host.idleUntil(() -> false, 2000);
            print(screen, "target/start.png");

            String phone = System.getProperty("start.phone", "11987654321");
            if (!phone.isEmpty() && screen instanceof VerificaNumeroActivity) {
                Spinner paises = screen.findViewById(R.id.spPais);
                host.idleUntil(() -> paises.getCount() > 0, 10000);
                ((EditText) screen.findViewById(R.id.edPhone)).setText(phone);
                screen.findViewById(R.id.btSolicitarConf).performClick();
                Activity verifica = screen;
                if (host.idleUntil(verifica::isFinishing, 30000)) {
                    shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, shadowOf(verifica).getResultCode(), null);
                    host.idleUntil(() -> server.getMessageServer().isLogged(host.getService().getSharedPreferences("EvneDorConfig", Context.MODE_PRIVATE).getString("phone_number", "")), 20000);
                    print(main, "target/start-logged-in.png");
                    System.out.println("  logged in: " + host.getService().isLogged());
                    System.out.println("  page: " + shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
                }
            }
            host.shutdown();
        }
    }

    private static void print(Activity screen, String file) throws Exception {
        System.out.println("Screen: " + screen.getClass().getName());
        printTexts(screen.getWindow().getDecorView());
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0) {
                System.out.println("  [" + view.getClass().getSimpleName() + "] " + text);
            } else if (hint != null) {
                System.out.println("  [" + view.getClass().getSimpleName() + "] (" + hint + ")");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
