/*
 * Cipher parameters paired with a source of randomness.
 */
package unnamed;

import java.security.SecureRandom;

public final class ParametersWithRandom implements CipherParameters {
    /**
     * The wrapped parameters, which RsaCoreEngine unwraps through getParameters to reach the key.
     */
    private final CipherParameters parameters;

    public ParametersWithRandom(CipherParameters parameters, SecureRandom random) {
        this.parameters = parameters;
    }

    public final CipherParameters getParameters() {
        return parameters;
    }
}
