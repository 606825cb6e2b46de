/*
 * Rebuilds a Message from bytes laid out as MessageEncoder writes them: one message-type byte,
 * then repeated records of an int tag, a one-byte type code and a payload. The records end at the
 * TAG_END tag or at the end of the buffer. decode gathers the records into an ordered tag-to-value
 * map and hands it to the new message's decodeData. getString and checkLength reject lengths
 * larger than the bytes remaining before any array is allocated. Multi-byte reads follow the
 * buffer's byte order, which has to be big-endian to match DataOutputStream.
 */
package evnedor.core.net;

import org.apache.commons.codec.Charsets;

import java.lang.reflect.InvocationTargetException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.LinkedHashMap;

public class MessageDecoder {

    /**
     * Decode a existing byte buffer, creating a new message.
     *
     * @param byteBuffer
     */
    public static Message decode(ByteBuffer byteBuffer) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        //Get Message type
        MessageType messageType = MessageType.get(byteBuffer.get());

        //Create a new Message
        if (messageType != null) {
            Message message = messageType.createMessage();
            LinkedHashMap<MessageTag, Object> hash = new LinkedHashMap<MessageTag, Object>();

            // Reading stops at TAG_END or when the buffer runs out, so a buffer without the end
            // tag still yields its complete records; a record cut short throws
            // BufferUnderflowException.
            while (byteBuffer.hasRemaining()) {
                //The tag. Stop reading at the end tag
                MessageTag tag = MessageTag.get(byteBuffer.getInt());
                if (tag == MessageTag.TAG_END) {
                    break;
                }

                //Property type
                byte type = byteBuffer.get();
                // Type code 0, which the encoder writes for a null value, has no case, and neither
                // has any other unlisted code. Both leave value null and read no payload bytes.
                Object value = null;

                switch (type) {
                    case 1: //byte
                        value = byteBuffer.get();
                        break;
                    case 2: //int
                        value = byteBuffer.getInt();
                        break;
                    case 3: //long
                        value = byteBuffer.getLong();
                        break;
                    case 4: //double
                        value = byteBuffer.getDouble();
                        break;
                    case 5: //String
                        value = getString(byteBuffer);
                        break;
                    case 6: //Date
                        value = new Date(byteBuffer.getLong());
                        break;
                    case 7: //boolean
                        // Any non-zero byte reads as TRUE here, whereas boolean[] elements count
                        // only a byte equal to 1 as true.
                        value = byteBuffer.get() != 0 ? Boolean.TRUE : Boolean.FALSE;
                        break;
                    case 8: //byte[]
                    {
                        // A negative length passes checkLength, skips the allocation and leaves
                        // value null.
                        int len = checkLength(byteBuffer, byteBuffer.getInt(), 1);
                        if (len >= 0) {
                            byte[] buffer = new byte[len];
                            byteBuffer.get(buffer);
                            value = buffer;
                        }
                    }
                    break;
                    case 9: //long[]
                    {
                        int len = checkLength(byteBuffer, byteBuffer.getInt(), 8);
                        if (len >= 0) {
                            long[] buffer = new long[len];
                            value = buffer;
                            for (int i = 0; i < len; i++) {
                                buffer[i] = byteBuffer.getLong();
                            }
                        }
                    }
                    break;
                    case 10: //String[]
                    {
                        // An element size of 2 is the minimum per string, its short length prefix.
                        // For example, 10 remaining bytes allow at most 5 strings.
                        int len = checkLength(byteBuffer, byteBuffer.getInt(), 2);
                        if (len >= 0) {
                            String[] buffer = new String[len];
                            value = buffer;
                            for (int i = 0; i < len; i++) {
                                buffer[i] = getString(byteBuffer);
                            }
                        }
                    }
                    break;
                    case 11: //byte[][]
                    {
                        // 4 is the minimum per inner array, its int length prefix. A negative
                        // inner length leaves that slot null.
                        int len = checkLength(byteBuffer, byteBuffer.getInt(), 4);
                        if (len >= 0) {
                            byte[][] buffer = new byte[len][];
                            value = buffer;
                            for (int i = 0; i < len; i++) {
                                int l = checkLength(byteBuffer, byteBuffer.getInt(), 1);
                                if (l >= 0) {
                                    buffer[i] = new byte[l];
                                    byteBuffer.get(buffer[i]);
                                }
                            }
                        }
                    }
                    break;
                    case 12: //int[]
                    {
                        int len = checkLength(byteBuffer, byteBuffer.getInt(), 4);
                        if (len >= 0) {
                            int[] buffer = new int[len];
                            value = buffer;
                            for (int i = 0; i < len; i++) {
                                buffer[i] = byteBuffer.getInt();
                            }
                        }
                    }
                    break;
                    case 13: //boolean[]
                    {
                        int len = checkLength(byteBuffer, byteBuffer.getInt(), 1);
                        if (len >= 0) {
                            boolean[] buffer = new boolean[len];
                            value = buffer;
                            for (int i = 0; i < len; i++) {
                                buffer[i] = (byteBuffer.get() == 1);
                            }
                        }
                    }
                    break;
                }

                // A repeated tag overwrites the earlier value, so its last occurrence wins while
                // the map keeps first-insertion order.
                hash.put(tag, value);
            }

            message.decodeData(hash);
            return message;
        }

        // Reached when MessageType.get gives null for the first byte; only that byte has been
        // consumed.
        return null;
    }

    /**
     * Get one string from the byte stream
     *
     * @param in
     * @return String
     */
    private static String getString(ByteBuffer in) {
        // The length is a signed short, so a string holds at most 32767 bytes. The encoder's null
        // marker -1, like any negative length, passes the remaining check and returns null.
        short strLen = in.getShort();
        if (strLen > in.remaining()) {
            throw new BufferUnderflowException();
        }
        if (strLen >= 0) {
            byte[] buffer = new byte[strLen];
            in.get(buffer);
            // UTF-8 matches the charset writeString uses.
            return new String(buffer, Charsets.UTF_8);
        }

        return null;
    }

    /**
     * Check that an element count fits in the remaining bytes of the stream
     *
     * @param in
     * @param len
     * @param elementSize minimum number of bytes per element
     * @return int
     */
    private static int checkLength(ByteBuffer in, int len, int elementSize) {
        // Dividing the remaining bytes by elementSize avoids the int overflow of len *
        // elementSize. With 20 bytes left and elementSize 8, 20 / 8 = 2, so a count of 2 passes
        // while 3 or Integer.MAX_VALUE throws.
        if (len > in.remaining() / elementSize) {
            throw new BufferUnderflowException();
        }
        return len;
    }
}
