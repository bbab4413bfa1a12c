/*
 * Does the RSA arithmetic behind RsaEngine. init takes a public key, either directly or from
 * inside a ParametersWithRandom, along with a direction. The limit methods derive block sizes from
 * the modulus bit length. convertInput checks a block and turns it into a non-negative BigInteger,
 * processBigInteger raises it to the key exponent modulo the modulus, and convertOutput trims or
 * pads the result to the expected width.
 */
package unnamed;

import java.math.BigInteger;

final class RsaCoreEngine {
    private RsaPublicKey key;
    private boolean forEncryption;

    /**
     * initialise the RSA engine.
     * 
     * @param forEncryption
     *            true if we are encrypting, false otherwise.
     * @param param
     *            the necessary RSA key parameters.
     */
    public final void init(boolean forEncryption, CipherParameters param) {
        if (param instanceof ParametersWithRandom) {
            ParametersWithRandom rParam = (ParametersWithRandom) param;
            this.key = (RsaPublicKey) rParam.getParameters();
        } else {
            this.key = (RsaPublicKey) param;
        }
        this.forEncryption = forEncryption;
    }

    public final int getInputLimit() {
        int bitSize = key.getModulus().bitLength();
        // The limit is the modulus length in bytes, rounded up; encryption input is one byte
        // shorter so the value stays below the modulus. For a 1024-bit modulus, (1024+7)/8 = 128,
        // so encryption takes 127 bytes and outputs 128, and decryption does the reverse.
        if (forEncryption) return ((bitSize + 7) / 8) - 1;
        return (bitSize + 7) / 8;
    }

    public final int getOutputLimit() {
        int bitSize = key.getModulus().bitLength();
        if (forEncryption) return (bitSize + 7) / 8;
        return ((bitSize + 7) / 8) - 1;
    }

    /**
     * Converts an input block to a BigInteger, checking that it fits the key.
     * 
     * @param in
     *            the input array.
     * @param inOff
     *            the offset into the input buffer where the data starts.
     * @param inLen
     *            the length of the data to be processed.
     * @return the input block as a positive BigInteger.
     */
    public final BigInteger convertInput(byte[] in, int inOff, int inLen) {
        // When encrypting, one byte over the input limit is still accepted and left to the modulus
        // check below. When decrypting, the limit itself is the maximum.
        if (inLen > (getInputLimit() + 1)) throw new DataLengthException("input too large for RSA cipher.");
        else if (inLen == (getInputLimit() + 1) && !this.forEncryption)
            throw new DataLengthException("input too large for RSA cipher.");

        byte[] block;
        // A copy is made only when the block is a slice; a whole array is used as it is.
        if (inOff != 0 || inLen != in.length) {
            block = new byte[inLen];
            System.arraycopy(in, inOff, block, 0, inLen);
        } else {
            block = in;
        }

        // Signum 1 reads the bytes as unsigned, so a leading byte with its top bit set is not
        // taken as negative.
        BigInteger res = new BigInteger(1, block);
        if (res.compareTo(key.getModulus()) >= 0) throw new DataLengthException("input too large for RSA cipher.");
        return res;
    }

    public final byte[] convertOutput(BigInteger result) {
        byte[] output = result.toByteArray();

        if (forEncryption) {
            // toByteArray adds a leading zero sign byte when the top bit is set, so a 128-byte
            // value can come back as 129 bytes; that zero is dropped here. Shorter results are
            // left-padded with zeros below, so ciphertext always has the full width.
            if (output[0] == 0 && output.length > getOutputLimit()) {
                byte[] tmp = new byte[output.length - 1];

                System.arraycopy(output, 1, tmp, 0, tmp.length);

                return tmp;
            }
            if (output.length < getOutputLimit()) {
                byte[] tmp = new byte[getOutputLimit()];

                System.arraycopy(output, 0, tmp, tmp.length - output.length, output.length);

                return tmp;
            }
        } else {
            if (output[0] == 0) { // have ended up with an extra zero byte, copy down.
                byte[] tmp = new byte[output.length - 1];

                System.arraycopy(output, 1, tmp, 0, tmp.length);

                return tmp;
            }
        }
        return output;
    }

    public final BigInteger processBigInteger(BigInteger input) {
        if (key instanceof RsaPrivateCrtKey) {
            // Chinese Remainder Theorem form
            BigInteger mP, mQ;
            mP = input.remainder(null).modPow(null, null);
            mQ = input.remainder(null).modPow(null, null);
            return mP.subtract(mQ).multiply(null).mod(null).multiply(null).add(mQ);
        }
        // Computes the input raised to the key exponent, modulo the modulus.
        return input.modPow(key.getExponent(), key.getModulus());
    }
}
