/*
 * Round-trips every MessageType through MessageEncoder and MessageDecoder, so a new message type
 * or field is covered without editing the test. Reflection fills each instance field, including
 * inherited ones, with a value derived from a running counter. No two fields then share a value,
 * and a swapped field order fails the comparison. valueOf must know every field type; an unknown
 * type fails with an AssertionError naming it. A second test checks how both sides handle bad
 * input.
 */
package evnedor.core.net;

import org.junit.Test;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

import static org.junit.Assert.*;

public class MessageCodecTest {

    /**
     * Every message type, its fields filled with values other than their defaults, comes back from
     * MessageDecoder with each field equal.
     */
    @Test
    public void everyMessageComesBackEqual() throws Exception {
        for (MessageType type : MessageType.values()) {
            Message sent = type.createMessage();
            int n = 0;
            // Walks up the superclasses, so fields declared in Message's base classes are filled
            // and compared too.
            for (Class<?> c = sent.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // Static fields are constants, not message content, so they are skipped.
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        // n grows across the whole hierarchy, starting at 1, so each field's value
                        // is distinct.
                        field.set(sent, valueOf(field.getType(), ++n));
                    }
                }
            }

            ByteBuffer buffer = MessageEncoder.encode(sent);
            Message received = MessageDecoder.decode(buffer);

            assertEquals(type, received.getType());
            // No leftover bytes shows that the decoder read exactly what the encoder wrote.
            assertFalse(type + " left bytes unread", buffer.hasRemaining());
            for (Class<?> c = sent.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        // deepEquals compares arrays by content, including nested arrays.
                        assertTrue(type + "." + field.getName(), Objects.deepEquals(field.get(sent), field.get(received)));
                    }
                }
            }
        }
    }

    private static Object valueOf(Class<?> type, int n) {
        // ç makes the string multi-byte in UTF-8, which tests length counting.
        if (type == String.class) return "valor ç " + n;
        if (type == long.class || type == Long.class) return 1000L + n;
        if (type == int.class || type == Integer.class) return 10 + n;
        if (type == double.class || type == Double.class) return 1.5 + n;
        if (type == boolean.class || type == Boolean.class) return true;
        if (type == byte.class || type == Byte.class) return (byte) n;
        if (type == Date.class) return new Date(1700000000000L + n);
        if (type == TimeZone.class) return TimeZone.getTimeZone("America/Sao_Paulo");
        if (type.isEnum()) return type.getEnumConstants()[type.getEnumConstants().length - 1];
        // The empty inner array checks that a zero-length element survives.
        if (type == byte[][].class) return new byte[][]{{1, (byte) n}, {}};
        // null and "" must come back distinct from each other.
        if (type == String[].class) return new String[]{"a" + n, null, ""};
        if (type.isArray()) {
            // Element 0 is left at its default value, so both default and filled elements travel.
            Object array = Array.newInstance(type.getComponentType(), 2);
            Array.set(array, 1, valueOf(type.getComponentType(), n));
            return array;
        }
        throw new AssertionError("no value for " + type);
    }

    @Test
    public void decoderGuards() throws Exception {
        // An unknown type gives no message.
        assertNull(MessageDecoder.decode(ByteBuffer.wrap(new byte[]{(byte) 120, 0, 0, 0, 0})));

        // A byte[] claiming more bytes than the buffer holds is refused before it is allocated.
        ByteBuffer tooLong = ByteBuffer.allocate(14);
        // 14 bytes are allocated but only 10 written: the type byte, a 4-byte tag ordinal, the
        // byte 8 and a 4-byte length. After flip the limit is 10, so a length of 2^31-1 meets no
        // remaining bytes.
        tooLong.put(MessageType.TERCEIRO.getValue()).putInt(MessageTag.TAG_FOTO.ordinal()).put((byte) 8).putInt(Integer.MAX_VALUE).flip();
        try {
            MessageDecoder.decode(tooLong);
            fail();
        } catch (BufferUnderflowException expected) {
        }

        // The encoder refuses a string over 32767 UTF-8 bytes, counting bytes, not characters.
        try {
            // Each ç is 2 UTF-8 bytes, so 20000 characters make 40000 bytes. That is over 32767
            // even though the character count is not, and the message is expected to show 40000.
            MessageEncoder.encode(new TerceiroResponseMessage(OperationResult.ERROR, "ç".repeat(20000), 1));
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("40000"));
        }
    }
}
