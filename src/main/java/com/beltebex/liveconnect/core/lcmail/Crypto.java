package com.beltebex.liveconnect.core.lcmail;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC encryption of sensitive setting values. An encrypted value is stored as
 * "{AES}" followed by Base64, so it can be told from plain text.
 */
public class Crypto
{
	private static final String MARKER = "{AES}";
	private static final String CIPHER = "AES/CBC/PKCS5Padding";

	private Crypto() {}

	public static boolean isEncrypted(String sValue)
	{
		return sValue != null && sValue.startsWith(MARKER);
	}

	/**
	 * Encrypts a value; a value already encrypted is returned as it is, and null gives "".
	 */
	public static String encryptPropertyValue(String sValue, String sKey, String sInitVector)
	{
		if (sValue == null)
		{
			return "";
		}
		if (isEncrypted(sValue))
		{
			return sValue;
		}
		byte[] baEncrypted = run(Cipher.ENCRYPT_MODE, sValue.getBytes(StandardCharsets.UTF_8), sKey, sInitVector);
		return MARKER + Base64.getEncoder().encodeToString(baEncrypted);
	}

	/** Decrypts a value made by encryptPropertyValue; any other value is returned as it is. */
	public static String decryptPropertyValue(String sValue, String sKey, String sInitVector)
	{
		if (!isEncrypted(sValue))
		{
			return sValue;
		}
		byte[] baEncrypted = Base64.getDecoder().decode(sValue.substring(MARKER.length()));
		return new String(run(Cipher.DECRYPT_MODE, baEncrypted, sKey, sInitVector), StandardCharsets.UTF_8);
	}

	private static byte[] run(int iMode, byte[] baInput, String sKey, String sInitVector)
	{
		if (sKey == null || sInitVector == null)
		{
			throw new IllegalStateException("The settings lcmail.cryptoKey and lcmail.cryptoInitVector must be set to encrypt or decrypt settings.");
		}
		try
		{
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(iMode, new SecretKeySpec(sKey.getBytes(StandardCharsets.UTF_8), "AES"),
					new IvParameterSpec(sInitVector.getBytes(StandardCharsets.UTF_8)));
			return cipher.doFinal(baInput);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("AES " + (iMode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption") + " failed: " + e.getMessage(), e);
		}
	}
}
