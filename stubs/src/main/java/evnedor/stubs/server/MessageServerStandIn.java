/*
 * Stand-in for the message server: a websocket speaking the project's own protocol
 * (evnedor.core.net: MessageDecoder in, MessageEncoder out). It verifies phones (by an SMS the
 * phone sends, or by a code it sends to the phone), logs phones in with their access tokens, saves
 * third parties and pushes clips to the phones.
 */
package evnedor.stubs.server;

import evnedor.commons.core.enums.Skin;
import evnedor.core.net.CheckPhoneNumberMessage;
import evnedor.core.net.CheckPhoneNumberResponseMessage;
import evnedor.core.net.ConfirmPhoneNumberMessage;
import evnedor.core.net.ConfirmPhoneNumberResponseMessage;
import evnedor.core.net.LoginMessage;
import evnedor.core.net.LoginResponseMessage;
import evnedor.core.net.Message;
import evnedor.core.net.MessageDecoder;
import evnedor.core.net.MessageEncoder;
import evnedor.core.net.OperationResult;

import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.GrupoTipo;
import evnedor.core.net.ReceiverPostClipMessage;
import evnedor.core.net.RequestAlunosMessage;
import evnedor.core.net.RequestAlunosResponseMessage;
import evnedor.core.net.TerceiroMessage;
import evnedor.core.net.TerceiroResponseMessage;

import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

public class MessageServerStandIn extends WebSocketServer {

    private final School school;
    private final Map<WebSocket, School.Account> logged = new ConcurrentHashMap<>();
    private final List<Message> received = new CopyOnWriteArrayList<>();
    private final List<TerceiroMessage> terceiros = new CopyOnWriteArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final AtomicLong nextId = new AtomicLong(5000);

    MessageServerStandIn(School school, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.school = school;
        setReuseAddr(true);
    }

