/*
 * A value whose RsaPublicKey is worked out on first use and kept in cache.
 */
package unnamed;

public abstract class CachedValue {
    protected RsaPublicKey cache;

    protected abstract RsaPublicKey getPublicKey();
}
