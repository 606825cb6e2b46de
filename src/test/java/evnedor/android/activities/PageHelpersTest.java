/*
 * Calls MainActivity's helpers for its web page, and its WebView clients, directly after a login
 * with usuario_tipo 0. Each test then checks what reached the system: started intents, the
 * clipboard, component states, saved preferences and what the WebView loaded. The chooser and
 * status-code tests check that each path ends in a callback answer or a page load.
 */
package evnedor.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import evnedor.android.R;
import evnedor.android.StandInTestBase;
import evnedor.android.utils.CompatibilityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageHelpersTest extends StandInTestBase {

    @Test
    public void pageHelpersReachTheSystem() throws Exception {
        MainActivity main = loggedIn(0).get();
        main.doOpenExternalLink("https://escola.example/boleto.pdf");
        Intent link = shadowOf(main).getNextStartedActivity();
        // Without a type, the link goes out as a plain ACTION_VIEW on the address.
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://escola.example/boleto.pdf", link.getDataString());

        // With a type and its preferred apps, the first installed one that opens it is chosen.
        android.content.pm.ResolveInfo leitor = new android.content.pm.ResolveInfo();
        leitor.activityInfo = new ActivityInfo();
        leitor.activityInfo.packageName = "com.example.pdf";
        leitor.activityInfo.name = "Leitor";
        Intent pdf = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse("https://escola.example/boleto.pdf"), "application/pdf");
        // Only com.example.pdf resolves the typed intent, so the first preferred package,
        // com.other, is skipped and the second is chosen.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(pdf, leitor);
        main.doOpenExternalLink("https://escola.example/boleto.pdf", "application/pdf", "{\"application/pdf\":[\"com.other\",\"com.example.pdf\"]}");
        Intent typed = shadowOf(main).getNextStartedActivity();
        assertEquals("application/pdf", typed.getType());
        assertEquals("com.example.pdf", typed.getPackage());

        main.doCopyText("pix", "00020126");
        assertEquals("00020126", host.getApplication().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        main.doShareText("Reunião às 19h");
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Sharing wraps a text intent in a chooser; the text sits in the inner intent.
        assertEquals("Reunião às 19h", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // The orientation arrives as a name and maps to the matching ActivityInfo constant.
        main.setOrientation("LANDSCAPE");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());

        // Only an alias the manifest has gets the dialog; confirming it switches the launcher icon.
        main.setAlternativeIcon(123, 0);
        host.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        main.setAlternativeIcon(659, 0);
        host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming enables the MainActivity_escola_659 alias and records it as current_alias.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        PackageManager packages = main.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(
                new ComponentName(main, "evnedor.android.activities.MainActivity_escola_659")));
        assertEquals("evnedor.android.activities.MainActivity_escola_659", preferences.getString("current_alias", null));
        // Back to the app's own icon.
        main.setAlternativeIcon(0, 0);
        host.idle();
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(new ComponentName(main, MainActivity.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(
                new ComponentName(main, "evnedor.android.activities.MainActivity_escola_659")));
    }

    @Test
    public void thePagesFileChooserIsAnsweredWhenNothingIsChosen() throws Exception {
        MainActivity main = loggedIn(0).get();
        WebView web = main.findViewById(R.id.webView);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Each slot is seeded with a non-null Uri, so assertNull proves its callback really ran
        // and received null.
        Uri[][] chosen = {{Uri.EMPTY}, {Uri.EMPTY}};

        // Storage refused (11 is the chooser's request code).
        chrome.onShowFileChooser(web, value -> chosen[0] = value, null);
        main.onRequestPermissionsResult(11, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(chosen[0]);

        // The chooser closed with nothing picked.
        shadowOf(host.getApplication()).grantPermissions(CompatibilityUtils.getStorageAndCameraPermission(main));
        chrome.onShowFileChooser(web, value -> chosen[1] = value, null);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[1]);
    }

    @Test
    public void statusCodesErrorsAndBackLeadToTheirPages() throws Exception {
        MainActivity main = loggedIn(0).get();
        WebView web = main.findViewById(R.id.webView);
        List<String> page = host.watch(web);
        // The first page loaded after login, which status codes other than 0 return to.
        String login = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        String feed = server.getUrl() + "mobile/feed.xhtml";
        // Finishing the feed page makes it the last page, the one that code 0 and load errors
        // return to.
        client.onPageFinished(web, feed);

        // 0 goes back to the last page, a page error too; other codes to the main page.
        web.loadUrl("about:blank");
        main.onStatusCode(0);
        assertTrue(host.idleUntil(() -> feed.equals(shadowOf(web).getLastLoadedUrl()), 10000));
        web.loadUrl("about:blank");
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", feed);
        assertTrue(host.idleUntil(() -> feed.equals(shadowOf(web).getLastLoadedUrl()), 10000));
        // 500 is one of the other codes, so it returns to the login page.
        main.onStatusCode(500);
        assertTrue(host.idleUntil(() -> login.equals(shadowOf(web).getLastLoadedUrl()), 10000));

        // Back on an app page asks the page to go back; on its first page it leaves the app.
        web.loadUrl(feed);
        main.onBackPressed();
        host.idle();
        // watch records what the WebView ran, so its last entry is the script that asks the page
        // to go back.
        assertEquals("doBack();", page.get(page.size() - 1));
        web.loadUrl(server.getUrl() + "mobile/index.xhtml");
        // index.xhtml counts as the first page, where back closes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // A certificate error is refused at once, so the page does not hang on it.
        boolean[] cancelled = {false};
        // Only cancel is overridden, and the flag is checked right after the call, so cancel must
        // run during it.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        // 403 forgets the account and asks for the phone again.
        main.onStatusCode(403);
        // The saved access_token is removed and the phone verification screen is started.
        assertNull(preferences.getString("access_token", null));
        assertEquals(VerificaNumeroActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
