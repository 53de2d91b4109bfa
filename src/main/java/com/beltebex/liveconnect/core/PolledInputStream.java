package com.beltebex.liveconnect.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a DBC process's output without blocking forever: a read waits for data by polling and
 * fails with an IOException when nothing arrives within the timeout or when the owning process
 * is no longer running, so a hung or crashed process ends the request.
 */
public class PolledInputStream extends InputStream
{
	private static final long POLL_INTERVAL_MS = 5;

	private InputStream isSource;
	private long lTimeoutMs;
	private CoreDBCProcess dbcpOwner;

	public PolledInputStream(InputStream isSource, long lTimeoutMs, CoreDBCProcess dbcpOwner)
	{
		this.isSource = isSource;
		this.lTimeoutMs = lTimeoutMs;
		this.dbcpOwner = dbcpOwner;
	}

	@Override
	public int read() throws IOException
	{
		waitForData();
		return isSource.read();
	}

	@Override
	public int read(byte[] baBuffer, int iOffset, int iLength) throws IOException
	{
		if (iLength == 0)
		{
			return 0;
		}
		int iAvailable = waitForData();
		return isSource.read(baBuffer, iOffset, Math.min(iLength, iAvailable));
	}

	@Override
	public int available() throws IOException
	{
		return isSource.available();
	}

	@Override
	public void close() throws IOException
	{
		isSource.close();
	}

	/** Returns the number of bytes ready once there are some. */
	private int waitForData() throws IOException
	{
		long lGiveUpAt = System.currentTimeMillis() + lTimeoutMs;
		while (true)
		{
			int iAvailable = isSource.available();
			if (iAvailable > 0)
			{
				return iAvailable;
			}
			if (!dbcpOwner.isRunning(false))
			{
				throw new IOException("The DBC process is no longer running.");
			}
			if (System.currentTimeMillis() > lGiveUpAt)
			{
				throw new IOException("The DBC process did not answer within " + lTimeoutMs + " ms.");
			}
			try
			{
				Thread.sleep(POLL_INTERVAL_MS);
			}
			catch (InterruptedException e)
			{
				throw new IOException("Interrupted while waiting for the DBC process.");
			}
		}
	}
}
