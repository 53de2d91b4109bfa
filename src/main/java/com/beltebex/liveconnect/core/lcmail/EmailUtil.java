package com.beltebex.liveconnect.core.lcmail;

import com.beltebex.liveconnect.LiveConnect;
import com.beltebex.liveconnect.SystemLog;
import com.beltebex.liveconnect.core.Utility;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

/**
 * Static helpers of the mail service: logging, layered account settings, address lists and the
 * encryption of the settings files.
 */
public class EmailUtil
{
	/** Flags that callers read without a null check; they are "false" unless an account sets them. */
	private static final String[] FLAGS = { "starttls.enable", "starttls_enable", "ssl.enable", "ssl_enable", "useUidAsFrom" };
	private static final String ALL_ACCOUNTS_PREFIX = "*.";
	private static final String TO_PREFIX = "TO.";
	private static final Pattern PAT_EMAIL_ADDRESS = Pattern.compile("[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

	private EmailUtil() {}

	public static void postLog(String sMsg, String sPrefix, int iLogLevel)
	{
		EmailServer.postLog(sMsg, sPrefix, iLogLevel);
	}

	public static void logException(Exception e)
	{
		EmailServer.logException(e);
	}

	public static void logException(String sMsg, String sPrefix, Exception e)
	{
		EmailServer.logException(sMsg, sPrefix, e);
	}

	public static void logException(String sMsg, String sPrefix, Exception e, int iLogLevel)
	{
		if (sMsg == null)
		{
			sMsg = e.getMessage();
		}
		if (Utility.notNullOrEmpty(sPrefix))
		{
			sMsg = "[" + sPrefix + "] " + sMsg;
		}
		SystemLog.getInstance().postMessage(sMsg, iLogLevel, -1, -1, EmailServer.MAIL_SERVER_LOG_SYSTEM, e);
	}

	/** The decrypted value; the default when it is missing or empty. */
	public static String getPropertyValue(Properties props, String sName, String sDefault)
	{
		String sValue = props.getProperty(sName);
		if (Utility.isNullOrEmpty(sValue))
		{
			return sDefault;
		}
		return Crypto.decryptPropertyValue(sValue, getKey(), getInitvector());
	}

	public static int getIntProperty(Properties props, String sName, int iDefault)
	{
		return Utility.getIntProperty(props, sName, iDefault);
	}

	public static Properties getAccountSettings(String sAddress, Properties propAccounts)
	{
		return getAccountSettings(sAddress, propAccounts, null, false);
	}

	/**
	 * The settings of one account, without their prefixes and decrypted, in a new Properties.
	 * Entries for all accounts ("*.k") are laid first, then the domain's ("domain.k"), then the
	 * address's ("address.k"). With isTo, only "TO.domain.k" and "TO.address.k" are laid over the
	 * base settings.
	 */
	public static Properties getAccountSettings(String sAddress, Properties propAccounts, Properties propBase, boolean isTo)
	{
		Properties propResult = new Properties();
		for (String sFlag : FLAGS)
		{
			propResult.setProperty(sFlag, "false");
		}
		if (propBase != null)
		{
			propResult.putAll(propBase);
		}

		String sPrefix = isTo ? TO_PREFIX : "";
		if (!isTo)
		{
			layAccountSettings(propResult, propAccounts, ALL_ACCOUNTS_PREFIX);
		}
		int iAt = sAddress.indexOf('@');
		if (iAt >= 0)
		{
			layAccountSettings(propResult, propAccounts, sPrefix + sAddress.substring(iAt + 1) + ".");
		}
		layAccountSettings(propResult, propAccounts, sPrefix + sAddress + ".");
		return propResult;
	}

	private static void layAccountSettings(Properties propTarget, Properties propAccounts, String sPrefix)
	{
		for (String sKey : propAccounts.stringPropertyNames())
		{
			if (sKey.startsWith(sPrefix) && sKey.length() > sPrefix.length())
			{
				propTarget.setProperty(sKey.substring(sPrefix.length()), getPropertyValue(propAccounts, sKey, ""));
			}
		}
	}

	/** One line for the export file: null gives "" and line breaks become spaces. */
	public static String makeDBCSafe(String sText)
	{
		if (sText == null)
		{
			return "";
		}
		return sText.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
	}

	/**
	 * True when the expiration is missing, unparsable or past. It is written by OAuthUtil as an
	 * ISO-8601 instant, e.g. 2026-12-17T15:00:00Z.
	 */
	public static boolean hasExpired(String sExpiration)
	{
		try
		{
			return !Instant.parse(sExpiration.trim()).isAfter(Instant.now());
		}
		catch (Exception e)
		{
			return true;
		}
	}

	/** The host's IP address as text, "" when every attempt fails. */
	public static String getHostAddress(String sHost, int iAttempts)
	{
		for (int i = 0; i < iAttempts; i++)
		{
			try
			{
				return InetAddress.getByName(sHost).getHostAddress();
			}
			catch (IOException e)
			{
				postLog("Could not resolve " + sHost + " (attempt " + (i + 1) + "): " + e.getMessage(), "EmailUtil", 4);
			}
		}
		return "";
	}

	public static HashSet<String> getEmailAddressesInString(String sText)
	{
		HashSet<String> hsAddresses = new HashSet<String>();
		if (sText != null)
		{
			Matcher m = PAT_EMAIL_ADDRESS.matcher(sText);
			while (m.find())
			{
				hsAddresses.add(m.group());
			}
		}
		return hsAddresses;
	}

	/** Addresses that can't be parsed are left out. */
	public static Address[] StringSetToAddressArray(Set<String> stAddresses)
	{
		ArrayList<Address> alAddresses = new ArrayList<Address>();
		if (stAddresses != null)
		{
			for (String sAddress : stAddresses)
			{
				try
				{
					alAddresses.add(new InternetAddress(sAddress));
				}
				catch (Exception e)
				{
					postLog("Not an email address: " + sAddress, "EmailUtil", 4);
				}
			}
		}
		return alAddresses.toArray(new Address[alAddresses.size()]);
	}

	/** The bare addresses; empty for null. */
	public static List<String> EmailAddressArrayToList(Address[] addresses)
	{
		List<String> lstAddresses = new ArrayList<String>();
		if (addresses != null)
		{
			for (Address address : addresses)
			{
				lstAddresses.add(address instanceof InternetAddress ? ((InternetAddress) address).getAddress() : address.toString());
			}
		}
		return lstAddresses;
	}

	/** The bare addresses separated by commas; "" for null. */
	public static String EmailAddressArrayToString(Address[] addresses)
	{
		return String.join(",", EmailAddressArrayToList(addresses));
	}

	public static void copyFile(File fFrom, File fTo, boolean replace) throws IOException
	{
		if (replace)
		{
			Files.copy(fFrom.toPath(), fTo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		else
		{
			Files.copy(fFrom.toPath(), fTo.toPath());
		}
	}

	/** The AES key for the settings files (liveconnect.cfg: lcmail.cryptoKey). */
	public static String getKey()
	{
		return LiveConnect.propSettings == null ? null : LiveConnect.getConfigSetting("lcmail.cryptoKey");
	}

	/** The AES initialization vector for the settings files (liveconnect.cfg: lcmail.cryptoInitVector). */
	public static String getInitvector()
	{
		return LiveConnect.propSettings == null ? null : LiveConnect.getConfigSetting("lcmail.cryptoInitVector");
	}

	public static void encryptEMailPropertiesFile(Properties props, String sPath) throws IOException
	{
		PropertyFileUtil.encryptJMailPropertiesFile(props, sPath, getKey(), getInitvector());
	}

	public static void encryptAccountProperties(Properties props, String sPath, String sDomain) throws IOException
	{
		PropertyFileUtil.encryptAccountProperties(props, sPath, getKey(), getInitvector());
	}

	public static void encryptInboundProperties(Properties props, String sPath) throws IOException
	{
		PropertyFileUtil.encryptInboundProperties(props, sPath, getKey(), getInitvector());
	}

	public static void encryptSmimeProperties(Properties props, String sPath) throws IOException
	{
		PropertyFileUtil.encryptSmimeProperties(props, sPath, getKey(), getInitvector());
	}
}
