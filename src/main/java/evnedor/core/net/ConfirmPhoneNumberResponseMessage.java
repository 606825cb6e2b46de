/*
 * Adds the access token, phone number, usuario and usuarioTipo to the result and message that
 * ResponseMessage holds. The two-argument constructor leaves these four fields at null and 0.
 * encodeData and decodeData handle the parent's part first and then these four tags.
 */
package evnedor.core.net;

import java.util.Map;

/**
 * Reply to ConfirmPhoneNumberMessage: on success the phone's access token and its user.
 */
public class ConfirmPhoneNumberResponseMessage extends ResponseMessage {

    private String accessToken;
    private String phoneNumber;
    private long usuario;
    private int usuarioTipo;

    public ConfirmPhoneNumberResponseMessage() {
    }

    public ConfirmPhoneNumberResponseMessage(OperationResult result, String message) {
        super(result, message);
    }

    public ConfirmPhoneNumberResponseMessage(OperationResult result, String message, String accessToken, String phoneNumber,
                                             long usuario, int usuarioTipo) {
        super(result, message);
        this.accessToken = accessToken;
        this.phoneNumber = phoneNumber;
        this.usuario = usuario;
        this.usuarioTipo = usuarioTipo;
    }

    @Override
    public MessageType getType() {
        return MessageType.CONFIRM_PHONE_NUMBER_RESPONSE;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public long getUsuario() {
        return usuario;
    }

    public int getUsuarioTipo() {
        return usuarioTipo;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> data) {
        super.encodeData(data);
        data.put(MessageTag.TAG_ACCESS_TOKEN, accessToken);
        data.put(MessageTag.TAG_PHONE_NUMBER, phoneNumber);
        data.put(MessageTag.TAG_USUARIO, usuario);
        // usuarioTipo travels under the generic TAG_TIPO tag rather than under a tag of its own
        // name.
        data.put(MessageTag.TAG_TIPO, usuarioTipo);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> data) {
        super.decodeData(data);
        accessToken = (String) data.get(MessageTag.TAG_ACCESS_TOKEN);
        phoneNumber = (String) data.get(MessageTag.TAG_PHONE_NUMBER);
        // Both numbers are unboxed, so decoding throws when either tag is missing. A reply built
        // with the two-argument constructor still encodes usuario 0 and usuarioTipo 0, so it
        // decodes without error.
        usuario = (Long) data.get(MessageTag.TAG_USUARIO);
        usuarioTipo = (Integer) data.get(MessageTag.TAG_TIPO);
    }

    @Override
    public String toString() {
        return "ConfirmPhoneNumberResponseMessage [ Result=" + getResult() + " Message=" + getMessage() + " AccessToken=" + accessToken
                + " PhoneNumber=" + phoneNumber + " Usuario=" + usuario + " UsuarioTipo=" + usuarioTipo + " ]";
    }
}
