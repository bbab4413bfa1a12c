/*
 * Buffers input into blocks for a BlockCipher and pads the last one with PKCS#7. A full buffer is
 * kept back until more input comes, so doFinal always sees the last block (to pad it when
 * encrypting, or to strip the padding when decrypting).
 */
package unnamed;

public final class PaddedCipher implements CipherProcessor {
    /**
     * Wrapped cipher; every call it receives handles exactly one block.
     */
    private final BlockCipher cipher;
    /**
     * Holds at most one block of pending input; its length is the cipher's block size.
     */
    private final byte[] buf;
    /**
     * Number of pending bytes in buf, from 0 up to a full block.
     */
    private int bufOff;
    private boolean forEncryption;

    public PaddedCipher(BlockCipher cipher) {
        this.cipher = cipher;
        this.buf = new byte[cipher.getBlockSize()];
    }

    public final void init(boolean forEncryption, CipherParameters params) {
        this.forEncryption = forEncryption;
        // Drops any bytes left over from earlier use.
        bufOff = 0;
        cipher.init(forEncryption, params);
    }

    /**
     * For a 16-byte block with 5 bytes pending and length 27, total is 32 with no remainder: 48
     * when encrypting, for the extra padding block, and 32 when decrypting. A total of 20 rounds
     * up to 32.
     */
    public final int getOutputSize(int length) {
        int total = length + bufOff;
        int leftOver = total % buf.length;
        if (leftOver == 0) return forEncryption ? total + buf.length : total;
        return total - leftOver + buf.length;
    }

    public final int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) {
        int count = 0;
        while (len > 0) {
            // A full buffer is encrypted only once more input arrives. So 16 bytes into an empty
            // buffer return 0 and stay pending.
            if (bufOff == buf.length) {
                count += cipher.processBlock(buf, 0, out, outOff + count);
                bufOff = 0;
            }
            int n = Math.min(len, buf.length - bufOff);
            System.arraycopy(in, inOff, buf, bufOff, n);
            bufOff += n;
            inOff += n;
            len -= n;
        }
        return count;
    }

    /**
     * Returns the bytes written to out.
     */
    public final int doFinal(byte[] out, int outOff) throws CipherException {
        int count = 0;
        try {
            if (forEncryption) {
                // A held-back full block is written first, so padding then fills a whole new
                // block.
                if (bufOff == buf.length) {
                    count = cipher.processBlock(buf, 0, out, outOff);
                    bufOff = 0;
                }
                // With 5 bytes pending, pad is 11, and 11 bytes of value 11 are appended. With
                // none pending, a full block of 16s is added.
                byte pad = (byte) (buf.length - bufOff);
                while (bufOff < buf.length) buf[bufOff++] = pad;
                return count + cipher.processBlock(buf, 0, out, outOff + count);
            }
            if (bufOff != buf.length) throw new CipherException("last block incomplete in decryption");
            // Decrypts in place so the padding can be checked before anything is copied out.
            cipher.processBlock(buf, 0, buf, 0);
            int pad = buf[buf.length - 1] & 0xff;
            // The last byte gives the pad length. It must lie between 1 and the block size, and
            // every pad byte must equal it.
            if (pad < 1 || pad > buf.length) throw new CipherException("pad block corrupted");
            for (int i = buf.length - pad; i < buf.length; i++)
                if (buf[i] != (byte) pad) throw new CipherException("pad block corrupted");
            System.arraycopy(buf, 0, out, outOff, buf.length - pad);
            return buf.length - pad;
        } finally {
            // Runs whether the method returns or throws, so the next message starts empty.
            bufOff = 0;
            cipher.reset();
        }
    }
}
