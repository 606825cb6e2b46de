/*
 * Robolectric tests that drive MainActivity and EvneDorMessagingService against the server object
 * from StandInTestBase. Each test pushes protocol messages through server.getMessageServer() or
 * acts on the UI. It then waits with host.idleUntil until the server records a
 * ConfirmCommandExecuted or a named JSON command. Finally it checks what reached the
 * DatabaseHandler rows, the WebView's last evaluated JavaScript, or the notifications. Every test
 * first calls loggedIn(0) so that PHONE has a connected session.
 */
package evnedor.android.service;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import evnedor.android.R;
import evnedor.android.StandInTestBase;
import evnedor.android.activities.MainActivity;
import evnedor.android.data.ClipEnviado;
import evnedor.android.data.DatabaseHandler;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.GrupoTipo;
import evnedor.core.net.ConfirmCommandExecuted;
import evnedor.core.net.ReceiverDeleteClipMessage;
import evnedor.core.net.ReceiverPostClipMessage;
import evnedor.core.net.SenderAnswerChangeMessage;
import evnedor.core.net.SenderConfirmReadClipMessage;
import evnedor.core.net.SenderLikesChangeMessage;
import evnedor.core.net.SenderVistoChangeMessage;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends StandInTestBase {

    /**
     * Only the command id and the clip id vary between calls. Every other argument is fixed: the
     * text "Reunião amanhã", group 50 of type MENSAGENS, and a 70 that the first test expects back
     * as the "envio" field of set_entregue.
     */
    private static ReceiverPostClipMessage clip(long comando, long clipId) {
        return new ReceiverPostClipMessage(comando, 70, clipId, 9, ClipType.TEXTO, null, "Reunião amanhã", new Date(), null, 2026,
                null, "Escola", 50, GrupoTipo.MENSAGENS, "Turma A", false, null, ClipStatus.POSTADO, false, null, "Escola",
                true, 0, null, null, 0);
    }

    /**
     * Scans the server's whole received list on each call, so the result turns true as soon as any
     * matching confirmation has arrived. This makes it usable as an idleUntil condition.
     */
    private boolean confirmed(long comandoId) {
        return server.getMessageServer().getReceived().stream()
                .anyMatch(m -> m instanceof ConfirmCommandExecuted && ((ConfirmCommandExecuted) m).getComandoId() == comandoId);
    }

    @Test
    public void pushedClipIsStoredOnceAcknowledgedAndUpdatesThePage() throws Exception {
        ActivityController<MainActivity> main = loggedIn(0);
        WebView web = main.get().findViewById(R.id.webView);
        // The chat page for group 50 is open, which matches the clip's group. The test expects the
        // page to receive updateCount(); after the push.
        web.loadUrl(server.getUrl() + "mobile/chat.xhtml?grupo=50");
        server.getMessageServer().push(PHONE, clip(1, 300));
        server.getMessageServer().push(PHONE, clip(2, 300));

        assertTrue(host.idleUntil(() -> confirmed(1) && confirmed(2), 40000));
        assertTrue(host.idleUntil(() -> "updateCount();".equals(shadowOf(web).getLastEvaluatedJavascript()), 40000));
        assertEquals("Reunião amanhã", DatabaseHandler.getInstance(host.getApplication()).getClipRecebido(300).getMensagem());
        // A size of exactly 1 means the second push of clip 300 did not produce another delivery
        // report.
        assertTrue(host.idleUntil(() -> server.getCommands("set_entregue").size() == 1, 40000));
        JsonObject entregue = server.getCommands("set_entregue").get(0);
        assertEquals(300, entregue.get("clip").getAsLong());
        assertEquals(70, entregue.get("envio").getAsLong());

        // While the parent app (the skin's parent) is on the phone, it is the one that gets clips.
        shadowOf(host.getApplication().getPackageManager()).installPackage(packageInfo("evnedor.clipescola"));
        // Clip 301 is still confirmed to the server, but no row is stored for it while that
        // package is installed.
        server.getMessageServer().push(PHONE, clip(3, 301));
        assertTrue(host.idleUntil(() -> confirmed(3), 40000));
        assertNull(DatabaseHandler.getInstance(host.getApplication()).getClipRecebido(301));
    }

    /**
     * Builds the smallest PackageInfo the test needs, setting the package name both on the info
     * and on its ApplicationInfo.
     */
    private static android.content.pm.PackageInfo packageInfo(String packageName) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        return info;
    }

    @Test
    public void deletionsAndSenderChangesAreConfirmedAndReachThePage() throws Exception {
        ActivityController<MainActivity> main = loggedIn(0);
        WebView web = main.get().findViewById(R.id.webView);
        server.getMessageServer().push(PHONE, clip(1, 300));
        assertTrue(host.idleUntil(() -> confirmed(1), 40000));

        // Deleting clip 300 keeps its row and switches its status to EXCLUIDO, which the assertion
        // below reads.
        server.getMessageServer().push(PHONE, new ReceiverDeleteClipMessage(10, 70, 300));
        server.getMessageServer().push(PHONE, new SenderLikesChangeMessage(11, "x", 300, 2));
        server.getMessageServer().push(PHONE, new SenderConfirmReadClipMessage(12, 300, 9, new Date(), "x", 300));
        assertTrue(host.idleUntil(() -> confirmed(10) && confirmed(11) && confirmed(12), 40000));
        assertEquals(ClipStatus.EXCLUIDO, DatabaseHandler.getInstance(host.getApplication()).getClipRecebido(300).getStatus());

        // With the chat page open, an answer change must end in updateChat(). With the feed page
        // for dest=agenda open, a visto change must end in updateFeed().
        web.loadUrl(server.getUrl() + "mobile/chat.xhtml?grupo=50");
        server.getMessageServer().push(PHONE, new SenderAnswerChangeMessage(13, 70, 9, "Sim", "x", 300, 50));
        assertTrue(host.idleUntil(() -> confirmed(13) && "updateChat();".equals(shadowOf(web).getLastEvaluatedJavascript()), 40000));
        web.loadUrl(server.getUrl() + "mobile/feed.xhtml?dest=agenda");
        server.getMessageServer().push(PHONE, new SenderVistoChangeMessage(14, "x", 300, true));
        assertTrue(host.idleUntil(() -> confirmed(14) && "updateFeed();".equals(shadowOf(web).getLastEvaluatedJavascript()), 40000));
    }

    @Test
    public void postedTextReachesTheServerAndItsAnswerIsStored() throws Exception {
        server.getSchool().addToGroup(50, PHONE, "+5511911112222");
        server.getSchool().account("+5511911112222", 0);
        ActivityController<MainActivity> main = loggedIn(0);
        MainActivity activity = main.get();
        EditText mensagem = activity.findViewById(R.id.edMessage);

        // Enables sending in the chat for group 50, which the phone joined above. host.idle() lets
        // the resulting UI work run before typing.
        activity.doHabilitarEnviarMensagemChat(true, 50, 7, 2, 3, 0);
        host.idle();
        // A text of only spaces is clicked first. Since exactly one post_clip must reach the
        // server, the blank send is dropped and only "Bom dia" goes out.
        mensagem.setText("   ");
        activity.findViewById(R.id.btEnviar).performClick();
        mensagem.setText("Bom dia");
        activity.findViewById(R.id.btEnviar).performClick();
        // The field is emptied as soon as the send is accepted, before the server has answered.
        assertEquals("", mensagem.getText().toString());

        assertTrue(host.idleUntil(() -> server.getCommands("post_clip").size() == 1, 40000));
        JsonObject posted = server.getCommands("post_clip").get(0).getAsJsonObject("clip");
        assertEquals("Bom dia", posted.get("mensagem").getAsString());
        long id = posted.get("id_origem").getAsLong();
        DatabaseHandler database = DatabaseHandler.getInstance(activity);
        // The outgoing queue drains once the server accepts the post. The sent row then keeps
        // status POSTADO, as checked below.
        assertTrue(host.idleUntil(() -> database.listClipsAEnviar().isEmpty(), 40000));

        // A group the phone is not in: the server refuses for good, and the reason is kept.
        activity.doHabilitarEnviarMensagemFeed(99, 7, 1, null, 0, 0);
        mensagem.setText("Aviso");
        activity.findViewById(R.id.btEnviar).performClick();
        assertTrue(host.idleUntil(() -> server.getCommands("post_clip").size() == 2, 40000));
        long recusado = server.getCommands("post_clip").get(1).getAsJsonObject("clip").get("id_origem").getAsLong();
        // The refused clip is found by the id_origem it carried. Its row moves to ERRO_UPLOAD and
        // stores the server's reason text.
        assertTrue(host.idleUntil(() -> database.getClipEnviado(recusado).getStatus() == ClipStatus.ERRO_UPLOAD, 40000));
        assertEquals("Sem permissão para postar neste grupo", database.getClipEnviado(recusado).getMotivo());
        assertEquals(ClipStatus.POSTADO, database.getClipEnviado(id).getStatus());

        // A clip not yet reported is sent again when the page finishes loading (service cmd 9).
        ClipEnviado pendente = new ClipEnviado(ClipType.TEXTO, "Pendente", new Date(), false, 50, 7,
                evnedor.core.enums.FeedType.GRUPO, null, null, ClipStatus.POSTADO, null, 0, 0, 0, 0, null, null, 0);
        // The row is inserted directly with status POSTADO and never goes through the send button.
        database.insertClipEnviado(pendente, null);
        // Calls the WebViewClient's onPageFinished by hand so the resend happens without a real
        // page load.
        shadowOf((WebView) activity.findViewById(R.id.webView)).getWebViewClient()
                .onPageFinished(activity.findViewById(R.id.webView), server.getUrl() + "mobile/feed.xhtml");
        assertTrue(host.idleUntil(() -> server.getCommands("post_clip").stream()
                .anyMatch(c -> c.getAsJsonObject("clip").get("mensagem").getAsString().equals("Pendente")), 40000));
    }

    @Test
    public void pushBecomesANotificationThatOpensItsPageAndNewTokensGoToTheServer() throws Exception {
        loggedIn(0);
        Intent push = new Intent(host.getApplication(), EvneDorMessagingService.class)
                .putExtra("titulo", "Turma A").putExtra("mensagem", "Nova mensagem").putExtra("clip.id", "300")
                .putExtra("dest", "CLIPS").putExtra("escola.id", "1").putExtra("aluno.id", "4");
        org.robolectric.Robolectric.buildService(EvneDorMessagingService.class, push).create().startCommand(0, 1);
        android.app.NotificationManager notifications = host.getApplication().getSystemService(android.app.NotificationManager.class);
        android.app.Notification notification = shadowOf(notifications).getNotification("300", 0);
        assertEquals("Nova mensagem", shadowOf(notification).getContentText().toString());
        // Tapping the notification must open MainActivity and carry the "dest" extra through
        // unchanged.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("CLIPS", tap.getStringExtra("dest"));

        // A new-token intent must produce one token_refresh command whose firebase_token is the
        // given token.
        Intent token = new Intent(host.getApplication(), EvneDorMessagingService.class)
                .setAction(com.google.firebase.messaging.FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "tk-1");
        org.robolectric.Robolectric.buildService(EvneDorMessagingService.class, token).create().startCommand(0, 2);
        assertTrue(host.idleUntil(() -> server.getCommands("token_refresh").size() == 1, 40000));
        assertEquals("tk-1", server.getCommands("token_refresh").get(0).get("firebase_token").getAsString());
    }
}
