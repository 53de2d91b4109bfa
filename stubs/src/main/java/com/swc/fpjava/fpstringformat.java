package com.swc.fpjava;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * STAND-IN for the outside library com.swc.fpjava, which can't be had: only the members that
 * LiveConnect calls.
 */
public class fpstringformat
{
	/** The whole stack trace of t as text. */
	public static String getStackTrace(Throwable t)
	{
		StringWriter swTrace = new StringWriter();
		t.printStackTrace(new PrintWriter(swTrace, true));
		return swTrace.toString();
	}

	/** The text with every character above 127 removed. */
	public static String filterOutHigh(String sText)
	{
		StringBuilder sbFiltered = new StringBuilder(sText.length());
		for (int i = 0; i < sText.length(); i++)
		{
			if (sText.charAt(i) <= 127)
			{
				sbFiltered.append(sText.charAt(i));
			}
		}
		return sbFiltered.toString();
	}
}
