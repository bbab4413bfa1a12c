/*
 * Tests CryptoUtil against the JDK. Symmetric cases encrypt and decrypt sizes on both sides of the
 * 16-byte block with heap and direct buffers, check that the IV ints change the output, that no IV
 * encrypts each block alone, and that a wrong IV length or broken ciphertext is refused. RSA cases
 * parse a JDK public key, also rewrapped with another algorithm identifier, and confirm the
 * ciphertext by decrypting it with the JDK and the private key; inputs too long or above the
 * modulus, and an EC key, are refused.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Random;
import javax.crypto.Cipher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class CryptoUtilTest {
    /**
     * One 1024-bit pair is shared by all tests, so every RSA ciphertext here is 128 bytes.
     */
    static KeyPair rsa;

    @BeforeAll
    static void makeKey() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        rsa = gen.generateKeyPair();
    }

    static ByteBuffer buffer(byte[] data, boolean direct) {
        ByteBuffer b = direct ? ByteBuffer.allocateDirect(data.length) : ByteBuffer.allocate(data.length);
        return b.put(data).flip();
    }

    @ParameterizedTest
    @CsvSource({"0,false,true", "1,true,true", "15,false,false", "16,true,false", "33,false,true", "33,true,true"})
    void symmetricRoundTrip(int size, boolean direct, boolean withIv) {
        byte[] data = new byte[size];
        // Seeding with the size makes each case's data repeatable.
        new Random(size).nextBytes(data);
        KeyBytes key = CryptoUtil.randomKey(128);
        int[] iv = withIv ? new int[] {7, 1, 2, 3} : null;
        ByteBuffer enc = CryptoUtil.cryptBuffer(key, buffer(data, direct), iv);
        // Padding always adds at least one byte, up to the next whole block: size 0 or 15 gives
        // 16, 16 gives 32, and 33 gives 48.
        assertEquals((size / 16 + 1) * 16, enc.remaining());
        ByteBuffer out = direct ? ByteBuffer.allocateDirect(enc.remaining()) : ByteBuffer.allocate(enc.remaining());
        CryptoUtil.cryptBuffers(key, enc, out, iv);
        // cryptBuffers leaves out positioned after the written bytes, hence the flip before
        // reading.
        byte[] back = new byte[out.flip().remaining()];
        out.get(back);
        assertArrayEquals(data, back);
    }

    @Test
    void ivIsDerivedFromKeyAndIndices() {
        KeyBytes key = CryptoUtil.randomKey(256);
        byte[] data = new byte[32];
        ByteBuffer a = CryptoUtil.cryptBuffer(key, ByteBuffer.wrap(data), new int[] {1, 2, 3, 4});
        ByteBuffer b = CryptoUtil.cryptBuffer(key, ByteBuffer.wrap(data), new int[] {1, 2, 3, 5});
        ByteBuffer plain = CryptoUtil.cryptBuffer(key, ByteBuffer.wrap(data), null);
        assertNotEquals(a, b);
        assertNotEquals(a, plain);
        // without CBC, equal plaintext blocks give equal ciphertext blocks
        assertEquals(plain.slice(0, 16), plain.slice(16, 16));
    }

    @Test
    void wrongIvLengthIsRefused() {
        assertThrows(IllegalArgumentException.class,
                () -> new CipherEngine().encrypt(CryptoUtil.randomKey(128), ByteBuffer.allocate(4), new byte[12]));
    }

    @Test
    void badCiphertextIsRefusedOnDecrypt() {
        KeyBytes key = CryptoUtil.randomKey(128);
        ByteBuffer enc = CryptoUtil.cryptBuffer(key, ByteBuffer.allocate(16), null);
        // the first block alone decrypts to zeros: a pad byte of 0
        ByteBuffer firstBlock = enc.slice(0, 16);
        // The CipherException arrives as the cause of a RuntimeException.
        RuntimeException ex = assertThrows(RuntimeException.class,
                () -> CryptoUtil.cryptBuffers(key, firstBlock, ByteBuffer.allocate(32), null));
        assertInstanceOf(CipherException.class, ex.getCause());
        // Fifteen bytes are not a whole block.
        ByteBuffer partial = enc.slice(0, 15);
        ex = assertThrows(RuntimeException.class,
                () -> CryptoUtil.cryptBuffers(key, partial, ByteBuffer.allocate(32), null));
        assertInstanceOf(CipherException.class, ex.getCause());
    }

    static byte[] withOid(byte[] jdkDer, byte[] algorithmId) throws Exception {
        // a JDK 1024-bit key: 30 81 9F, AlgorithmIdentifier (15 bytes), then the BIT STRING
        ByteArrayOutputStream body = new ByteArrayOutputStream(), all = new ByteArrayOutputStream();
        // JDK bytes from offset 18, past the 3-byte SEQUENCE header and the 15-byte identifier,
        // are the BIT STRING; it is wrapped again under tag 0x30 behind the new identifier.
        body.write(algorithmId);
        body.write(jdkDer, 18, jdkDer.length - 18);
        new DerOutputStream(all).writeTagged(0x30, body.toByteArray());
        return all.toByteArray();
    }

    @Test
    void publicKeyParsesAndEncrypts() throws Exception {
        byte[] der = rsa.getPublic().getEncoded();
        byte[] eaRsa = withOid(der, new byte[] {0x30, 6, 6, 4, 0x55, 8, 1, 1});
        BigInteger modulus = ((RSAPublicKey) rsa.getPublic()).getModulus();
        Cipher jdk = Cipher.getInstance("RSA/ECB/NoPadding");
        jdk.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        byte[] data = new byte[100];
        new Random(1).nextBytes(data);
        for (byte[] encoded : new byte[][] {der, eaRsa}) {
            RsaPublicKey key = CryptoUtil.parsePublicKey(encoded);
            assertEquals(modulus, key.getModulus());
            byte[] cipherText = CryptoUtil.encrypt(key, data);
            assertEquals(128, cipherText.length);
            // The JDK's NoPadding decryption undoes raw RSA, so equal numbers show that encrypt
            // treats data as an unsigned big-endian integer with no padding; BigInteger ignores
            // the leading zero bytes of the 128-byte result.
            assertEquals(new BigInteger(1, data), new BigInteger(1, jdk.doFinal(cipherText)));
        }
        // A byte 1, a zero short and the key's length as a short come before the DER; this is the
        // layout Destination.decode is given here.
        ByteBuffer framed = ByteBuffer.allocate(5 + der.length).put((byte) 1).putShort((short) 0)
                .putShort((short) der.length).put(der).flip();
        Destination dest = Destination.decode(framed);
        assertEquals(modulus, dest.getPublicKey().getModulus());
        // Repeated calls must yield one object, not a fresh parse each time.
        assertSame(dest.getPublicKey(), dest.getPublicKey());
    }

    @Test
    void rsaRefusesTooLargeInput() {
        RsaPublicKey key = CryptoUtil.parsePublicKey(rsa.getPublic().getEncoded());
        // 129 bytes is longer than the 128-byte modulus.
        assertThrows(DataLengthException.class, () -> CryptoUtil.encrypt(key, new byte[129]));
        byte[] overModulus = new byte[128];
        Arrays.fill(overModulus, (byte) 0xff);
        // 128 bytes of 0xff is 2^1024 - 1, which exceeds any 1024-bit modulus.
        assertThrows(DataLengthException.class, () -> CryptoUtil.encrypt(key, overModulus));
    }

    @Test
    void unknownKeyAlgorithmIsRefused() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(256);
        byte[] ec = gen.generateKeyPair().getPublic().getEncoded();
        // The EC key's algorithm identifier is not one the parser accepts, and the message must
        // match exactly.
        RuntimeException ex = assertThrows(RuntimeException.class, () -> CryptoUtil.parsePublicKey(ec));
        assertEquals("algorithm identifier in key not recognised", ex.getMessage());
    }
}
