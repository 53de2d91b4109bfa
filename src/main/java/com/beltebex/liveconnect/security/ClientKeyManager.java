/*
 * Loads a matching pair of key specs, a client private key and a server public key, picked from an
 * ordered list of key names a server offers, and uses them to encrypt and decrypt strings.
 * Settings come either from a properties file, re-read once the cache stops returning them, or
 * from a Properties object held directly. setPreferredKeys must succeed before encrypt or decrypt
 * have keys to use; it matches the server's list against the local KEY.NAMES list and calls
 * loadKeys for each candidate. The loaded keys live in static fields, so every instance in the
 * process shares the most recently loaded pair.
 */
package com.beltebex.liveconnect.security;

import com.beltebex.liveconnect.core.AlertMailer;
import com.beltebex.liveconnect.core.ClientLogger;
import com.beltebex.liveconnect.core.Utility;
import com.swc.fpjava.al.ObjectCache;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;

public class ClientKeyManager
{
  /**
   * Seconds; the throttle for the legacy-key notice, and divided by 24 (3600 seconds) for the
   * missing-key notice.
   */
  private final static int ONE_DAY = 86400;
  /**
   * Seconds; the cache time passed for the settings, and doubled (1800) for the key name list.
   */
  private final static int FIFTEEN_MINUTES_SEC = 900;
  
  /**
   * Static, so a load in any instance replaces the key that encrypt uses in all of them; cleared
   * to null when a load throws.
   */
  public static PKCS8EncodedKeySpec clientKey;
  public static X509EncodedKeySpec serverKey;
  
  /**
   * Starts true so a first load of the preferred key sends no "now being used" notice; that forced
   * notice goes out only after a legacy or failed load set this false.
   */
  private boolean usingPreferredKey = true;
  private String sLoadedKey;
  
  private ObjectCache ocCache;
  
  private String sPropertiesFilePath;
  private Properties propKMSettings;
  private ClientLogger logger;
  private AlertMailer mailer;

  /**
   * Reads the properties from the given file.
   */
  public ClientKeyManager(String sPropertiesFilePath, ClientLogger logger) 
          throws IOException 
  {
     this (sPropertiesFilePath, logger, null);
  }
 
  /**
   * Reads the properties from the given file.
   * Allows user to specify an AlertMailer for sending alerts.
   */
  public ClientKeyManager(String sPropertiesFilePath, ClientLogger logger, AlertMailer mailer) 
          throws IOException 
  {
    Properties propSettings = new Properties();
    FileInputStream fisSettings = new FileInputStream(sPropertiesFilePath);
    // Stored before initialize runs, because initialize and getProps test this path to choose
    // between the cache and propKMSettings.
    this.sPropertiesFilePath = sPropertiesFilePath;
    propSettings.load(fisSettings);
    fisSettings.close();
    initialize(propSettings, logger, mailer);
  }

  /**
   * Uses the supplied properties directly.
   */
  public ClientKeyManager(Properties propSettings, ClientLogger logger) 
  {
    this (propSettings, logger, null);
  }
  
  /**
   * Uses the supplied properties directly.
   * Allows user to specify an AlertMailer for sending alerts
   */
  public ClientKeyManager(Properties propSettings, 
                           ClientLogger logger, 
                           AlertMailer mailer) 
  {
    initialize(propSettings, logger, mailer);
  }
  
  private void initialize(Properties propSettings, ClientLogger logger, AlertMailer mailer)
  {
    ocCache = new ObjectCache();
    // With a file path the settings go into the cache so getProps can re-read the file when the
    // cache no longer holds them; without one they sit in propKMSettings and are never reloaded.
    if (sPropertiesFilePath != null && sPropertiesFilePath.length() > 0)
      ocCache.put("propSettings", propSettings, FIFTEEN_MINUTES_SEC);
    else
      propKMSettings = propSettings;

    this.logger = logger;
    this.mailer = mailer;

    log("Key Manager initialized.");
  }
  
  /**
   * Current properties are overwritten using the property list supplied here.
   * @param propKMSettings properties
   */
  public void setProperties(Properties propKMSettings)
  {
    // Takes effect only when the manager has no file path, since getProps ignores propKMSettings
    // otherwise.
    this.propKMSettings = propKMSettings;
  }
  
