package com.swc.fpjava.util;

import java.io.File;
import java.io.PrintStream;

/**
 * STAND-IN for the outside library com.swc.fpjava, which can't be had: only the members that
 * LiveConnect calls. A background thread that every so many seconds deletes the files in a
 * folder whose names end in "." + extension and that are older than a maximum age.
 */
public class DirectorySweeper extends Thread
{
	private File fDirectory;
	private long lFrequencySeconds;
	private long lMaxAgeSeconds;
	private boolean isRecursive;
	private String sExtension;
	private PrintStream psLog;

	/**
	 * @param isRecursive also sweep the folders below dir
	 * @param psLog where deleted files are reported; null reports nothing
	 */
	public DirectorySweeper(String sDirectory, long lFrequencySeconds, long lMaxAgeSeconds, boolean isRecursive,
			String sExtension, PrintStream psLog)
	{
		this.fDirectory = new File(sDirectory);
		this.lFrequencySeconds = lFrequencySeconds;
		this.lMaxAgeSeconds = lMaxAgeSeconds;
		this.isRecursive = isRecursive;
		this.sExtension = "." + sExtension;
		this.psLog = psLog;
		setDaemon(true);
		setName("DirectorySweeper " + sDirectory + " *" + this.sExtension);
	}

	@Override
	public void run()
	{
		while (true)
		{
			sweep(fDirectory, System.currentTimeMillis() - lMaxAgeSeconds * 1000);
			try
			{
				Thread.sleep(lFrequencySeconds * 1000);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	private void sweep(File fDir, long lOldestAllowed)
	{
		File[] faFiles = fDir.listFiles();
		if (faFiles == null)
		{
			return;
		}
		for (File f : faFiles)
		{
			if (f.isDirectory())
			{
				if (isRecursive)
				{
					sweep(f, lOldestAllowed);
				}
			}
			else if (f.getName().endsWith(sExtension) && f.lastModified() < lOldestAllowed && f.delete() && psLog != null)
			{
				psLog.println("DirectorySweeper deleted " + f);
			}
		}
	}
}
