/*
 * A failure of a cryptographic operation.
 */
package unnamed;

public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }
}
