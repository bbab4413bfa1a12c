/*
 * Carries a CipherException out of code that throws no checked exceptions.
 */
package unnamed;

public class CryptoRuntimeException extends RuntimeException {
    public CryptoRuntimeException(CipherException cause) {
        super(cause);
    }
}
