/*
 * Is the websocket of one ConnectionThread. Outgoing messages are encoded by MessageEncoder. Each
 * incoming binary frame is decoded by MessageDecoder and dispatched by type to a MessageService
 * process method; a confirmation code meant for this SMS-server phone is stored as a
 * ConfirmPhoneNumber row instead. Open and close are reported back to the owning thread, which
 * keeps the connected and logged flags.
 */
package evnedor.android.service;

import evnedor.android.core.EvneDorUtils;
import evnedor.android.data.ConfirmPhoneNumber;
import evnedor.android.data.DatabaseHandler;
import evnedor.core.net.CheckPhoneNumberResponseMessage;
import evnedor.core.net.ConfirmPhoneNumberMessage;
import evnedor.core.net.ConfirmPhoneNumberResponseMessage;
import evnedor.core.net.LoginResponseMessage;
import evnedor.core.net.Message;
import evnedor.core.net.MessageDecoder;
import evnedor.core.net.MessageEncoder;
import evnedor.core.net.ReceiverDeleteClipMessage;
import evnedor.core.net.ReceiverPostClipMessage;
import evnedor.core.net.RequestAlunosResponseMessage;
import evnedor.core.net.SenderAnswerChangeMessage;
import evnedor.core.net.SenderConfirmReadClipMessage;
import evnedor.core.net.SenderLikesChangeMessage;
import evnedor.core.net.SenderVistoChangeMessage;
import evnedor.core.net.TerceiroResponseMessage;
import evnedor.websocket.base.WebSocketSession;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;

import timber.log.Timber;

/**
 * The websocket of one ConnectionThread: messages go out through MessageEncoder, and each frame
 * that comes in is read by MessageDecoder and handed to the matching MessageService.process*; a
 * phone confirmation for an SMS-server phone becomes a ConfirmPhoneNumber row.
 */
public class EvneDorListener extends WebSocketClient {

    private static final String TAG = "EvneDorListener";

    private final ConnectionThread thread;
    private final MessageService service;
    /**
     * A new instance comes with each new listener, and it is handed only to processLogin.
     */
    private final WebSocketSession session = new WebSocketSession();

    EvneDorListener(ConnectionThread thread, MessageService service, URI uri) {
        super(uri);
        this.thread = thread;
        this.service = service;
    }

    /**
     * Logs the message, then sends the encoder's output; an IOException from encoding reaches the
     * caller.
     */
    public void sendMessage(Message message) throws IOException {
        Timber.tag(TAG).d("-> %s", message);
        send(MessageEncoder.encode(message));
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        Timber.tag(TAG).i("%s: conectado", thread.appVersion);
        // The thread marks itself connected and starts the login on this listener, so no message
        // should be sent before this point.
        thread.onOpen(this);
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        try {
            Message message = MessageDecoder.decode(bytes);
            Timber.tag(TAG).d("<- %s", message);
            // The branches are tested in order and the first match handles the message. Handlers
            // that take the thread receive the connection the message arrived on.
            if (message instanceof LoginResponseMessage) {
                service.processLogin(thread, session, (LoginResponseMessage) message);
            } else if (message instanceof CheckPhoneNumberResponseMessage) {
                service.processCheckPhoneNumber((CheckPhoneNumberResponseMessage) message);
            } else if (message instanceof ConfirmPhoneNumberResponseMessage) {
                service.processConfirmPhoneNumber(thread, (ConfirmPhoneNumberResponseMessage) message);
            } else if (message instanceof ReceiverPostClipMessage) {
                service.processReceiverPostClip((ReceiverPostClipMessage) message);
            } else if (message instanceof ReceiverDeleteClipMessage) {
                service.processReceiverDeleteClip(thread, (ReceiverDeleteClipMessage) message);
            } else if (message instanceof SenderLikesChangeMessage) {
                service.processSenderLikesChange(thread, (SenderLikesChangeMessage) message);
            } else if (message instanceof SenderConfirmReadClipMessage) {
                service.processSenderConfirmReadClip(thread, (SenderConfirmReadClipMessage) message);
            } else if (message instanceof SenderAnswerChangeMessage) {
                service.processSenderAnswerChange(thread, (SenderAnswerChangeMessage) message);
            } else if (message instanceof SenderVistoChangeMessage) {
                service.processSenderVistoChange(thread, (SenderVistoChangeMessage) message);
            } else if (message instanceof TerceiroResponseMessage) {
                service.processTerceiroResponse((TerceiroResponseMessage) message);
            } else if (message instanceof RequestAlunosResponseMessage) {
                service.processRequestAlunosResponseMessage((RequestAlunosResponseMessage) message);
            } else if (message instanceof ConfirmPhoneNumberMessage) {
                // A code this SMS-server phone must send by SMS to the phone being verified.
                ConfirmPhoneNumberMessage confirm = (ConfirmPhoneNumberMessage) message;
                // The row gets codigo 0 from the public constructor. DatabaseThread sends the SMS
                // later; the wake-up broadcast lets that happen before the next one-minute pass.
                DatabaseHandler.getInstance(service).insertConfirmPhoneNumber(new ConfirmPhoneNumber(confirm.getPhone(), confirm.getSmsToken()));
                EvneDorUtils.broadcastWakeUpDatabaseThread(service);
            } else {
                // Unknown types are only logged, so a new server message is dropped until a branch
                // is added.
                Timber.tag(TAG).w("Mensagem não tratada: %s", message);
            }
        } catch (Throwable e) {
            // Any failure, in decoding or in a handler, is caught here, so it does not escape
            // onMessage; it is logged and recorded in Crashlytics.
            Timber.tag(TAG).e(e, "Falha processando mensagem");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onMessage(String text) {
        // The protocol is binary; text frames are only logged.
        Timber.tag(TAG).w("Mensagem de texto ignorada: %s", text);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Timber.tag(TAG).i("%s: desconectado (%d %s)", thread.appVersion, code, reason);
        // The thread clears its flags only if this is still its current listener, so a late close
        // of an old socket cannot mark a newer connection as down.
        thread.onClose(this);
    }

    @Override
    public void onError(Exception ex) {
        // Only logs; the connected and logged flags are reset by onClose or by ConnectionThread,
        // not here.
        Timber.tag(TAG).e(ex, "%s: erro na conexão", thread.appVersion);
    }
}
