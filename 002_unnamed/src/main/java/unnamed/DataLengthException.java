/*
 * Input of a length a cipher cannot take.
 */
package unnamed;

public class DataLengthException extends RuntimeException {
    public DataLengthException(String message) {
        super(message);
    }
}
