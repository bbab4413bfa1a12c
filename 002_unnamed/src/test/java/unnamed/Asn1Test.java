/*
 * Checks the ASN.1 classes by DER-encoding values and reading them back: an object identifier
 * against a known encoding and through an arc too large for a long, rejection of malformed dotted
 * strings, and a BIT STRING's encoding, text form and equality.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class Asn1Test {
    static byte[] der(Asn1Object obj) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DerEncoder(out).encode(obj);
        return out.toByteArray();
    }

    @Test
    void objectIdentifierRoundTrips() throws Exception {
        byte[] rsa = BufferSerializer.hexToBytes("06092A864886F70D010101");
        assertArrayEquals(rsa, der(new ObjectIdentifier("1.2.840.113549.1.1.1")));
        assertEquals(RsaAlgorithmOid.OID, new Asn1InputStream(rsa, (byte) 0).readObject());
        // an arc past 2^56 takes the BigInteger paths both ways
        String big = "2.25.329800735698586629295641978511506172918";
        byte[] encoded = der(new ObjectIdentifier(big));
        // Dropping the first two bytes, tag 6 and a one-byte length, leaves just the contents,
        // which is what RawEncoding holds for a parsed element.
        ObjectIdentifier decoded = ObjectIdentifier.fromObject(
                new RawEncoding(6, java.util.Arrays.copyOfRange(encoded, 2, encoded.length)));
        assertEquals(big, decoded.toString());
        assertArrayEquals(encoded, der(decoded));
    }

    @ParameterizedTest
    @ValueSource(strings = {"1", "3.1", "1.2.", "1..2", "1.2a", ".1.2"})
    void malformedObjectIdentifierIsRejected(String oid) {
        assertThrows(IllegalArgumentException.class, () -> new ObjectIdentifier(oid));
    }

    @Test
    void bitStringFromContents() throws Exception {
        // The first content byte 6 counts unused bits in the last byte, so this is a 10-bit value;
        // encoding prefixes tag 3 and length 3.
        BitStringValue bits = BitStringValue.fromObject(new RawEncoding(3, new byte[] {6, (byte) 0xAB, (byte) 0xC0}));
        assertArrayEquals(new byte[] {3, 3, 6, (byte) 0xAB, (byte) 0xC0}, der(bits));
        assertEquals("#030306ABC0", bits.toString());
        BitStringValue same = new BitStringValue(new byte[] {(byte) 0xAB, (byte) 0xC0}, 6);
        assertEquals(same, bits);
        assertEquals(same.hashCode(), bits.hashCode());
        // The same bytes with a different unused-bit count must not be equal.
        assertNotEquals(new BitStringValue(same.getBytes(), 5), bits);
    }
}
