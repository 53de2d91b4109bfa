package com.beltebex.liveconnect.core;

import com.beltebex.liveconnect.LiveConnect;
import com.beltebex.liveconnect.SystemLog;
import com.beltebex.liveconnect.core.lcmail.Crypto;
import com.beltebex.liveconnect.core.lcmail.EmailManager;
import com.beltebex.liveconnect.core.lcmail.EmailUtil;
import com.swc.fpjava.fpstringformat;
import com.swc.fpjava.mail.Mailer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * Static helpers shared by the server, the clients and the mail service.
 */
public class Utility
{
	/** Alerts are mailed at most once a minute unless the caller ignores the throttle. */
	private static final long ALERT_THROTTLE_MS = 1000 * 60;
	private static long lLastAlertSent;

	private Utility() {}

	public static boolean isNullOrEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static boolean notNullOrEmpty(String s)
	{
		return !isNullOrEmpty(s);
	}

	/** Adds a trailing "/" when it is missing. */
	public static String fixPath(String sPath)
	{
		return sPath.endsWith("/") ? sPath : sPath + "/";
	}

	/** Bytes of all files below the folder. */
	public static long folderSize(File fFolder)
	{
		long lSize = 0;
		File[] faFiles = fFolder.listFiles();
		if (faFiles != null)
		{
			for (File f : faFiles)
			{
				lSize += f.isDirectory() ? folderSize(f) : f.length();
			}
		}
		return lSize;
	}

	/** The file's properties; empty when it can't be read. */
	public static Properties loadProperties(String sPath)
	{
		Properties props = new Properties();
		try (FileInputStream fis = new FileInputStream(sPath))
		{
			props.load(fis);
		}
		catch (Exception e)
		{
			SystemLog.getInstance().postMessage("[Utility] Could not read properties " + sPath + ": " + e.getMessage(), 4);
		}
		return props;
	}

	public static int getIntProperty(Properties props, String sName, int iDefault)
	{
		try
		{
			return Integer.parseInt(props.getProperty(sName).trim());
		}
		catch (Exception e)
		{
			return iDefault;
		}
	}

	public static boolean getBooleanProperty(Properties props, String sName, boolean bDefault)
	{
		String sValue = props.getProperty(sName, "").trim();
		if (sValue.equalsIgnoreCase("true") || sValue.equalsIgnoreCase("false"))
		{
			return Boolean.parseBoolean(sValue);
		}
		return bDefault;
	}

	public static void copyFile(String sFrom, String sTo) throws IOException
	{
		Files.copy(Paths.get(sFrom), Paths.get(sTo), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * The bytes of s in charset sFrom, read as charset sTo. CoreDBCProcess relies on this to pass
	 * UTF-8 bytes through its cp850 streams.
	 */
	public static String convertCharset(String s, String sFrom, String sTo)
	{
		if (s == null)
		{
			return null;
		}
		return new String(s.getBytes(Charset.forName(sFrom)), Charset.forName(sTo));
	}

	public static String ConvertCharset(String s, String sFrom, String sTo)
	{
		return convertCharset(s, sFrom, sTo);
	}

	/** True when the text contains one of the words, ignoring case. */
	public static boolean containsAny(String sText, String[] saWords)
	{
		String sLower = sText.toLowerCase();
		for (String sWord : saWords)
		{
			if (sLower.contains(sWord.toLowerCase()))
			{
				return true;
			}
		}
		return false;
	}

	public static String getHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (IOException e)
		{
			return "localhost";
		}
	}

	/** Replaces "~$DIR~" with the value of the environment variable DIR, "" when it is unset. */
	public static String apply$DIR(String sPath)
	{
		String sDir = System.getenv("DIR");
		return sPath.replace("~$DIR~", sDir == null ? "" : sDir);
	}

	/** Copies the source's keys into the target; an existing key is kept only when asked. */
	public static JSONObject putAll(JSONObject jsonTarget, JSONObject jsonSource, boolean keepExisting)
	{
		for (Iterator<String> iter = jsonSource.keys(); iter.hasNext();)
		{
			String sKey = iter.next();
			if (!keepExisting || !jsonTarget.has(sKey))
			{
				jsonTarget.put(sKey, jsonSource.get(sKey));
			}
		}
		return jsonTarget;
	}

	/** The value, decrypted when it was stored encrypted; null when missing. */
	public static String decryptProperty(Properties props, String sKey)
	{
		String sValue = props.getProperty(sKey);
		if (Crypto.isEncrypted(sValue))
		{
			sValue = Crypto.decryptPropertyValue(sValue, EmailUtil.getKey(), EmailUtil.getInitvector());
		}
		return sValue;
	}

	public static int getEmailThreadCount()
	{
		return LiveConnect.getIsMailEnabled() ? EmailManager.getInstance().getEmailThreadCount() : 0;
	}

	public static int getLCThreadCount()
	{
		return Thread.activeCount() - getEmailThreadCount();
	}

	public static boolean isInternationalCharactersEnabled()
	{
		return LiveConnect.getConfigSetting("process.enableInternationalCharacters", "N").toUpperCase().startsWith("Y");
	}

	public static void sendAlert(String sMsg, Throwable t, String sSystemName, String sAppId)
	{
		sendAlert(sMsg, t, false, sSystemName, sAppId);
	}

	/**
	 * Posts the alert to the activity log at level 0 and, when mail.toAddress is set, mails it
	 * through mail.host to each of its addresses (separated by ',' or ';').
	 */
	public static void sendAlert(String sMsg, Throwable t, boolean ignoreThrottle, String sSystemName, String sAppId)
	{
		SystemLog.getInstance().postMessage("** ALERT ** " + sMsg, 0, 0, 0, sSystemName, t);

		String sToAddresses = LiveConnect.getConfigSetting("mail.toAddress");
		if (isNullOrEmpty(sToAddresses))
		{
			return;
		}

		synchronized (Utility.class)
		{
			long lNow = new Date().getTime();
			if (!ignoreThrottle && lNow - lLastAlertSent <= ALERT_THROTTLE_MS)
			{
				SystemLog.getInstance().postMessage("** Throttled alert mail to one per minute ***", 1);
				return;
			}
			lLastAlertSent = lNow;
		}

		final String sSubject = "* LiveConnect Alert from " + getHostName() + (sAppId == null ? "" : " (" + sAppId + ")");
		final String sBody = "System: " + (sSystemName == null ? "" : sSystemName) + "\n\n" + sMsg
				+ (t == null ? "" : "\n\nStack Trace:\n\n" + fpstringformat.getStackTrace(t));
		final String sFrom = LiveConnect.getConfigSetting("mail.fromAddress", "root");
		final Mailer mailer = new Mailer(LiveConnect.getConfigSetting("mail.host", "127.0.0.1"));
		final StringTokenizer st = new StringTokenizer(sToAddresses, ",;");

		// Sent on its own thread so that a slow mail server never holds up a request.
		new Thread(new Runnable()
		{
			public void run()
			{
				while (st.hasMoreTokens())
				{
					String sTo = st.nextToken().trim();
					boolean ok = mailer.sendMail(sTo, sFrom, sSubject, sBody);
					SystemLog.getInstance().postMessage("[Utility] Alert mail to " + sTo + (ok ? " sent." : " FAILED."), 1);
				}
			}
		}).start();
	}
}
