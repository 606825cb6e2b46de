/*
 * Stand-in server state: the school's phones (accounts with their access tokens and user types)
 * and the phone verifications under way, shared by the stand-in web server and message server.
 */
package evnedor.stubs.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class School {

    private final SecureRandom random = new SecureRandom();
    private final AtomicLong nextUsuario = new AtomicLong(1000);
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Verification> verifications = new ConcurrentHashMap<>();
    private final Map<Long, List<String>> grupos = new ConcurrentHashMap<>();
    private final List<Object[]> alunos = new CopyOnWriteArrayList<>();
    private final java.util.Set<Long> chegadasFinalizadas = ConcurrentHashMap.newKeySet();
    private volatile long minVersion;

    public static class Account {
        public final String phone;
        public final long usuario;
        public final String accessToken;
        public volatile int usuarioTipo;
        /** What the server tells the phone at login: the WebView's layer type and whether to send device facts. */
        public volatile String layerType;
        public volatile boolean deviceInfo;

        Account(String phone, long usuario, String accessToken, int usuarioTipo) {
            this.phone = phone;
            this.usuario = usuario;
            this.accessToken = accessToken;
            this.usuarioTipo = usuarioTipo;
        }
    }

    /** A code sent or to be sent to a phone; the phone is unknown until an SMS confirms it. */
    static class Verification {
        final String code;
        volatile String phone;

        Verification(String code, String phone) {
            this.code = code;
            this.phone = phone;
        }
    }

    /** The phone's account, created with a new access token on its first verification. */
    public Account account(String phone, int usuarioTipo) {
        return accounts.computeIfAbsent(phone, p -> new Account(p, nextUsuario.incrementAndGet(), UUID.randomUUID().toString(), usuarioTipo));
    }

    Account find(String phone, String accessToken) {
        Account account = phone == null ? null : accounts.get(phone);
        return account != null && account.accessToken.equals(accessToken) ? account : null;
    }

    /** Revokes the phone's access: its next login is refused for good. */
    public void revoke(String phone) {
        accounts.remove(phone);
    }

    /** The phones that receive verification SMS: those whose user type has flag 1, SMS_SERVER. */
    List<String> smsServers() {
        List<String> phones = new ArrayList<>();
        for (Account account : accounts.values()) {
            if ((account.usuarioTipo & 1) != 0) {
                phones.add(account.phone);
            }
        }
        return phones;
    }

    Verification newVerification(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        Verification verification = new Verification(code, phone);
        verifications.put(code, verification);
        return verification;
    }

    /** An SMS with the code went between this phone and one of the school's SMS-server phones. */
    void smsReceived(String phone, String code) {
        Verification verification = verifications.get(code);
        if (verification != null) {
            verification.phone = phone;
        }
    }

    /** The verification of this code, now used up, or null. */
    Verification confirm(String code) {
        Verification verification = code == null ? null : verifications.get(code);
        if (verification == null || verification.phone == null) {
            return null;
        }
        verifications.remove(code);
        return verification;
    }

    /** Adds the phones to the group; members post to it and receive its clips. */
    public void addToGroup(long grupo, String... phones) {
        grupos.computeIfAbsent(grupo, g -> new CopyOnWriteArrayList<>()).addAll(java.util.Arrays.asList(phones));
    }

    boolean isMember(long grupo, String phone) {
        return grupos.getOrDefault(grupo, List.of()).contains(phone);
    }

    List<String> members(long grupo) {
        return grupos.getOrDefault(grupo, List.of());
    }

    /** Enrolls a student with the card the turnstile reads. */
    public void addAluno(long id, String nome, String carteirinha) {
        alunos.add(new Object[]{id, nome, carteirinha});
    }

    List<Object[]> getAlunos() {
        return alunos;
    }

    /** The school received the parent of this arrival: the phone stops following it. */
    public void finalizarChegada(long chegada) {
        chegadasFinalizadas.add(chegada);
    }

    boolean isChegadaFinalizada(long chegada) {
        return chegadasFinalizadas.contains(chegada);
    }

    public long getMinVersion() {
        return minVersion;
    }

    public void setMinVersion(long minVersion) {
        this.minVersion = minVersion;
    }
}
