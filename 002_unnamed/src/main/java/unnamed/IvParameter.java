/*
 * Pairs parent cipher parameters with its own copy of the IV bytes, so later changes to the
 * caller's array do not reach it. getKey returns that internal array itself.
 */
package unnamed;

public final class IvParameter implements CipherParameters {
    private byte[] key;
    private CipherParameters parent;
    
    public IvParameter(CipherParameters parent, byte[] key) {
        this(parent, key, key.length);
    }
    
    private IvParameter(CipherParameters parent, byte[] bytes, int length) {
        this.key = new byte[length];
        this.parent = parent;

        System.arraycopy(bytes, 0, this.key, 0, length);
    }
        
    public final byte[] getKey() {
        return this.key;
    }
    
    public final CipherParameters getParent() {
        return this.parent;
    }
}
