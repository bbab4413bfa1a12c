/*
 * A cipher working on one fixed-size block at a time.
 */
package unnamed;

public interface BlockCipher {
    void init(boolean forEncryption, Transport params);

    int getBlockSize();

    int processBlock(byte[] in, int inOff, byte[] out, int outOff);

    void reset();
}
