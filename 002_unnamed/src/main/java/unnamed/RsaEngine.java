/*
 * Adapts RsaCoreEngine to AsymmetricCipher. init creates the inner engine on first use and reuses it
 * afterwards. processBlock converts the bytes to a BigInteger, applies the RSA operation and
 * converts the result back to bytes.
 */
package unnamed;

import java.math.BigInteger;

public final class RsaEngine implements AsymmetricCipher {
    private RsaCoreEngine engine;

    public final void init(boolean forEncryption, CipherParameters param) {
        if (engine == null) engine = new RsaCoreEngine();
        this.engine.init(forEncryption, param);
    }

    /**
     * init must run first; until then, engine is null.
     */
    public final int getInputBlockSize() {
        return this.engine.getInputLimit();
    }

    public final int getOutputBlockSize() {
        return this.engine.getOutputLimit();
    }

    public final byte[] processBlock(byte[] in, int inOff, int inLen) {
        if (engine == null) throw new IllegalStateException("RSA engine not initialised");

		BigInteger source = this.engine.convertInput(in, inOff, inLen);
		BigInteger result = this.engine.processBigInteger(source);

        return this.engine.convertOutput(result);
    }
}
