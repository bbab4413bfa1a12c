/*
 * Pairs the cipher parameters with its own copy of the IV bytes, so later changes to the
 * caller's array do not reach it. getIv returns that internal array itself.
 */
package unnamed;

public final class IvParameter implements CipherParameters {
    private byte[] iv;
    private CipherParameters parameters;
    
    public IvParameter(CipherParameters parameters, byte[] iv) {
        this(parameters, iv, iv.length);
    }
    
    private IvParameter(CipherParameters parameters, byte[] bytes, int length) {
        this.iv = new byte[length];
        this.parameters = parameters;

        System.arraycopy(bytes, 0, this.iv, 0, length);
    }
        
    public final byte[] getIv() {
        return this.iv;
    }
    
    public final CipherParameters getParameters() {
        return this.parameters;
    }
}
