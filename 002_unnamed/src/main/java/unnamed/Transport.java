package unnamed;

/**
 * What a cipher is initialised with, and what carries traffic to the server.
 */
public interface Transport
{
}
