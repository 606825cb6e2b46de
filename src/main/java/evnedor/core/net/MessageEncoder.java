/*
 * Serialises a Message into the byte layout MessageDecoder reads. The public encode has the
 * message fill an ordered tag-to-value map through encodeData. The private encode writes the type
 * byte, then for each entry the tag's ordinal, a one-byte type code and the value, and finally the
 * ordinal of TAG_END. Multi-byte values are big-endian as DataOutputStream writes them, and
 * strings go through writeString with a signed short length prefix. Tags and plain enums are
 * written by ordinal, so reordering MessageTag or such enum constants changes the bytes produced.
 */
package evnedor.core.net;

import evnedor.commons.types.ByteEnumValue;
import evnedor.commons.types.IntEnumValue;
import org.apache.commons.codec.Charsets;
import org.apache.commons.io.output.ByteArrayOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class MessageEncoder {


    /**
     * Encode a message as Byte buffer
     *
     * @return ByteBuffer
     * @throws IOException
     */
    public static ByteBuffer encode(Message message) throws IOException {
        //Create message property map
        LinkedHashMap<MessageTag, Object> hash = new LinkedHashMap<MessageTag, Object>();
        // The map iterates in the order encodeData put its entries, and that becomes the property
        // order in the output.
        message.encodeData(hash);

        //Serialize message
        return encode(message.getType().getValue(), hash);
    }

    /**
     * Encode the message property map
     *
     * @param type Message Type
     * @param hash    Message properties
     * @return ByteBuffer
     * @throws IOException
     */
    private static ByteBuffer encode(byte type, LinkedHashMap<MessageTag, Object> hash) throws IOException {
        // try-with-resources closes both streams, and the bytes are copied out with toByteArray
        // before the block exits.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(); DataOutputStream oos = new DataOutputStream(out)) {
            //Write message type
            oos.writeByte(type);

            //Write each property
            for (Map.Entry<MessageTag, Object> entry : hash.entrySet()) {
                // The tag goes out as its enum ordinal; for example, the fourth MessageTag
                // constant is written as 3.
                oos.writeInt(entry.getKey().ordinal());

                //Null property
                if (entry.getValue() == null) {
                    // A null value still gets a record: the tag, type code 0 and no payload.
                    oos.writeByte(0);
                } else if (entry.getValue() instanceof Byte) {
                    oos.writeByte(1);
                    oos.writeByte((Byte) entry.getValue());
                } else if (entry.getValue() instanceof ByteEnumValue) {
                    // An enum implementing ByteEnumValue or IntEnumValue reaches these branches
                    // before the generic Enum branch. Its getValue result is therefore sent
                    // instead of its ordinal.
                    oos.writeByte(1);
                    oos.writeByte(((ByteEnumValue) entry.getValue()).getValue());
                } else if (entry.getValue() instanceof IntEnumValue) {
                    oos.writeByte(2);
                    oos.writeInt(((IntEnumValue) entry.getValue()).getValue());
                } else if (entry.getValue() instanceof Integer) {
                    oos.writeByte(2);
                    oos.writeInt((Integer) entry.getValue());
                } else if (entry.getValue() instanceof Enum<?>) {
                    oos.writeByte(2);
                    // Any other enum is sent as its ordinal with type 2, the int form that
                    // LoginMessage.decodeData's (Integer) cast for skin accepts.
                    oos.writeInt(((Enum<?>) entry.getValue()).ordinal());
                } else if (entry.getValue() instanceof Long) {
                    oos.writeByte(3);
                    oos.writeLong((Long) entry.getValue());
                } else if (entry.getValue() instanceof Double) {
                    oos.writeByte(4);
                    oos.writeDouble((Double) entry.getValue());
                } else if (entry.getValue() instanceof String) {
                    oos.writeByte(5);
                    writeString(oos, (String) entry.getValue());
                } else if (entry.getValue() instanceof Date) {
                    oos.writeByte(6);
                    oos.writeLong(((Date) entry.getValue()).getTime());
                } else if (entry.getValue() instanceof Boolean) {
                    oos.writeByte(7);
                    // One byte, 1 or 0; the decoder treats any non-zero byte as true.
                    oos.writeByte((Boolean) entry.getValue() ? 1 : 0);
                } else if (entry.getValue() instanceof byte[]) {
                    byte[] buffer = (byte[]) entry.getValue();
                    oos.writeByte(8);
                    oos.writeInt(buffer.length);
                    oos.write(buffer);
                } else if (entry.getValue() instanceof byte[][]) {
                    byte[][] buffer = (byte[][]) entry.getValue();
                    oos.writeByte(11);
                    oos.writeInt(buffer.length);
                    for (int i = 0; i < buffer.length; i++) {
                        // Each inner array carries its own int length, which the decoder checks
                        // against the remaining bytes.
                        oos.writeInt(buffer[i].length);
                        oos.write(buffer[i]);
                    }
                } else if (entry.getValue() instanceof long[]) {
                    long[] buffer = (long[]) entry.getValue();
                    oos.writeByte(9);
                    oos.writeInt(buffer.length);
                    for (int i = 0; i < buffer.length; i++) {
                        oos.writeLong(buffer[i]);
                    }
                } else if (entry.getValue() instanceof int[]) {
                    int[] buffer = (int[]) entry.getValue();
                    oos.writeByte(12);
                    oos.writeInt(buffer.length);
                    for (int i = 0; i < buffer.length; i++) {
                        oos.writeInt(buffer[i]);
                    }
                } else if (entry.getValue() instanceof boolean[]) {
                    boolean[] buffer = (boolean[]) entry.getValue();
                    oos.writeByte(13);
                    oos.writeInt(buffer.length);
                    for (int i = 0; i < buffer.length; i++) {
                        // writeBoolean writes 1 or 0, matching the decoder's equals-1 test for
                        // boolean[] elements.
                        oos.writeBoolean(buffer[i]);
                    }
                } else if (entry.getValue() instanceof String[]) {
                    String[] buffer = (String[]) entry.getValue();
                    oos.writeByte(10);
                    oos.writeInt(buffer.length);
                    for (int i = 0; i < buffer.length; i++) {
                        // A null element is written as length -1 and comes back as null.
                        writeString(oos, buffer[i]);
                    }
                }
            }

            // TAG_END closes the record list, and the decoder stops on it without reading further.
            oos.writeInt(MessageTag.TAG_END.ordinal());
            return ByteBuffer.wrap(out.toByteArray());
        }
    }

    /**
     * Add one String property to the byte stream
     *
     * @param out
     * @param str
     * @throws IOException
     */
    private static void writeString(DataOutputStream out, String str) throws IOException {
        if (str != null) {
            byte[] buffer = str.getBytes(Charsets.UTF_8);
            // The length goes out as a signed short, so 32767 bytes is the ceiling. It counts
            // UTF-8 bytes, not characters: 20000 two-byte characters make 40000 bytes and throw
            // RuntimeException, whose message includes the whole string.
            if (buffer.length > 32767) {
                throw new RuntimeException("String não pode ter mais de 32767 bytes, solicitado " + buffer.length + " bytes. " + new String(buffer, StandardCharsets.UTF_8));
            }
            out.writeShort(buffer.length);
            out.write(buffer);
        } else {
            // -1 marks null, and MessageDecoder's getString returns null for it.
            out.writeShort(-1);
        }
    }
}
