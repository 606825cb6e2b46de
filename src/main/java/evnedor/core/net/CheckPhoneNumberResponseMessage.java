/*
 * Replies to the phone check by adding three values to the result and message that ResponseMessage
 * holds. encodeData and decodeData call the parent's versions first, so the shared result and
 * message are handled there. They then handle the inverse flag, the SMS server numbers and the
 * store link.
 */
package evnedor.core.net;

import java.util.Map;

/**
 * Reply to CheckPhoneNumberMessage. For an inverse check the message is what the phone shows (or
 * "EvneDor TOKEN: " and the code); otherwise it is the SMS body to send to the smsServers.
 */
public class CheckPhoneNumberResponseMessage extends ResponseMessage {

    private boolean inverse;
    private String[] smsServers;
    private String storeLink;

    public CheckPhoneNumberResponseMessage() {
    }

    public CheckPhoneNumberResponseMessage(OperationResult result, String message, boolean inverse, String[] smsServers, String storeLink) {
        super(result, message);
        this.inverse = inverse;
        this.smsServers = smsServers;
        this.storeLink = storeLink;
    }

    @Override
    public MessageType getType() {
        return MessageType.CHECK_PHONE_NUMBER_RESPONSE;
    }

    public boolean isInverse() {
        return inverse;
    }

    public String[] getSmsServers() {
        return smsServers;
    }

    public String getStoreLink() {
        return storeLink;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> data) {
        super.encodeData(data);
        data.put(MessageTag.TAG_INVERSE, inverse);
        data.put(MessageTag.TAG_SMS_SERVERS, smsServers);
        data.put(MessageTag.TAG_STORE_LINK, storeLink);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> data) {
        super.decodeData(data);
        // Boolean.TRUE.equals turns a missing or null tag into false instead of throwing.
        inverse = Boolean.TRUE.equals(data.get(MessageTag.TAG_INVERSE));
        // The array stays null when the tag is absent, and it is kept as decoded, without a copy.
        smsServers = (String[]) data.get(MessageTag.TAG_SMS_SERVERS);
        storeLink = (String) data.get(MessageTag.TAG_STORE_LINK);
    }

    @Override
    public String toString() {
        // Arrays.toString prints each server number, or "null" when the array is missing.
        return "CheckPhoneNumberResponseMessage [ Result=" + getResult() + " Message=" + getMessage() + " Inverse=" + inverse
                + " SmsServers=" + java.util.Arrays.toString(smsServers) + " StoreLink=" + storeLink + " ]";
    }
}
