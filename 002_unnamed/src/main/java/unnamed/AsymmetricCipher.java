/*
 * Contract for block-at-a-time asymmetric ciphers. init fixes the direction and the key, and the
 * two size methods report per-block input and output limits. processBlock turns one input block
 * into a new output array. RsaEngine implements this contract by delegating to RsaCoreEngine.
 */
package unnamed;

public interface AsymmetricCipher {
    void init(boolean forEncryption, CipherParameters param);

    /**
     * @return the largest number of bytes that can be safely processed by processBlock - plaintext for
     *         encryption or ciphertext for decryption
     */
    int getInputBlockSize();

    /**
     * @return the number of bytes that will be output by processBlock - ciphertext for encryption or plaintext
     *         for decryption
     */
    int getOutputBlockSize();

    /**
     * @param in the input buffer
     * @param inOff the start offset of the data to be processed
     * @param length the number of bytes to be processed
     * @return the output array with the processed data
     * @throws CipherException Cipher exception
     */
    byte[] processBlock(byte[] in, int inOff, int length) throws CipherException;
}
