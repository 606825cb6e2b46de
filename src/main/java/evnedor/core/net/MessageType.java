/*
 * Binds each message kind to its Message subclass and to a one-byte wire code taken from the
 * constant's position. A sender writes getValue; a receiver looks that byte up with get and builds
 * an empty instance of the bound class with createMessage. The constants are the only state, and
 * they never change.
 */
package evnedor.core.net;

import java.lang.reflect.InvocationTargetException;

/**
 * Each type is known on the wire by its ordinal, as getValue shows, so the order here is part of
 * the message format. Only append new types at the end.
 */
public enum MessageType {

    /**
     * LOGIN is code 0 and each following constant is one more, so TERCEIRO is 30 and
     * TERCEIRO_RESPONSE is 31; inserting or reordering a constant shifts every later code.
     */
    LOGIN(LoginMessage.class),
    LOGIN_RESPONSE(LoginResponseMessage.class),
    CHECK_PHONE_NUMBER(CheckPhoneNumberMessage.class),
    CHECK_PHONE_NUMBER_RESPONSE(CheckPhoneNumberResponseMessage.class),
    CONFIRM_PHONE_NUMBER(ConfirmPhoneNumberMessage.class),
    CONFIRM_PHONE_NUMBER_RESPONSE(ConfirmPhoneNumberResponseMessage.class),
    CONFIRM_COMMAND_EXECUTED(ConfirmCommandExecuted.class),
    RECEIVER_POST_CLIP(ReceiverPostClipMessage.class),
    RECEIVER_DELETE_CLIP(ReceiverDeleteClipMessage.class),
    RECEIVER_ANSWER_CHANGE_RESPONSE(ReceiverAnswerChangeResponseMessage.class),
    SENDER_POST_CLIP(SenderPostClipMessage.class),
    SENDER_POST_CLIP_RESPONSE(SenderPostClipResponseMessage.class),
    SENDER_LIKES_CHANGE(SenderLikesChangeMessage.class),
    SENDER_CONFIRM_READ_CLIP(SenderConfirmReadClipMessage.class),
    SENDER_ANSWER_CHANGE(SenderAnswerChangeMessage.class),
    SENDER_VISTO_CHANGE(SenderVistoChangeMessage.class),
    REQUEST_AVAILABLE_COUNTRIES(RequestAvailableCountriesMessage.class),
    REQUEST_AVAILABLE_COUNTRIES_RESPONSE(RequestAvailableCountriesResponseMessage.class),
    REQUEST_AVAILABLE_STORAGES(RequestAvailableStoragesMessage.class),
    REQUEST_AVAILABLE_STORAGES_RESPONSE(RequestAvailableStoragesResponseMessage.class),
    REQUEST_GOOGLE_ACCESS_TOKEN(RequestGoogleAccessTokenMessage.class),
    REQUEST_GOOGLE_ACCESS_TOKEN_RESPONSE(RequestGoogleAccessTokenResponseMessage.class),
    REQUEST_ALUNOS(RequestAlunosMessage.class),
    REQUEST_ALUNOS_RESPONSE(RequestAlunosResponseMessage.class),
    REGISTRO_FREQUENCIA_MESSAGE(RegistroFrequenciaMessage.class),
    REGISTRO_FREQUENCIA_MESSAGE_RESPONSE(RegistroFrequenciaResponseMessage.class),
    SAIDA_ANTECIPADA(SaidaAntecipadaMessage.class),
    SAIDA_ANTECIPADA_RESPONSE(SaidaAntecipadaResponseMessage.class),
    SET_VIDEO_ID(SetVideoIdMessage.class),
    SET_VIDEO_ID_RESPONSE(SetVideoIdResponseMessage.class),
    TERCEIRO(TerceiroMessage.class),
    TERCEIRO_RESPONSE(TerceiroResponseMessage.class);

    /**
     * The class that createMessage instantiates; it must declare a no-arg constructor that
     * reflection can reach.
     */
    private final Class<? extends Message> messageClass;

    MessageType(Class<? extends Message> messageClass) {
        this.messageClass = messageClass;
    }

    public byte getValue() {
        // The cast keeps codes distinct for up to 256 constants: ordinals of 128 and above come
        // out negative, and get compares the same cast value. There are 32 now.
        return (byte) ordinal();
    }

    /**
     * A new, empty message of this type, through its no-arg constructor.
     */
    public Message createMessage() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        return messageClass.getDeclaredConstructor().newInstance();
    }

    /**
     * The type with this value, or null for any other byte.
     */
    public static MessageType get(byte value) {
        // A linear scan over the 32 constants; a byte such as 32 or -1 matches none and yields
        // null, so callers must check for it.
        for (MessageType type : values()) {
            if (type.getValue() == value) return type;
        }
        return null;
    }
}
