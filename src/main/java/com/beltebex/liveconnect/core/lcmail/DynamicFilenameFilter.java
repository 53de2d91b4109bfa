package com.beltebex.liveconnect.core.lcmail;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts the file names that match a regular expression.
 */
public class DynamicFilenameFilter implements FilenameFilter
{
	private Pattern patName;

	public DynamicFilenameFilter(String sRegex)
	{
		patName = Pattern.compile(sRegex);
	}

	@Override
	public boolean accept(File fDirectory, String sName)
	{
		return patName.matcher(sName).matches();
	}
}