  /**
   * Walks the server's names in order and stops at the first that is also in KEY.NAMES and loads;
   * index 0 counts as preferred. With KEY.NAMES "new|old" and server list ["next", "old"], "next"
   * is skipped, "old" loads at index 1, usingPreferredKey becomes false and a legacy notice is
   * sent with a ONE_DAY throttle. Returns false with no alert when no local names exist. Each
   * element must be a String or the cast throws ClassCastException.
   */
  public boolean setPreferredKeys(JSONArray jaServerKeys) 
          throws JSONException, FileNotFoundException, IOException
  {
    boolean isKeySet = false;
    ArrayList<String> alKeyNames = getKeyNameList();
    if (alKeyNames.size() > 0)
    {
      String sKeyname = null;
      int i = 0;
      while (i < jaServerKeys.length())
      {
        sKeyname = (String)jaServerKeys.get(i);
        if (alKeyNames.contains(jaServerKeys.get(i)) &&
            loadKeys(sKeyname))
        {

          if (i == 0)
          {
            if (!usingPreferredKey)
              sendAlert("* PREFERRED KEY NOTICE",
                     "The preferred key is now being used.",
                        true);

            usingPreferredKey = true;
          }
          else
          {
            usingPreferredKey = false;
            String msg = "** The preferred key is not available, so a legacy key is being used. ";
            msg += "Please deploy the new key and option settings.  This will *NOT* require a restart.";
            log(msg);
            sendAlert("* LEGACY KEY NOTICE", msg, "NonpreferredKeyAlertSent", ONE_DAY);
          }

          isKeySet = true;
          break;
        }
        else
          i++;
      }

      // When nothing loaded, the static keys may still hold a pair from an earlier successful
      // load, unless the last loadKeys call threw and cleared them.
      if (!isKeySet)
      {
        usingPreferredKey = false;
        String msg = "** Keys are defined, but could not be loaded. Please confirm that keys are deployed ";
        msg += "and that they are the active keys. Deploying keys does *NOT* require a restart.";
        log(msg);
        sendAlert("** MISSING KEY NOTICE", msg, "NoKeyAlertSent", ONE_DAY/24);
      }
    }
    else
      log("[setPreferredKeys]   No keys to load ");
      
    return isKeySet;
  }

  /**
   * Builds "clientKey.<name>.pem" and "serverKey_pub.<name>.pem"; when KEY.PATH is "resource" in
   * any case the bare names go to SecurityUtil.readKey, otherwise they are prefixed with the path
   * after Utility.fixPath. The client key's passphrase comes from property "KEY.<name>.PHRASE"
   * through Utility.decryptProperty.
   */
  private boolean loadKeys(String sKeyName)
  {
    boolean keysLoaded = false;

    try
    {
      Properties props = getProps();
      String sKeyPath = props.getProperty("KEY.PATH");
      if (sKeyPath != null)
      {
         log("Looking for keys in " + sKeyPath);
        String sClientKeyFile = "clientKey." + sKeyName + ".pem";
        String sServerKeyFile = "serverKey_pub." + sKeyName + ".pem";   


        if (!sKeyPath.equalsIgnoreCase("resource")) {
          sKeyPath = Utility.fixPath(sKeyPath);
          sClientKeyFile = sKeyPath + sClientKeyFile;
          sServerKeyFile = sKeyPath + sServerKeyFile;
        }
        
        clientKey = (PKCS8EncodedKeySpec)SecurityUtil.readKey(sClientKeyFile,
                                                              SecurityUtil.KEY_PATTERN,
                                                              Utility.decryptProperty(props,
                                                                              "KEY." + sKeyName + ".PHRASE"));
        if (sServerKeyFile != null)
           serverKey   = (X509EncodedKeySpec)SecurityUtil.readKey(sServerKeyFile,
                                                                  SecurityUtil.PUB_KEY_PATTERN,
                                                                  null);
      
        keysLoaded = true;
        sLoadedKey = sKeyName;
        log("Loaded: " + sKeyName);
      }
      else
        log("sKeyPath is NULL");

      // Even after both reads return, a null in either static key turns the result to false.
      if (serverKey == null || clientKey == null)
      {
        keysLoaded = false;
        log("LiveConnect is not configured for encrypted messages.");
      }
    }
    catch (Exception e)
    {
      keysLoaded = false;
      clientKey = null;
      serverKey = null;
      logError("FAILED to load keys: " + e.getMessage());
      reportException(e);
    }

    return keysLoaded;
  }
  
