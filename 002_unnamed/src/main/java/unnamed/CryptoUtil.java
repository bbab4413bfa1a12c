package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Cryptographic helper operations on keys and buffers.
 * <p>
 * This class does nothing with file objects, and operates only on buffers.
 */
public class CryptoUtil
{
	private static SecureRandom random;
	
	private static synchronized SecureRandom getRandom()
	{
		if (random == null)
		{
			random = new SecureRandom();
		}
		return random;
	}
	
	/**
	 * Generate a random key of the given length in bits.
	 */
	public static KeyBytes randomKey(int bits)
	{
		byte[] bytes = new byte[bits / 8];
		getRandom().nextBytes(bytes);
		return new KeyBytes(bytes);
	}
	
	public static RsaPublicKey parsePublicKey(byte[] keyData)
	{
		try
		{
			SubjectPublicKeyInfo info;
			Asn1Object obj = new Asn1InputStream(keyData, (byte) 0).readObject();
			if ((Object) obj instanceof SubjectPublicKeyInfo)
			{
				info = (SubjectPublicKeyInfo) (Object) obj;
			}
			else if (obj instanceof Asn1Sequence)
			{
				info = new SubjectPublicKeyInfo((Asn1Sequence) obj);
			}
			else
				throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
			
			AlgorithmIdentifier algId = info.getAlgorithmId();
			if (algId.getAlgorithm().equals(RsaAlgorithmOid.OID)
					|| algId.getAlgorithm().equals(AlternateAlgorithmOid.OID))
			{
				RsaKeyReader keyReader = new RsaKeyReader((Asn1Sequence) info.getPublicKeyData());
				return new RsaPublicKey(keyReader.readModulus(), keyReader.readExponent());
			}
			throw new RuntimeException("algorithm identifier in key not recognised");
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Unwraps the secret key bytes from the given key.
	 */
	public static byte[] keyBytes(KeyBytes key)
	{
		return key.getBytes();
	}
	
	/**
	 * Wraps the given byte array as a secret key.
	 */
	public static KeyBytes wrapKey(byte[] bytes)
	{
		return new KeyBytes(bytes);
	}
	
	/**
	 * Encrypt the given input with the RSA public key.
	 */
	public static byte[] encrypt(RsaPublicKey key, byte[] input) throws CryptoException
	{
		RsaEngine engine = new RsaEngine();
		engine.init(true, key);
		BufferedCipher cipher = new BufferedCipher(engine);
		cipher.init(true, new ParametersWithRandom(key, getRandom()));
		return cipher.process(input, 0, input.length);
	}
	
	/**
	 * Encrypt or decrypt the given buffer.
	 * <p>
	 * The IV is not generated randomly - rather, it is derived from the
	 * key and the indices.
	 * @param key The key to use.
	 * @param in The data to process.
	 * @param iv The IV derivation data.
	 */
	public static ByteBuffer cryptBuffer(KeyBytes key, ByteBuffer in, int[] iv)
	{
		if (iv == null)
		{
			// no IV data: use a fresh engine without IV
			return new CipherEngine().encrypt(key, in, null);
		}
		
		byte[] realIv = deriveIv(key, iv);
		return getCipherEngine().encrypt(key, in, realIv);
	}
	
	// shared engine, created on first use
	private static CipherEngine cipherEngine = null;
	
	private static CipherEngine getCipherEngine()
	{
		if (cipherEngine == null)
		{
			cipherEngine = new CipherEngine();
		}
		return cipherEngine;
	}
	
	public static void cryptBuffers(KeyBytes key, ByteBuffer in, ByteBuffer out, int[] iv)
	{
		if (iv == null)
		{
			// no IV data: use a fresh engine without IV
			new CipherEngine().decrypt(key, in, out, null);
			return;
		}
		
		byte[] realIv = deriveIv(key, iv);
		getCipherEngine().decrypt(key, in, out, realIv);
	}
	
	/*
	 * Hashes the key together with four index values and takes 16 bytes
	 * of the digest, starting at offset 2, as the IV.
	 */
	private static byte[] deriveIv(KeyBytes key, int[] iv)
	{
		if (iv.length == 0 || iv[0] == 0)
			return new byte[16];
		byte[] result = new byte[16];
		ByteUtils.writeInt(iv[0], result, 0, 4);
		ByteUtils.writeInt(iv[1 % iv.length], result, 4, 4);
		ByteUtils.writeInt(iv[2 % iv.length], result, 8, 4);
		ByteUtils.writeInt(iv[3 % iv.length], result, 12, 4);
		Digest d = new Sha256Digest();
		byte[] keyData = key.getBytes();
		d.update(keyData, 0, keyData.length);
		d.update(result, 0, result.length);
		byte[] temp = new byte[32];
		d.doFinal(temp);
		System.arraycopy(temp, 2, result, 0, 16);
		return result;
	}
	
	public static boolean keysEqual(KeyBytes first, KeyBytes second)
	{
		return Arrays.equals(first.getBytes(), second.getBytes());
	}
	
	public static int keyHash(KeyBytes key)
	{
		return Arrays.hashCode(key.getBytes());
	}
	
}
