/*
 * Static helpers that encrypt sensitive values of a Properties set with
 * Crypto.encryptPropertyValue under a given key and init vector, then overwrite a properties file
 * with the result and a header comment. The account, inbound and S/MIME entry points differ only
 * in their header text and all delegate to encryptPropertiesFile, which picks values by key suffix
 * and stores them through a Properties subclass whose keys() is sorted. encryptJMailPropertiesFile
 * handles the main settings on its own: the top-level password and one comma field of each
 * ImportUser entry, after which it sets EncryptPasswordProperties to false. Values are changed in
 * the caller's Properties object as well as in the file.
 */
package com.beltebex.liveconnect.core.lcmail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

public class  PropertyFileUtil {
	
	/**
	 * Private so the class is used only through its static methods.
	 */
	private PropertyFileUtil() {
		
	}
	
	/**
	 * The header text becomes the file's comment block; Properties.store prefixes each of its
	 * lines with #.
	 */
	public static void encryptAccountProperties(Properties propAccounts, String propFileName, String key, String initVector) throws IOException {
		StringBuffer sbComments = new StringBuffer();		
		sbComments.append("JMail Accounts Properties File\n");
		sbComments.append("Use 'jmail -accounts'  for a list of supported properties. The comments \n");
		sbComments.append("below include a lot of examples. \n\n");
		sbComments.append("If defined, this information is used for outbound email to authenticate\n");
		sbComments.append("into a specific email account for sending. You may also specify overrides based\n");
		sbComments.append("on the TO address (see examples). Sensitive entries encrypted by JMail.\n");
		sbComments.append("Encrypt new entries by setting EncryptPasswordProperties=true in \n");
		sbComments.append("the jmail.properties file.\n");
		sbComments.append("\n");
		sbComments.append("GLOBAL entries will be used if there are not more specific values.  \nThey should follow the pattern: \n");
		sbComments.append("\n");
		sbComments.append("*.host=<name or ip of email server> \n");
		sbComments.append("*.ssl_enable=true \n");
		sbComments.append("\n");
		sbComments.append("Domain specific entries used if there are no email address specific settings.  They \nshould follow the pattern: \n");
		sbComments.append("\n");
		sbComments.append("<domain>.uid=<user id for email account> \n");
		sbComments.append("<domain>.displayName=<The Name To Display as FROM> \n");
		sbComments.append("<domain>.password=<password for the account> \n");
		sbComments.append("<domain>.host=<name or ip of email server> \n");		
		sbComments.append("<domain>.starttls_enable=true \n");
		sbComments.append("\n");
		sbComments.append("User specific entries in this file should follow the pattern: \n");		
		sbComments.append("\n");
		sbComments.append("<email_address>.uid=<user id for email account> \n");
		sbComments.append("<email_address>.password=<password for the account> \n");
		sbComments.append("<email_address>.host=<name or ip of email server> \n");		
		sbComments.append("<email_address>.starttls_enable=true \n");
		sbComments.append("\n");
		sbComments.append("Overrides base on TO don't support the global setting (*), however you can make entries \n");
		sbComments.append("for individual recipients and recipient domains:\n");
		sbComments.append("\n");
		sbComments.append("TO.<recipient_email_address>.uid=<user id for email account from which to send> \n");
		sbComments.append("TO.<recipient_domain>.host=<name or ip of email server> \n");		
		sbComments.append("TO.<recipient_domain>.starttls_enable=true \n");
		
		encryptPropertiesFile(propAccounts, propFileName, sbComments, key, initVector);
	}
	
