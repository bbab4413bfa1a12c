/*
 * A cipher could not process its input (incomplete block, bad padding).
 */
package unnamed;

public class CipherException extends CryptoException {
    public CipherException(String message) {
        super(message);
    }
}
