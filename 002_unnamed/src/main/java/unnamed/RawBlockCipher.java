/*
 * AES on single 16-byte blocks, handed on to the JDK's javax.crypto (ECB, no padding, one block per
 * call). init takes a KeyBytes key and the direction.
 */
package unnamed;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class RawBlockCipher implements BlockCipher {
    private Cipher cipher;

    public final void init(boolean forEncryption, Transport params) {
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(((KeyBytes) params).getBytes(), "AES"));
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException("cannot initialise AES: " + ex.getMessage(), ex);
        }
    }

    public final int getBlockSize() {
        return 16;
    }

    public final int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        try {
            return cipher.doFinal(in, inOff, 16, out, outOff);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public final void reset() {
    }
}