	/**
	 * Same flow as encryptAccountProperties, with a header listing the inbound keys, including the
	 * OAuth2 ones.
	 */
	public static void encryptInboundProperties(Properties propInboundAccounts, String propFileName, String key, String initVector) throws IOException {
		StringBuffer sbComments = new StringBuffer();
		sbComments.append("JMail Inbound Accounts Properties File\n");		
		sbComments.append("If defined, this information is used for inbound email to authenticate\n");
		sbComments.append("into a specific email account for retrieving messages. \n\n");
		sbComments.append("Encrypt new entries by setting EncryptPasswordProperties=true in \n");
		sbComments.append("the jmail.properties file.\n");
		sbComments.append("\n");
		sbComments.append("GLOBAL entries will be used if there are not more specific values.  \nThey should follow the pattern: \n");
		sbComments.append("\n");
		sbComments.append("*.inboundTimeout=5000 \n");
		sbComments.append("\n");
		sbComments.append("Domain specific entries used if there are no email address specific settings.  They \nshould follow the pattern: \n");
		sbComments.append("\n");
		sbComments.append("Use the following entries to enable OAUTH2 authentication.  Currently we only support Google: \n\n");
		sbComments.append("<domain>.auth_mechanisms=XOAUTH2 \n");
		sbComments.append("<domain>.oauthProvider=google \n");
		sbComments.append("<domain>.clientId=<OAUTH2 Client Id of third party access> \n");
		sbComments.append("<domain>.clientSecret=<OAUTH2 Client Secret of third party access> \n");
		sbComments.append("\n");
		sbComments.append("These are more general settings: \n\n");
		sbComments.append("<domain>.inboundHost=<name or ip of email server> \n");
		sbComments.append("<domain>.inboundPort=<server port for retrieving mail> \n");				
		sbComments.append("<domain>.inboundProtocol=<pop3s or imaps (the 's' indicates ssl)> \n");
		sbComments.append("<domain>.inboundTimeout=<timeout in milliseconds (60000 is the default)> \n");		
		sbComments.append("\n");
		sbComments.append("User specific entries in this file should follow the pattern: \n");		
		sbComments.append("\n");
		sbComments.append("<email_address>.uid=<user id for email account> \n");
		sbComments.append("<email_address>.password=<password for the account or OAUTH access token> \n");
		sbComments.append("\n");
		sbComments.append("<email_address>.inboxFileName=<full path to file where email is written> \n");
		sbComments.append("<email_address>.attachmentPath=<full path to directory where attachments are saved> \n");
		sbComments.append("<email_address>.deleteMessages=<true (default) or false: Delete email after downloading.> \n");
		sbComments.append("\n");
		
		
		encryptPropertiesFile(propInboundAccounts, propFileName, sbComments, key, initVector);
	}

	
	/**
	 * Same flow with a header listing the per-address certificate, alias, key and passphrase
	 * entries.
	 */
	public static void encryptSmimeProperties(Properties propSmimeIn, 
			                                  String propFileName, String key, String initVector) throws IOException {
		StringBuffer sbComments = new StringBuffer();
		sbComments.append(" S/MIME Properties File\n");
		sbComments.append("Sensitive entries encrypted by JMail.\n");
		sbComments.append("Encrypt new entries by setting EncryptPasswordProperties=true in \n");
		sbComments.append("the jmail.properties file.\n");
		sbComments.append("\n");
		sbComments.append("Entries in this file should follow the pattern: \n");
		sbComments.append("\n");
		sbComments.append("<email_address>.cert=<path to .pem> \n");
		sbComments.append("<email_address>.alias=<alias on key> \n");
		sbComments.append("<email_address>.key=<path to .p12> \n");
		sbComments.append("<email_address>.passphrase=<passphrase_for_p12_file> \n");
		sbComments.append("\n");
		
		encryptPropertiesFile(propSmimeIn, propFileName, sbComments, key, initVector);
	}

