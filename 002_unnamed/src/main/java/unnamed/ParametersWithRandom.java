/*
 * Cipher parameters paired with a source of randomness.
 */
package unnamed;

import java.security.SecureRandom;

public final class ParametersWithRandom implements CipherParameters {
    private final CipherParameters parameters;
    private final SecureRandom random;

    public ParametersWithRandom(CipherParameters parameters, SecureRandom random) {
        this.parameters = parameters;
        this.random = random;
    }

    public final CipherParameters getParameters() {
        return parameters;
    }
}