    void awaitStart() throws InterruptedException {
        started.await();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        logged.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer bytes) {
        try {
            Message message = MessageDecoder.decode(bytes);
            if (message == null) {
                return;
            }
            received.add(message);
            if (message.isLoginRequired() && !logged.containsKey(conn)) {
                return;
            }
            if (message instanceof LoginMessage) {
                login(conn, (LoginMessage) message);
            } else if (message instanceof CheckPhoneNumberMessage) {
                checkPhoneNumber(conn, (CheckPhoneNumberMessage) message);
            } else if (message instanceof ConfirmPhoneNumberMessage) {
                confirmPhoneNumber(conn, (ConfirmPhoneNumberMessage) message);
            } else if (message instanceof TerceiroMessage) {
                terceiro(conn, (TerceiroMessage) message);
            } else if (message instanceof RequestAlunosMessage) {
                List<Object[]> alunos = school.getAlunos();
                long[] ids = new long[alunos.size()];
                String[] nomes = new String[alunos.size()];
                String[] carteirinhas = new String[alunos.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = (Long) alunos.get(i)[0];
                    nomes[i] = (String) alunos.get(i)[1];
                    carteirinhas[i] = (String) alunos.get(i)[2];
                }
                send(conn, new RequestAlunosResponseMessage(OperationResult.SUCCESS, null, ids, nomes, carteirinhas, new long[ids.length]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void login(WebSocket conn, LoginMessage message) throws IOException {
        School.Account account = school.find(message.getPhone(), message.getAccessToken());
        if (account == null) {
            send(conn, new LoginResponseMessage(OperationResult.PERMANENT_ERROR, "Acesso negado"));
        } else {
            logged.put(conn, account);
            send(conn, new LoginResponseMessage(OperationResult.SUCCESS, null, account.usuario, account.usuarioTipo, false,
                    school.getMinVersion(), account.layerType, account.deviceInfo));
        }
    }

    /**
     * Without a phone the answer is the SMS the phone sends to the school's SMS servers; with a
     * phone the code goes by SMS through a logged-in SMS server, or, with none, in the answer.
     */
    private void checkPhoneNumber(WebSocket conn, CheckPhoneNumberMessage message) throws IOException {
        School.Verification verification = school.newVerification(message.getPhone());
        if (message.getPhone() == null) {
            send(conn, new CheckPhoneNumberResponseMessage(OperationResult.SUCCESS, "EvneDor " + verification.code, false,
                    school.smsServers().toArray(new String[0]), null));
            return;
        }
        for (Map.Entry<WebSocket, School.Account> smsServer : logged.entrySet()) {
            if ((smsServer.getValue().usuarioTipo & 1) != 0) {
                send(smsServer.getKey(), new ConfirmPhoneNumberMessage(verification.code, Skin.EVNEDOR, message.getPhone()));
                send(conn, new CheckPhoneNumberResponseMessage(OperationResult.SUCCESS,
                        "Enviamos o código por SMS para " + message.getPhone() + ".", true, null, null));
                return;
            }
        }
        send(conn, new CheckPhoneNumberResponseMessage(OperationResult.SUCCESS, "EvneDor TOKEN: " + verification.code, true, null, null));
    }

    private void confirmPhoneNumber(WebSocket conn, ConfirmPhoneNumberMessage message) throws IOException {
        School.Verification verification = school.confirm(message.getSmsToken());
        if (verification == null) {
            send(conn, new ConfirmPhoneNumberResponseMessage(OperationResult.ERROR, "Código inválido ou expirado"));
            return;
        }
        School.Account account = school.account(verification.phone, 0);
        send(conn, new ConfirmPhoneNumberResponseMessage(OperationResult.SUCCESS, null, account.accessToken, account.phone,
                account.usuario, account.usuarioTipo));
    }

    /** Sends the message to every logged-in connection of the phone; false when there is none. */
    public boolean push(String phone, Message message) throws IOException {
        boolean sent = false;
        for (Map.Entry<WebSocket, School.Account> session : logged.entrySet()) {
            if (session.getValue().phone.equals(phone)) {
                send(session.getKey(), message);
                sent = true;
            }
        }
        return sent;
    }

    /** Closes the phone's connections, as a server restart would. */
    public void disconnect(String phone) {
        for (Map.Entry<WebSocket, School.Account> session : logged.entrySet()) {
            if (session.getValue().phone.equals(phone)) {
                session.getKey().close();
            }
        }
    }

    /** A clip posted to a group reaches the group's other phones. */
    void forward(School.Account from, long grupo, JsonObject clip) {
        long clipId = nextId.incrementAndGet();
        for (String phone : school.members(grupo)) {
            if (!phone.equals(from.phone)) {
                try {
                    push(phone, new ReceiverPostClipMessage(nextId.incrementAndGet(), nextId.incrementAndGet(), clipId, from.usuario,
                            ClipType.get(clip.get("tipo").getAsInt()), null, clip.get("mensagem").getAsString(), new Date(),
                            null, Calendar.getInstance().get(Calendar.YEAR), null, from.phone, grupo, GrupoTipo.MENSAGENS,
                            "Grupo " + grupo, false, null, ClipStatus.POSTADO, false, null, "Escola", true, 0, null, null, 0));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Saves a third party authorized for a student; the same CPF may not stand for two of the
     * student's third parties.
     */
    private void terceiro(WebSocket conn, TerceiroMessage message) throws IOException {
        for (TerceiroMessage saved : terceiros) {
            if (saved.getAluno() == message.getAluno() && saved.getId() != message.getId() && !message.getCpf().isEmpty()
                    && saved.getCpf().equals(message.getCpf())) {
                send(conn, new TerceiroResponseMessage(OperationResult.ERROR, "CPF já autorizado para este aluno", message.getR()));
                return;
            }
        }
        terceiros.add(message);
        send(conn, new TerceiroResponseMessage(OperationResult.SUCCESS, null, message.getR()));
    }

    /** The third parties saved, in order. */
    public List<TerceiroMessage> getTerceiros() {
        return terceiros;
    }

    void send(WebSocket conn, Message message) throws IOException {
        conn.send(MessageEncoder.encode(message));
    }

    /** The messages phones sent, in order. */
    public List<Message> getReceived() {
        return received;
    }

    public boolean isLogged(String phone) {
        return logged.values().stream().anyMatch(a -> a.phone.equals(phone));
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }
}
