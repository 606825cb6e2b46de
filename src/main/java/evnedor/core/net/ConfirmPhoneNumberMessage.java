package evnedor.core.net;

import evnedor.commons.core.enums.Skin;

import java.util.Map;

/**
 * Sends the verification code the phone received, for the number being verified on this
 * connection (or the one given).
 */
public class ConfirmPhoneNumberMessage extends Message {

    private String smsToken;
    private Skin skin;
    private String phone;

    public ConfirmPhoneNumberMessage() {
    }

    public ConfirmPhoneNumberMessage(String smsToken, Skin skin, String phone) {
        this.smsToken = smsToken;
        this.skin = skin;
        this.phone = phone;
    }

    @Override
    public MessageType getType() {
        return MessageType.CONFIRM_PHONE_NUMBER;
    }

    public String getSmsToken() {
        return smsToken;
    }

    public Skin getSkin() {
        return skin;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> data) {
        data.put(MessageTag.TAG_SMS_TOKEN, smsToken);
        data.put(MessageTag.TAG_SKIN, skin);
        data.put(MessageTag.TAG_PHONE_NUMBER, phone);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> data) {
        smsToken = (String) data.get(MessageTag.TAG_SMS_TOKEN);
        skin = data.containsKey(MessageTag.TAG_SKIN) ? Skin.get((Integer) data.get(MessageTag.TAG_SKIN)) : Skin.CLIP_ESCOLA;
        phone = (String) data.get(MessageTag.TAG_PHONE_NUMBER);
    }

    @Override
    public String toString() {
        return "ConfirmPhoneNumberMessage [ SmsToken=" + smsToken + " Skin=" + skin + " Phone=" + phone + " ]";
    }

    /**
     * Sent before any login: it is how a phone gets its access token.
     */
    @Override
    public boolean isLoginRequired() {
        return false;
    }
}