	protected static void encryptJMailPropertiesFile(Properties propIn, String propFileName, String key, String initVector) throws IOException {
		// The top-level password is encrypted on every call.
		propIn.setProperty("password", Crypto.encryptPropertyValue(propIn.getProperty("password"), key, initVector));
		
		Iterator<?> iter = propIn.keySet().iterator();
		while (iter.hasNext()) {
			String strKey = (String) iter.next();
			// ImportUser values are comma-separated; only the fourth field (index 3) is encrypted
			// and the fields are joined again, e.g. a,b,c,d becomes a,b,c followed by the
			// encrypted d.
			if (strKey.startsWith("ImportUser")) {
				String strImportUserInfo = propIn.getProperty(strKey);
				if (strImportUserInfo != null && strImportUserInfo.length() > 0) {
					String[] importUserInfoArray = strImportUserInfo.split(",");
					importUserInfoArray[3] = Crypto.encryptPropertyValue(importUserInfoArray[3], key, initVector);
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < importUserInfoArray.length; i++) {
						sb.append(importUserInfoArray[i]).append(",");
					}
					// Removes the comma appended after the last field.
					sb.setLength(sb.length()-1);
					propIn.setProperty(strKey, sb.toString());
				}
			}
		}
		
		// Stored as false so the written file no longer asks for encryption.
		propIn.setProperty("EncryptPasswordProperties", "false");
		
		File f = new File(propFileName);
		// false means the file is truncated and overwritten, not appended to.
		FileOutputStream out = new FileOutputStream(f, false);
		
		StringBuffer sbComments = new StringBuffer();		
		sbComments.append(" jmail.properties \n");
		sbComments.append(" Sensitive entries encrypted by JMail.\n");
		sbComments.append("\n");
		sbComments.append(" LogLevel settings are: severe, warning, info, all \n");
		sbComments.append("\n");
		sbComments.append(" The ~$DIR~ tag in a path property will be replaced by the environment \n");
		sbComments.append(" Variable when run. This allows JMail to work within test upgrade systems.\n");
		sbComments.append("\n");
		sbComments.append(" EncryptPasswordProperties=true will cause JMail to encrypt passwords \n");
		sbComments.append(" in this file. The is action irreversible. The properly is flipped  \n");
		sbComments.append(" back to false after encryption is complete. \n");
		sbComments.append("\n");
			
		sbComments.append(" Use the jmail.accounts_inbound.properties file to configure inbound email.");
		
		propIn.store(out, sbComments.toString());
		
		out.close();

	}
	
	/**
	 * Encrypts in place every value whose key ends with one of the sensitive suffixes, then
	 * overwrites propFileName with all properties and the given header.
	 */
	public static void encryptPropertiesFile(Properties props, String propFileName, StringBuffer sbComments, String key, String initVector) throws IOException {
		Iterator<?> iter = props.keySet().iterator();
		while (iter.hasNext()) {
			String strKey = (String) iter.next();
			// Matching by suffix covers global, domain, address and TO. entries alike, e.g.
			// TO.example.com.uid; a bare key such as password has no leading dot and is left as it
			// is.
			if (strKey.endsWith(".uid") || strKey.endsWith(".password") || strKey.endsWith(".refreshToken") || 
					strKey.endsWith(".clientId") || strKey.endsWith(".clientSecret") ||
					strKey.endsWith(".passphrase") || strKey.endsWith(".clientTenant")) {
				// Only the value of a key already present changes, so no key is added while the
				// key set is being iterated.
				props.setProperty(strKey, Crypto.encryptPropertyValue(props.getProperty(strKey), key, initVector));
			}
		}
		
		File f = new File(propFileName);
		FileOutputStream out = new FileOutputStream(f, false);
		
		// store in sorted order
		Properties sortedProps = new Properties() {
			// override the keys() method so it returns the enumeration in sorted order
			@Override
			public synchronized Enumeration<Object> keys() {
				// Copies the keys into a TreeSet, so they come back in natural String order; a key
				// that is not a String would make the TreeSet throw ClassCastException.
				return Collections.enumeration(new TreeSet<Object>(super.keySet()));
			}
		};	
		// Copies every entry, already encrypted above, into the subclass before it is stored.
		sortedProps.putAll(props);
		
		sortedProps.store(out, sbComments.toString());
		out.close();
	}

}
