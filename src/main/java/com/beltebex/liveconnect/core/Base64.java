package com.beltebex.liveconnect.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Standard Base64 in one line, for request attachments, serialized mail requests and page text.
 */
public class Base64
{
	private Base64() {}

	public static String encodeBytes(byte[] baData)
	{
		return java.util.Base64.getEncoder().encodeToString(baData);
	}

	/** Line breaks and other characters outside the alphabet are ignored. */
	public static byte[] decode(String sData)
	{
		return java.util.Base64.getMimeDecoder().decode(sData);
	}

	/** The file's content, or null when it can't be read. */
	public static String encodeFromFile(String sPath)
	{
		try
		{
			return encodeBytes(Files.readAllBytes(Paths.get(sPath)));
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static void decodeToFile(String sData, String sPath) throws IOException
	{
		Files.write(Paths.get(sPath), decode(sData));
	}

	/** The serialized object, or null when it can't be serialized. */
	public static String encodeObject(Serializable obj)
	{
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos))
		{
			oos.writeObject(obj);
			oos.flush();
			return encodeBytes(baos.toByteArray());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** The object, or null when the text does not hold one. */
	public static Object decodeToObject(String sData)
	{
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(decode(sData))))
		{
			return ois.readObject();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
