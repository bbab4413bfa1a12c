/*
 * Writes every BufferSerializer value kind into one buffer and reads them back in the same order,
 * including null for both string forms, until nothing is left. Packed ints are round-tripped over
 * a spread of signed values up to the int extremes, with -64 shown to take one byte, and hex
 * parsing and the dump's trailing hex are checked for heap and direct buffers.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import org.junit.jupiter.api.Test;

class BufferSerializerTest {
    @Test
    void valuesRoundTrip() {
        ByteBuffer buf = ByteBuffer.allocate(256);
        BufferSerializer.putString("h\u00e9llo \u20ac", buf);
        BufferSerializer.putString(null, buf);
        BufferSerializer.putStringChars("\u00e9t\u00e9", buf);
        BufferSerializer.putStringChars(null, buf);
        BufferSerializer.putBoolean(true, buf);
        BufferSerializer.putBoolean(false, buf);
        BufferSerializer.putByte((byte) -5, buf);
        BufferSerializer.putInt(-123456789, buf);
        buf.flip();
        assertEquals("h\u00e9llo \u20ac", BufferSerializer.getString(buf));
        assertNull(BufferSerializer.getString(buf));
        assertEquals("\u00e9t\u00e9", BufferSerializer.getStringChars(buf));
        assertNull(BufferSerializer.getStringChars(buf));
        assertTrue(BufferSerializer.getBoolean(buf));
        assertFalse(BufferSerializer.getBoolean(buf));
        assertEquals(-5, BufferSerializer.getByte(buf));
        assertEquals(-123456789, BufferSerializer.getInt(buf));
        // Nothing left over shows each get consumed exactly the bytes its put wrote.
        assertFalse(buf.hasRemaining());
    }

    @Test
    void packedIntsRoundTripWithSmallValuesInOneByte() {
        int[] values = {0, 1, 63, -1, -64, 64, -65, 8191, 8192, -8193, 1 << 20, Integer.MAX_VALUE, Integer.MIN_VALUE};
        ByteBuffer buf = ByteBuffer.allocate(values.length * 6);
        for (int v : values) BufferSerializer.putPackedInt(v, buf);
        buf.flip();
        for (int v : values) assertEquals(v, BufferSerializer.getPackedInt(buf));
        // After clear, the position equals the number of bytes one packed write used.
        buf.clear();
        BufferSerializer.putPackedInt(-64, buf);
        assertEquals(1, buf.position());
    }

    @Test
    void hexAndDump() {
        byte[] bytes = BufferSerializer.hexToBytes("00ff7F80");
        assertArrayEquals(new byte[] {0, -1, 127, -128}, bytes);
        assertTrue(BufferSerializer.dump(ByteBuffer.wrap(bytes)).endsWith(": 00FF7F80"));
        // The direct buffer is not flipped, so its position sits at the end, yet the dump must
        // still show all four bytes.
        ByteBuffer direct = ByteBuffer.allocateDirect(4).put(bytes);
        assertTrue(BufferSerializer.dump(direct).endsWith(": 00FF7F80"));
    }
}
