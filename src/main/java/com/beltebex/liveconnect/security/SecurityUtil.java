package com.beltebex.liveconnect.security;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * RSA keys in PEM files and the encryption of client traffic with them. The sender's private key
 * encrypts and the receiver decrypts with the matching public key.
 */
public class SecurityUtil
{
	/** A PEM private key, PKCS#8 plain or encrypted; the group "body" is its Base64 body. */
	public static final Pattern KEY_PATTERN = Pattern.compile(
			"-----BEGIN (ENCRYPTED )?PRIVATE KEY-----(?<body>[A-Za-z0-9+/=\\s]+)-----END (ENCRYPTED )?PRIVATE KEY-----");
	/** A PEM public key (X.509 SubjectPublicKeyInfo); the group "body" is its Base64 body. */
	public static final Pattern PUB_KEY_PATTERN = Pattern.compile(
			"-----BEGIN PUBLIC KEY-----(?<body>[A-Za-z0-9+/=\\s]+)-----END PUBLIC KEY-----");

	private static final String CIPHER = "RSA/ECB/PKCS1Padding";
	private static final int PKCS1_PADDING_BYTES = 11;

	private SecurityUtil() {}

	/**
	 * Reads a key from the file sName, or from the class path when no such file exists.
	 *
	 * @return a PKCS8EncodedKeySpec for KEY_PATTERN or an X509EncodedKeySpec for PUB_KEY_PATTERN;
	 *         null when neither file nor resource exists
	 */
	public static KeySpec readKey(String sName, Pattern patKey, String sPassphrase) throws IOException, GeneralSecurityException
	{
		String sPem = readText(sName);
		if (sPem == null)
		{
			return null;
		}
		Matcher m = patKey.matcher(sPem);
		if (!m.find())
		{
			throw new GeneralSecurityException("No key of the expected type in " + sName);
		}
		byte[] baKey = Base64.getMimeDecoder().decode(m.group("body"));
		if (patKey == PUB_KEY_PATTERN)
		{
			return new X509EncodedKeySpec(baKey);
		}
		if (sPassphrase != null && sPassphrase.length() > 0)
		{
			baKey = decryptPrivateKey(baKey, sPassphrase);
		}
		return new PKCS8EncodedKeySpec(baKey);
	}

	/** Encrypts text of any length; the result is one line of Base64. */
	public static String encrypt(String sText, PKCS8EncodedKeySpec keySpec) throws GeneralSecurityException
	{
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
		int iBlockSize = ((RSAKey) key).getModulus().bitLength() / 8 - PKCS1_PADDING_BYTES;
		return Base64.getEncoder().encodeToString(
				runBlocks(Cipher.ENCRYPT_MODE, key, sText.getBytes(StandardCharsets.UTF_8), iBlockSize));
	}

	public static String decrypt(String sEncrypted, X509EncodedKeySpec keySpec) throws GeneralSecurityException
	{
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(keySpec);
		int iBlockSize = ((RSAKey) key).getModulus().bitLength() / 8;
		byte[] baText = runBlocks(Cipher.DECRYPT_MODE, key, Base64.getMimeDecoder().decode(sEncrypted), iBlockSize);
		return new String(baText, StandardCharsets.UTF_8);
	}

	private static byte[] runBlocks(int iMode, java.security.Key key, byte[] baInput, int iBlockSize) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(iMode, key);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int i = 0; i < baInput.length; i += iBlockSize)
		{
			baos.writeBytes(cipher.doFinal(baInput, i, Math.min(iBlockSize, baInput.length - i)));
		}
		return baos.toByteArray();
	}

	/** Decrypts an encrypted PKCS#8 key (PBES2, as openssl writes it) with the passphrase. */
	private static byte[] decryptPrivateKey(byte[] baEncrypted, String sPassphrase) throws IOException, GeneralSecurityException
	{
		EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(baEncrypted);
		AlgorithmParameters params = epki.getAlgParameters();
		// For PBES2 the parameters name the full scheme, e.g. PBEWithHmacSHA256AndAES_256.
		String sAlgorithm = (params == null) ? epki.getAlgName() : params.toString();
		SecretKey key = SecretKeyFactory.getInstance(sAlgorithm).generateSecret(new PBEKeySpec(sPassphrase.toCharArray()));
		Cipher cipher = Cipher.getInstance(sAlgorithm);
		cipher.init(Cipher.DECRYPT_MODE, key, params);
		return epki.getKeySpec(cipher).getEncoded();
	}

	private static String readText(String sName) throws IOException
	{
		File f = new File(sName);
		if (f.isFile())
		{
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII);
		}
		try (InputStream is = SecurityUtil.class.getClassLoader().getResourceAsStream(sName))
		{
			return (is == null) ? null : new String(is.readAllBytes(), StandardCharsets.US_ASCII);
		}
	}
}
