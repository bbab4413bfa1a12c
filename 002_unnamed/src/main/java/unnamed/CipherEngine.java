/*
 * Runs padded block encryption and decryption over ByteBuffers. Each public method builds a fresh
 * PaddedCipher through createCipher, sizes the output with getOutputSize and passes the work to
 * transform. transform feeds the bytes through processBytes and then doFinal, using backing arrays
 * directly where the buffers have them. A non-null salt adds CbcMode, with the salt as the IV.
 * Cipher failures surface as unchecked exceptions.
 */
package unnamed;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

public final class CipherEngine {
    public final ByteBuffer encrypt(KeyBytes key, ByteBuffer buffer, byte[] salt) {
        try {
            CipherProcessor engine = createCipher(key, salt, false, true);
            // The output is sized for the full result of all remaining input, padding included.
            ByteBuffer target = ByteBuffer.allocate(engine.getOutputSize(buffer.remaining()));
            // With a zero-sized output, transform is skipped and an empty buffer is returned; the
            // input position is then left where it was.
            if (target.capacity() > 0) {
                transform(buffer, target, engine);
                // Flipping makes the returned buffer readable from 0 up to the last byte written.
                target.flip();
            }
            return target;
        } catch (CipherException ex) {
            throw new CryptoRuntimeException(ex);
        }
    }

    public final void decrypt(KeyBytes key, ByteBuffer source, ByteBuffer output, byte[] salt) {
        try {
            CipherProcessor engine = createCipher(key, salt, true, true);
            int capacity = engine.getOutputSize(source.remaining());
            // The check runs before any processing, so output is left untouched when it lacks room
            // for the reported size. On success, output's position moves past the plaintext and
            // the buffer is not flipped.
            if (capacity > output.remaining()) throw new BufferOverflowException();

            if (capacity <= 0) return;
            transform(source, output, engine);

        } catch (CipherException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    private static void transform(ByteBuffer source, ByteBuffer target, CipherProcessor engine) throws CipherException {
        int sourceAvailable = source.remaining();
        int sourcePosition = source.position();
        int sourceOffset;
        byte[] sourceBytes;

        if (source.hasArray()) {
            // Array-backed input is read in place, so arrayOffset must be added to reach the
            // buffer's position in the shared array.
            sourceOffset = source.position() + source.arrayOffset();
            sourceBytes = source.array();
        } else {
            sourceOffset = 0;
            sourceBytes = new byte[sourceAvailable];
            source.get(sourceBytes);
        }

        if (target.hasArray()) {
            int targetOffset = target.position() + target.arrayOffset();
            int count = engine.processBytes(sourceBytes, sourceOffset, sourceAvailable, target.array(), targetOffset);
            // doFinal writes after the bytes that processBytes already produced, and finishes the
            // final padded block.
            count += engine.doFinal(target.array(), targetOffset + count);
            target.position(target.position() + count);

        } else {
            // Without an accessible target array, output goes through a temporary array of
            // target.remaining() bytes, and only the produced length is copied in.
            byte bytes[] = new byte[target.remaining()];
            int length = engine.processBytes(sourceBytes, sourceOffset, sourceAvailable, bytes, 0);                
            target.put(bytes, 0, length + engine.doFinal(bytes, length));
        }

        // Reading from the backing array does not move the source, so its position is set past all
        // consumed input here.
        source.position(sourcePosition + sourceAvailable);
    }

    private static CipherProcessor createCipher(KeyBytes key, byte[] salt, boolean decrypt, boolean usePadding) {
        CipherParameters engineParams = key;
        BlockCipher blockCipher = new RawBlockCipher();

        // The salt serves as the IV; a null salt means the raw block cipher is used without
        // CbcMode.
        if (salt != null) {
            blockCipher = new CbcMode(blockCipher);
            engineParams = new IvParameter(key, salt);
        }

        PaddedCipher cipher = new PaddedCipher(blockCipher);
        cipher.init(!decrypt, engineParams);
        return cipher;

    }
}
