package com.swc.fpjava;

import java.security.SecureRandom;

/**
 * STAND-IN for the outside library com.swc.fpjava, which can't be had: only the member that
 * LiveConnect calls. Makes random names of letters and digits for temp files, session and
 * process ids.
 */
public class WorkName
{
	private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String getWorkName(int iLength)
	{
		StringBuilder sbName = new StringBuilder(iLength);
		for (int i = 0; i < iLength; i++)
		{
			sbName.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
		}
		return sbName.toString();
	}
}
