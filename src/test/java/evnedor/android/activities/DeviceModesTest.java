/*
 * Drives the app's two device modes against the test server. Logged in with usuario_tipo 1, the
 * app becomes an SMS server that texts the verification codes the server hands it. With 4, it
 * becomes a turnstile that looks up synced students by card and reports entries and exits. Each
 * test opens the mode's screen from the intents MainActivity started, then checks the persistent
 * notification, the commands the server recorded and what the screen shows.
 */
package evnedor.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.telephony.SmsManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import evnedor.android.R;
import evnedor.android.StandInTestBase;
import evnedor.android.service.Logger;
import evnedor.core.net.CheckPhoneNumberMessage;
import evnedor.core.net.MessageEncoder;
import evnedor.core.net.RequestAlunosMessage;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceModesTest extends StandInTestBase {

    private MainActivity deviceLoggedIn(int usuarioTipo) throws Exception {
        // usuario_tipo is saved before the app starts, so MainActivity opens in that mode.
        preferences.edit().putInt("usuario_tipo", usuarioTipo).commit();
        return loggedIn(usuarioTipo).get();
    }

    /** The screen of this class the app started, opened as the system would. */
    private static <T extends Activity> T opened(Activity from, Class<T> screen) {
        android.content.Intent next;
        do {
            // Started intents are drained in order, skipping any without a component or meant for
            // another screen. A null means none matched, and the assertion below then fails naming
            // the screen.
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null || !screen.getName().equals(next.getComponent().getClassName())));
        assertNotNull(screen.getName(), next);
        // The screen is built from the started intent so it gets that intent's extras.
        return org.robolectric.Robolectric.buildActivity(screen, next).setup().get();
    }

    private String persistentNotification() {
        // Reads the notification with id 0; both mode tests expect its text to be the mode's name.
        return String.valueOf(shadowOf(shadowOf(host.getApplication().getSystemService(NotificationManager.class))
                .getNotification(0)).getContentText());
    }

    @Test
    public void smsServerSendsTheCodesTheServerHandsItAndLogsItsConnections() throws Exception {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        MainActivity main = deviceLoggedIn(1);
        Activity smsServer = opened(main, SmsServerActivity.class);
        assertEquals(main.getString(R.string.sms_server), persistentNotification());

        // Another phone asks for its code by number: the server hands it to this SMS server.
        WebSocketClient outro = new WebSocketClient(new URI(server.getMessageServerUrl())) {
            @Override public void onOpen(ServerHandshake handshake) { }
            @Override public void onMessage(String message) { }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception ex) { }
        };
        outro.connectBlocking();
        outro.send(MessageEncoder.encode(new CheckPhoneNumberMessage("+5511955554444", "x", "y", "Android", "13", "1", 6.1, "1x1",
                659, "z", evnedor.commons.core.enums.Skin.EVNEDOR, "br", 1, 1, null, 1)));
        // The server records a confirm_phone command once it hands the request to this SMS server.
        // The SMS that follows is then checked for the code prefix and for the other phone as its
        // recipient.
        assertTrue(host.idleUntil(() -> server.getCommands("confirm_phone").stream()
                .anyMatch(c -> c.get("phone_number").getAsString().equals("+5511955554444")), 40000));
        String sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        assertTrue(sms, sms.startsWith("EvneDor TOKEN: "));
        assertEquals("+5511955554444", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        outro.closeBlocking();

        // The test button sends a test SMS and logs each connection, Beta and RC included.
        java.util.List<String> log = host.watch(smsServer.findViewById(R.id.wvLog));
        smsServer.findViewById(R.id.btTeste).performClick();
        assertTrue(host.idleUntil(() -> log.stream().anyMatch(line -> line.contains("RC: connected=false")), 40000));
        assertTrue(host.idleUntil(() -> "+550000000000".equals(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress()), 40000));
        // The angle brackets check that log lines are HTML-escaped and that errors are marked red
        // in the log view.
        Logger.error("teste", "Falha <simulada>", null);
        host.idle();
        assertTrue(log.stream().anyMatch(line -> line.contains("color=\"red\"") && line.contains("Falha &lt;simulada&gt;")));
    }

    private static void read(Activity catraca, String carteirinha) {
        EditText campo = catraca.findViewById(R.id.edCarteirinha);
        // The card number is entered and then submitted with the Done editor action, which the
        // screen treats as a read.
        campo.setText(carteirinha);
        campo.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void turnstileRegistersEntriesAndExitsOfTheSyncedStudents() throws Exception {
        server.getSchool().addAluno(1, "Ana Souza", "A100");
        server.getSchool().addAluno(2, "Bruno Lima", "B200");
        MainActivity main = deviceLoggedIn(4);
        Activity catraca = opened(main, CatracaActivity.class);
        assertEquals(main.getString(R.string.app_catraca), persistentNotification());
        // The turnstile asks for its students with RequestAlunosMessage once it opens; the reads
        // below wait for that sync.
        assertTrue(host.idleUntil(() -> server.getMessageServer().getReceived().stream().anyMatch(m -> m instanceof RequestAlunosMessage), 40000));
        TextView aluno = catraca.findViewById(R.id.tvAluno);
        TextView sentido = catraca.findViewById(R.id.tvSentido);

        // Reads are retried until the sync lands. Reads of a card not yet known, like the unknown
        // Z999 below, register nothing, since exactly two registros are expected afterwards.
        assertTrue(host.idleUntil(() -> {
            read(catraca, "A100");
            return "Ana Souza".equals(aluno.getText().toString());
        }, 40000));
        assertEquals(main.getString(R.string.entrada), sentido.getText().toString());
        read(catraca, "A100");
        assertEquals(main.getString(R.string.saida), sentido.getText().toString());
        read(catraca, "Z999");
        assertEquals(main.getString(R.string.carteirinha_nao_encontrada, "Z999"), aluno.getText().toString());

        // The first read of A100 is an entrada (sentido 0), and the second is a saida (sentido 1).
        assertTrue(host.idleUntil(() -> server.getCommands("registro_frequencia").size() == 2, 40000));
        assertEquals(0, server.getCommands("registro_frequencia").get(0).get("sentido").getAsInt());
        assertEquals(1, server.getCommands("registro_frequencia").get(1).get("sentido").getAsInt());
        // Sent registros are marked: waking the threads again sends nothing more.
        evnedor.android.core.EvneDorUtils.broadcastWakeUpDatabaseThread(main);
        // idleUntil with a condition that is never true just runs the app for a second before the
        // recount.
        host.idleUntil(() -> false, 1000);
        assertEquals(2, server.getCommands("registro_frequencia").size());
    }
}
