/*
 * The app's start here, where Robolectric is the phone: starts the stand-in server, points the
 * app's settings at it, launches MainActivity (the manifest's launcher) with the real manifest and
 * resources, lets the main looper run, prints the screen that shows with its visible texts and
 * saves a picture of it as target/start.png. Run it with the README's start command.
 */
package evnedor.stubs.host;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import evnedor.android.activities.MainActivity;
import evnedor.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (StandInServer server = StandInServer.start(Integer.getInteger("standin.port", 0))) {
            AndroidHost host = new AndroidHost();
            server.configure(host.getApplication().getSharedPreferences("EvneDorConfig", Context.MODE_PRIVATE));

            Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            host.idle();
            for (Activity next = host.openStartedActivity(screen); next != null; next = host.openStartedActivity(screen)) {
                screen = next;
                host.idle();
            }

            System.out.println("Screen: " + screen.getClass().getName());
            printTexts(screen.getWindow().getDecorView());
            View root = screen.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            try (OutputStream out = new FileOutputStream("target/start.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/start.png");
            host.shutdown();
        }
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
