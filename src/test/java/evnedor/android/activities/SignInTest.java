/*
 * Robolectric tests of signing in with MainActivity and VerificaNumeroActivity against the server
 * from StandInTestBase: the gzip country list, sign-in by typed number and by SMS, input checks,
 * login with a saved account, refused and outdated logins, web-server failover and notification
 * links. Each test builds MainActivity and drives its views or calls. It then lets host run queued
 * work until a condition holds. It asserts on the inherited preferences, the WebView's last loaded
 * URL, alert dialogs and the messages the server received. Waits go through host.idleUntil with a
 * timeout in milliseconds and its result is asserted, so a flow that never reaches its state fails
 * the assertion.
 */
package evnedor.android.activities;

import android.app.Activity;
import android.widget.Spinner;

import evnedor.android.R;
import evnedor.android.utils.Country;
import evnedor.android.StandInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.EditText;

import evnedor.android.core.WebServerInfo;
import evnedor.android.service.EvneDorClient;
import evnedor.commons.utils.StringUtils;
import evnedor.commons.utils.UrlUtils;
import evnedor.core.net.CheckPhoneNumberMessage;
import evnedor.core.net.ConfirmPhoneNumberMessage;
import evnedor.core.net.LoginMessage;
import evnedor.core.net.MessageEncoder;
import evnedor.commons.core.enums.Skin;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import java.net.URI;
import evnedor.stubs.server.School;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends StandInTestBase {

    /** The verification screen the app opens with no account, once it has the server's countries, Brazil chosen. */
    private VerificaNumeroActivity verificationWithCountries(ActivityController<MainActivity> main) throws InterruptedException {
        // Runs the queued startup work so that MainActivity has already started the verification
        // screen before the screen is taken from the started intents.
        host.idle();
        VerificaNumeroActivity verifica = (VerificaNumeroActivity) host.openStartedActivity(main.get());
        Spinner paises = verifica.findViewById(R.id.spPais);
        // Exactly three countries must be loaded before going on, and the loop below relies on
        // that, reading only indexes 0 to 2.
        assertTrue(host.idleUntil(() -> paises.getAdapter() != null && paises.getAdapter().getCount() == 3, 10000));
        // Selects the entry whose sigla is BR. If no entry has it, the spinner keeps its default
        // selection.
        for (int i = 0; i < 3; i++) {
            if (((Country) paises.getAdapter().getItem(i)).getSigla().equals("BR")) {
                paises.setSelection(i);
            }
        }
        host.idle();
        return verifica;
    }

    @Test
    public void compressedReplyIsReadWhole() throws Exception {
        // The web server answers gzip'ed: the reply's Content-Length is that of the compressed body.
        HttpURLConnection raw = UrlUtils.getConnection(server.getUrl() + "cmd", "POST", "{\"cmd\":\"get_countries\"}", "application/json", 10000);
        // The raw request to the same endpoint must report gzip encoding, so its getContentLength
        // is the size of the compressed body.
        assertEquals("gzip", raw.getContentEncoding());
        com.google.gson.JsonObject countries = EvneDorClient.getInstance().getAvailableCountries(host.getApplication(), new java.util.Locale("pt", "BR"));
        // The decoded JSON is longer than that Content-Length, so the count of three countries
        // shows the client read the whole decompressed body and did not stop at the compressed
        // length.
        assertTrue(raw.getContentLength() < countries.toString().length());
        assertEquals(3, countries.getAsJsonArray("countries").size());
    }

    @Test
    public void numberPathSignsTheNewPhoneInAndLogsIn() throws Exception {
        // setup() takes the activity through create, start and resume, and with no saved account
        // the app goes to number verification.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        VerificaNumeroActivity verifica = verificationWithCountries(main);
        ((android.widget.EditText) verifica.findViewById(R.id.edPhone)).setText("11987654321");
        // The local number 11987654321 is typed with Brazil chosen. The stored phone checked below
        // is +55 put in front of it, +5511987654321.
        verifica.findViewById(R.id.btSolicitarConf).performClick();

        // The screen finishes itself on success, and its result code, the saved phone and the
        // access_token are checked after that.
        assertTrue(host.idleUntil(verifica::isFinishing, 40000));
        assertEquals(Activity.RESULT_OK, shadowOf(verifica).getResultCode());
        assertEquals("+5511987654321", preferences.getString("phone_number", null));
        assertNotNull(preferences.getString("access_token", null));

        // Hands the verification result back to MainActivity by hand, because Robolectric does not
        // deliver it. The test then waits for the server to see this phone logged in.
        shadowOf(main.get()).receiveResult(shadowOf(main.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(host.idleUntil(() -> server.getMessageServer().isLogged("+5511987654321"), 40000));
        String url = shadowOf((android.webkit.WebView) main.get().findViewById(R.id.webView)).getLastLoadedUrl();
        // The + of the phone is URL-encoded as %2B in the login query. The token's value is not
        // checked, only that the parameter follows.
        assertTrue(url, url.startsWith(server.getUrl() + "login?os=ANDROID&phone=%2B5511987654321&access_token="));
    }

    @Test
    public void smsPathSendsTheSmsAndTheCodeThatComesBackSignsIn() throws Exception {
        // Telephony is declared on the package manager before MainActivity is built.
        shadowOf(host.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Registers an account with the school numbered +5511900000001, and the SMS composer must
        // address this number.
        School.Account smsServer = server.getSchool().account("+5511900000001", 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        host.idle();
        VerificaNumeroActivity verifica = (VerificaNumeroActivity) host.openStartedActivity(main.get());
        // The SMS button is pressed with no phone typed on the screen.
        verifica.findViewById(R.id.btEnviarSms).performClick();

        // A one-slot array, so the lambda can keep the intent it finds.
        Intent[] composer = new Intent[1];
        assertTrue(host.idleUntil(() -> (composer[0] = shadowOf(verifica).getNextStartedActivity()) != null, 40000));
        assertEquals(Intent.ACTION_SENDTO, composer[0].getAction());
        assertEquals("smsto:+5511900000001", composer[0].getData().toString());
        // Keeps only the digits of the prepared SMS body, and they are taken as the confirmation
        // code.
        String code = composer[0].getStringExtra("sms_body").replaceAll("\\D", "");

        // The SMS reaches the school's SMS server, which tells the web server whose it is.
        HttpURLConnection confirm = evnedor.commons.utils.UrlUtils.getConnection(server.getUrl() + "cmd", "POST",
                "{\"cmd\":\"confirm_phone\",\"phone\":\"" + smsServer.phone + "\",\"access_token\":\"" + smsServer.accessToken
                        + "\",\"phone_number\":\"+5511987650000\",\"sms_token\":\"" + code + "\"}", "application/json", 5000);
        // The confirm_phone command names +5511987650000 as the number that sent the code. That
        // number is the one the app saves below, since none was typed on the screen.
        assertEquals(200, confirm.getResponseCode());
        // The code comes back by SMS, read by the SMS retriever.
        host.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "EvneDor TOKEN: " + code + "\nvx+OJdgk483"));

        assertTrue(host.idleUntil(verifica::isFinishing, 40000));
        // The broadcast carrying the code filled the code field before the screen finished.
        assertEquals(code, ((EditText) verifica.findViewById(R.id.edCodigo)).getText().toString());
        assertEquals("+5511987650000", preferences.getString("phone_number", null));
    }

    @Test
    public void wrongInputShowsItsMessageAndSendsNothing() throws Exception {
        VerificaNumeroActivity verifica = verificationWithCountries(Robolectric.buildActivity(MainActivity.class).setup());
        EditText phone = verifica.findViewById(R.id.edPhone);
        EditText codigo = verifica.findViewById(R.id.edCodigo);
        // Each row holds the field to set, its text, the button to press and the expected alert
        // message. Rows run in order and set only their own field, so the two code rows run with
        // the phone field still holding 1198765.
        Object[][] cases = {
                {phone, "", R.id.btSolicitarConf, R.string.celular_requerido},
                {phone, "1198765", R.id.btSolicitarConf, R.string.celular_invalido},
                {codigo, "", R.id.btValidar, R.string.informe_codigo_confirmacao},
                {codigo, "12345", R.id.btValidar, R.string.codigo_invalido},
        };
        for (Object[] input : cases) {
            ((EditText) input[0]).setText((String) input[1]);
            verifica.findViewById((Integer) input[2]).performClick();
            host.idle();
            // The latest alert must carry exactly that row's message.
            assertEquals(verifica.getString((Integer) input[3]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // None of the invalid inputs reached the server as a check or confirm message.
        assertTrue(server.getMessageServer().getReceived().stream().noneMatch(m -> m instanceof CheckPhoneNumberMessage || m instanceof ConfirmPhoneNumberMessage));

        // A code the server does not know brings the screen back to its start with its message.
        codigo.setText("999999");
        verifica.findViewById(R.id.btValidar).performClick();
        assertTrue(host.idleUntil(() -> "Código inválido ou expirado".equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 40000));
        // After the server refuses, the code field is hidden again and the button that requests a
        // code is shown.
        assertEquals(android.view.View.GONE, codigo.getVisibility());
        assertEquals(android.view.View.VISIBLE, verifica.findViewById(R.id.btSolicitarConf).getVisibility());

        // With an SMS server on line, a new code goes by SMS, and the code form comes back ready for it.
        School.Account sms = server.getSchool().account("+5511900000001", 1);
        // A bare WebSocket client acts as the SMS server. Its handlers are empty because only its
        // login is needed.
        WebSocketClient smsServer = new WebSocketClient(new URI(server.getMessageServerUrl())) {
            public void onOpen(ServerHandshake handshake) {}
            public void onMessage(String message) {}
            public void onClose(int code, String reason, boolean remote) {}
            public void onError(Exception ex) {}
        };
        assertTrue(smsServer.connectBlocking());
        // Logs in with the account's phone and token. Every other LoginMessage argument here is
        // null, zero or the EVNEDOR skin.
        smsServer.send(MessageEncoder.encode(new LoginMessage(sms.phone, sms.accessToken, null, null, null, null, null, 0, null,
                0, null, null, 0, null, Skin.EVNEDOR, null, 0, 0, null, null, null, null, null)));
        // The request below is made only once the server counts this account as logged in.
        assertTrue(host.idleUntil(() -> server.getMessageServer().isLogged(sms.phone), 40000));
        phone.setText("11987654321");
        verifica.findViewById(R.id.btSolicitarConf).performClick();
        // With an SMS server logged in, asking for a code shows the code field, and its validate
        // button is enabled.
        assertTrue(host.idleUntil(() -> codigo.getVisibility() == android.view.View.VISIBLE, 40000));
        assertTrue(verifica.findViewById(R.id.btValidar).isEnabled());
        smsServer.closeBlocking();
    }

    @Test
    public void nigerianMobilesStartWithSevenEightOrNine() {
        // Both numbers tested have ten digits and differ only in the first digit, 9 against 6, so
        // the result turns on the leading digit.
        Country nigeria = new Country("Nigéria", "234", "NG", null, 10, 10, 10);
        assertTrue(nigeria.isValid("9012345678"));
        assertFalse(nigeria.isValid("6912345678"));
    }

    @Test
    public void savedAccountLogsInAndStoresWhatTheServerSays() throws Exception {
        // The 4 given to savedAccount is what the stored usuario_tipo must equal below.
        School.Account account = savedAccount(4);
        account.layerType = "software";
        account.deviceInfo = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the login reply is stored. The defaults passed to the getters below are the
        // opposite of the expected values, so a key that was never written fails.
        assertTrue(host.idleUntil(() -> preferences.getLong("usuario_id", 0) == account.usuario, 40000));
        assertEquals(4, preferences.getInt("usuario_tipo", 0));
        assertFalse(preferences.getBoolean("clear_cache", true));
        assertEquals("software", preferences.getString("layer_type", null));
        assertTrue(preferences.getBoolean("device_info", false));
        // Takes the first LoginMessage the server received. It must name Android and give the
        // screen as width x height in pixels.
        LoginMessage login = (LoginMessage) server.getMessageServer().getReceived().stream().filter(m -> m instanceof LoginMessage).findFirst().get();
        assertEquals("Android", login.getPhoneOs());
        assertEquals(host.getService().getResources().getDisplayMetrics().widthPixels + "x"
                + host.getService().getResources().getDisplayMetrics().heightPixels, login.getScreenResolution());
    }

    @Test
    public void refusedLoginForgetsTheAccountAndAskForThePhoneAgain() throws Exception {
        savedAccount(4);
        // The saved phone's access is revoked on the server before the app starts.
        server.getSchool().revoke("+5511987654321");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent[] next = new Intent[1];
        // Waits for MainActivity to start another activity. By then the saved token must be gone
        // and that activity must be the verification screen.
        assertTrue(host.idleUntil(() -> (next[0] = shadowOf(main.get()).getNextStartedActivity()) != null, 40000));
        assertNull(preferences.getString("access_token", null));
        assertEquals(VerificaNumeroActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void outdatedAppLogsInAgain() throws Exception {
        savedAccount(4);
        // Sets the server's minimum version to 1000 before MainActivity logs in.
        server.getSchool().setMinVersion(1000);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = main.get().findViewById(R.id.webView);
        // The login URL loaded during setup.
        String first = shadowOf(web).getLastLoadedUrl();
        // After about:blank is loaded, the last URL can match the first one only if the app loads
        // that login URL once more.
        web.loadUrl("about:blank");
        assertTrue(host.idleUntil(() -> first.equals(shadowOf(web).getLastLoadedUrl()), 40000));
    }

    @Test
    public void webServerListFailsOverAndIsReplaced() throws Exception {
        savedAccount(4);
        // Saves a two-entry list as a JSON array, with another local address ahead of the test
        // server's URL.
        preferences.edit().putString("web_servers", "[\"http://127.0.0.1:9/\", \"" + server.getUrl() + "\"]").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        WebServerInfo servers = WebServerInfo.getInstance(host.getApplication());
        // The client must end up using the second entry, the test server.
        assertTrue(host.idleUntil(() -> servers.getActiveWebServer().getAddress().equals(server.getUrl()), 40000));
        // Asking for an update replaces the list with what the server sends: one entry, written
        // back to preferences as a one-element JSON array.
        EvneDorClient.getInstance().requestWebServersUpdate(host.getApplication());
        assertTrue(host.idleUntil(() -> servers.getServers().size() == 1, 40000));
        assertEquals("[\"" + server.getUrl() + "\"]", preferences.getString("web_servers", null));
    }

    @Test
    public void notificationOpensItsPageAfterLogin() throws Exception {
        savedAccount(4);
        // Pairs of the dest extra and the redirect path expected for it.
        String[][] destinations = {
                {"NOTIFICACOES", "mobile/feed.xhtml?dest=CLIPS&escola=1&periodo=2&responsavel=3&aluno=4&exibeApenasTaxas=true&notification=true"},
                {"CLIPS", "mobile/feed.xhtml?dest=CLIPS&escola=1&periodo=2&responsavel=3&aluno=4&exibeApenasTaxas=false&notification=true"},
                {"DIARIO", "mobile/feed.xhtml?dest=DIARIO&aluno=4&turma=5&tipo=7&categoria=6&responsavel=3&escola=1&periodo=2&notification=true"},
                {"AGENDA", "mobile/feed.xhtml?dest=AGENDA&aluno=4&turma=5&tipo=7&categoria=6&responsavel=3&escola=1&periodo=2&notification=true"},
                {"GRUPO_MENSAGENS", "mobile/chat.xhtml?grupo=5&escola=1&periodo=2&colaborador=8&gaa=true&notification=true"},
                {"ENTRADA_SAIDA", "mobile/catraca.xhtml?dest=CATRACA&responsavel=3&escola=1&aluno=4&periodo=2&notification=true"},
                {"EVENTOS", "mobile/feed.xhtml?dest=EVENTOS&evento=5&responsavel=3&gotoresponsavel=1&escola=1&periodo=2&notification=true"},
                {"COLAB_AGENDA", "mobile/colabAgenda.xhtml?dest=COLAB_AGENDA&aluno=4&grupo=5&categoria=6&escola=1&periodo=2&colaborador=8&notification=true"},
        };
        for (String[] destination : destinations) {
            // Every intent carries the ids 1 to 8 in these extras, so each number in an expected
            // path shows which extra it came from. In DIARIO, turma=5 is grupo.id and tipo=7 is
            // responsavel.tipo. NOTIFICACOES opens dest=CLIPS with exibeApenasTaxas=true.
            Intent intent = new Intent(host.getApplication(), MainActivity.class)
                    .putExtra("dest", destination[0]).putExtra("escola.id", "1").putExtra("periodo.id", "2")
                    .putExtra("responsavel.id", "3").putExtra("aluno.id", "4").putExtra("grupo.id", "5")
                    .putExtra("categoria.id", "6").putExtra("responsavel.tipo", "7").putExtra("colaborador.id", "8");
            MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            String url = shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
            // Only the end of the URL is checked. It must close with the redirect parameter
            // holding the expected path, URL-encoded by StringUtils.
            assertTrue(destination[0] + ": " + url, url.endsWith("&redirect=" + StringUtils.encodeUrlParam(destination[1])));
        }
    }
}
