package unnamed;

/**
 * Block cipher mode CBC encryption decryption.
 */
public final class CbcMode implements BlockCipher {

    /**
     * the initialisation vector as passed by the user
     */
    private byte[]      initialIv;

    /**
     * temporary iv vector used during crypto process
     */
    private byte[]      currentIv;

    /**
     * current iv used for the next block
     */
    private byte[]    nextIv;

    /**
     * the underlaying block cipher
     */
    private BlockCipher cipher = null;
    /**
     * Cached from the wrapped cipher; the IV arrays are sized to it.
     */
    private int blockSize;
    private boolean encrypting;

    /**
     * Creates a new cbc cipher
     *
     * @param cipher the underlying block cipher
     */
    public CbcMode(BlockCipher cipher) {
        this.cipher = cipher;
        this.blockSize = cipher.getBlockSize();
        // IV buffers start zeroed, so without an IvParameter the chain begins from an all-zero IV.
        initialIv = new byte[blockSize];
        currentIv = new byte[blockSize];
        nextIv = new byte[blockSize];
    }

    @Override
    public final void init(boolean forEncryption, Transport params) {
        this.encrypting = forEncryption;
        if (params instanceof IvParameter) {
            IvParameter ivParam = (IvParameter) params;
            byte[] iv = ivParam.getIv();
            // The IV must be exactly one block; for a 16-byte block a 12-byte IV is rejected.
            if (iv.length != blockSize)
                throw new IllegalArgumentException("initialisation vector must be the same length as block size");
            System.arraycopy(iv, 0, initialIv, 0, iv.length);
            // Reset copies the new IV into the running chain before the inner cipher is set up.
            reset();
            cipher.init(forEncryption, ivParam.getParameters());
        } else {
            reset();
            cipher.init(forEncryption, params);
        }
    }

    public final int getBlockSize() {
        return cipher.getBlockSize();
    }

    public final int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        return (encrypting ? encrypt(in, inOff, out, outOff)
                           : decrypt(in, inOff, out, outOff));
    }

    public final void reset() {
        System.arraycopy(initialIv, 0, currentIv, 0, initialIv.length);
        cipher.reset();
    }

    /**
     * Encrypts the given byte array
     *
     * @param in     buffer
     * @param inOff  plain text offset
     * @param out    buffer
     * @param outOff cipher text offset
     * @return length of processed bytes
     */
    private int encrypt(byte[] in, int inOff, byte[] out, int outOff) {
        // Only the input is bounds checked; the output range is left to the wrapped cipher.
        if (inOff + blockSize > in.length) throw new DataLengthException("input buffer too short");

        // xor plain text with current iv
        for (int i = 0; i < blockSize; i++) {
            // XOR happens in place in currentIv, so the chain value is overwritten by the cipher
            // input.
            currentIv[i] ^= in[inOff + i];
        }

        int size = cipher.processBlock(currentIv, 0, out, outOff);

        // switch ciphertext to iv
        System.arraycopy(out, outOff, currentIv, 0, currentIv.length);
        return size;
    }

    /**
     * Decrypts the given byte array
     *
     * @param in     buffer
     * @param inOff  cipher text offset
     * @param out    buffer
     * @param outOff plain text offset
     * @return length of processed bytes
     */
    private int decrypt(byte[] in, int inOff, byte[] out, int outOff) {
        if (inOff + blockSize > in.length) throw new DataLengthException("input buffer too short");

        // The ciphertext is saved before decrypting so in-place decryption with in == out still
        // chains correctly.
        System.arraycopy(in, inOff, nextIv, 0, blockSize);
        int size = cipher.processBlock(in, inOff, out, outOff);
        for (int i = 0; i < blockSize; i++) {
            out[outOff + i] ^= currentIv[i];
        }
        // swap iv
        byte[] tmp = currentIv;
        currentIv = nextIv;
        nextIv = tmp;
        return size;
    }

    /**
     * Leaves cipher null and block size zero; init or processBlock would then fail.
     */
    public CbcMode() {
    }

}
