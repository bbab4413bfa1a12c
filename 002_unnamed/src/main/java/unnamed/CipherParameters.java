package unnamed;

/**
 * Key material or parameters for a cipher.
 */
public interface CipherParameters extends Transport
{
}
