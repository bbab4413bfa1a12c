/*
 * Holds an RSA modulus and public exponent as cipher parameters; the no-argument constructor
 * leaves both fields null.
 */
package unnamed;

import java.math.BigInteger;

public class RsaPublicKey implements CipherParameters
{
	public RsaPublicKey()
	{
	}
	
	public RsaPublicKey(BigInteger modulus, BigInteger exponent)
	{
		this();
		this.modulus = modulus;
		this.exponent = exponent;
	}
	
	private BigInteger modulus;
	private BigInteger exponent;
	
	public final BigInteger getModulus()
	{
		return modulus;
	}
	
	public final BigInteger getExponent()
	{
		return exponent;
	}
}
