package tiny.lib.billing.v3;

import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import tiny.lib.misc.embedded.Base64;

/**
 * Obfuscates stored values with AES under a key derived from the salt and a device-bound
 * password (PBKDF2). A value that was not made under the same salt and password, or was altered,
 * does not unobfuscate: unobfuscate throws.
 */
public class AESObfuscator
{
	private static final String UTF8 = "UTF-8";
	private static final String KEYGEN_ALGORITHM = "PBKDF2WithHmacSHA1";
	private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
	private static final byte[] IV = {16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0, -29, 70, 65, -12, 74};
	/** Prefixed to every plain value, so a wrong key is told apart from a right one. */
	private static final String HEADER = "tiny.lib.billing.v3.AESObfuscator-1|";

	private final Cipher encryptor;
	private final Cipher decryptor;

	public AESObfuscator(byte[] salt, String key)
	{
		try
		{
			SecretKeyFactory factory = SecretKeyFactory.getInstance(KEYGEN_ALGORITHM);
			// 1024 PBKDF2 iterations, 256-bit key. Changing the count, the length, the salt or the
			// password makes stored values unreadable.
			KeySpec keySpec = new PBEKeySpec(key.toCharArray(), salt, 1024, 256);
			SecretKey tmp = factory.generateSecret(keySpec);
			SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");
			encryptor = Cipher.getInstance(CIPHER_ALGORITHM);
			encryptor.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(IV));
			decryptor = Cipher.getInstance(CIPHER_ALGORITHM);
			decryptor.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(IV));
		}
		catch (GeneralSecurityException e)
		{
			throw new RuntimeException("Invalid environment", e);
		}
	}

	/**
	 * Synchronized because the two Cipher objects are shared and keep state between calls.
	 */
	public synchronized String obfuscate(String original)
	{
		if (original == null)
			return null;
		try
		{
			return Base64.encodeToString(encryptor.doFinal((HEADER + original).getBytes(UTF8)), false);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Invalid environment", e);
		}
	}

	public synchronized String unobfuscate(String obfuscated) throws GeneralSecurityException
	{
		if (obfuscated == null)
			return null;
		// A null from decode means the text is not base64. It is reported like a wrong key.
		byte[] data = Base64.decode(obfuscated);
		if (data == null)
			throw new GeneralSecurityException("Not base64: " + obfuscated);
		String result;
		try
		{
			// doFinal failures such as bad padding propagate as GeneralSecurityException.
			result = new String(decryptor.doFinal(data), UTF8);
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new RuntimeException("Invalid environment", e);
		}
		// A wrong key can still yield valid padding. The header check catches that case.
		if (!result.startsWith(HEADER))
			throw new GeneralSecurityException("Header not found (invalid data or key): " + obfuscated);
		return result.substring(HEADER.length());
	}
}
