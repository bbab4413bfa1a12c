/*
 * Streams bytes through a cipher: processBytes for the bulk, doFinal for the last block.
 */
package unnamed;

public interface CipherProcessor {
    int getOutputSize(int length);

    int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff);

    int doFinal(byte[] out, int outOff) throws CipherException;
}
