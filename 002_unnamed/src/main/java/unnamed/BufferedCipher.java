/*
 * Runs one block through an AsymmetricCipher. When encrypting, one byte over the engine's input
 * block size is passed on (the engine checks the value against its modulus); more is refused.
 */
package unnamed;

public final class BufferedCipher {
    private final AsymmetricCipher engine;
    private boolean forEncryption;

    public BufferedCipher(AsymmetricCipher engine) {
        this.engine = engine;
    }

    public final void init(boolean forEncryption, CipherParameters params) {
        this.forEncryption = forEncryption;
        engine.init(forEncryption, params);
    }

    public final byte[] process(byte[] in, int off, int len) throws CipherException {
        if (len > engine.getInputBlockSize() + (forEncryption ? 1 : 0))
            throw new DataLengthException("attempt to process message too long for cipher");
        return engine.processBlock(in, off, len);
    }
}