  /**
   * Splits KEY.NAMES on "|", so "new|old" gives [new, old]; a missing or empty property, or an
   * exception while reading settings, yields an empty list. The list is cached for 1800 seconds
   * and callers receive the cached list itself.
   */
  private ArrayList<String> getKeyNameList()
  {
    ArrayList<String> alKeyNames  = (ArrayList<String>)ocCache.get("alKeyNames");
    if (alKeyNames == null)
    {
      try
      {
        Properties proxyProps = getProps();
        String sKeyNames = proxyProps.getProperty("KEY.NAMES", "");
        if (sKeyNames.length() > 0)
        {
          String[] sKeyNamesArray = sKeyNames.split("\\|");
          alKeyNames = new ArrayList<String>(Arrays.asList(sKeyNamesArray));
        }
      }
      catch (Exception e)
      {
        reportException(e);
      }
      finally
      {
        if (alKeyNames == null)
        {
           log("****************Making an empty ArrayList ********************");
          alKeyNames = new ArrayList<String>();
        }
      }
      
      ocCache.put("alKeyNames", alKeyNames, FIFTEEN_MINUTES_SEC*2);
    }
    
    return alKeyNames;
  }
  
  /**
   * With a file path, returns the cached settings or reloads the file on a miss and hands the
   * fresh settings to the mailer; without a path it returns propKMSettings as last set.
   */
  private Properties getProps() throws FileNotFoundException, IOException
  {
    Properties props = null;
    if (sPropertiesFilePath != null && sPropertiesFilePath.length() > 0)
    {
      props = (Properties)ocCache.get("propSettings");
      if (props == null)
      {
        props = new Properties();
        props.load(new FileInputStream(sPropertiesFilePath));
        ocCache.put("propSettings", props, FIFTEEN_MINUTES_SEC);
        if (mailer != null)
          mailer.setProperties(props);
      }    
    }
    else
      props = propKMSettings;

    return props;
  }
  
  /**
   * Uses the static client key, so it depends on a prior successful key load in this or any other
   * instance.
   */
  public String encrypt(String sValue)
          throws IOException, GeneralSecurityException
  {
    return SecurityUtil.encrypt(sValue, clientKey);
  }
  
  /**
   * Uses the static server public key, with the same dependency on a prior load as encrypt.
   */
  public String decrypt(String sEncryptedValue)
          throws IOException, GeneralSecurityException
  {
    return SecurityUtil.decrypt(sEncryptedValue, serverKey);
  }
  
  public boolean isUsingPreferedKey()
  {
    return usingPreferredKey;
  }
  
  public String getLoadedKeyName()
  {
    return sLoadedKey;
  }
  
  /**
   * Unthrottled overload; forceSend goes to the mailer unchanged. This and the helpers below do
   * nothing when no mailer or logger was supplied.
   */
  private void sendAlert(String subject, String msg, boolean forceSend)
  {
    if (mailer != null)
      mailer.sendAlert(subject, msg, forceSend);
  }

  /**
   * Throttled overload; msgType and throttleSeconds go to the mailer, which uses them to limit
   * repeats of the same notice.
   */
  private void sendAlert(String subject, 
                         String msg, 
                         String msgType, 
                         int throttleSeconds)
  {
    if (mailer != null)
      mailer.sendAlert(subject, msg, msgType, throttleSeconds);
  }

  private void log(String msg)
  {
    if (logger != null)
      logger.log(msg);
  }
  
  private void logError(String msg)
  {
    if (logger != null)
      logger.logError(msg);
  }

  private void reportException(Throwable t)
  {
    if (logger != null)
      logger.reportException(t);
  }
  
  protected void finalize() throws Throwable
  {
    logger = null;
    mailer = null;
    propKMSettings = null;
    super.finalize();
  }

}
