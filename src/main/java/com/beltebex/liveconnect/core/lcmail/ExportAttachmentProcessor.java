/*
 * Saves the file attachments of incoming messages to a download directory and, when an export
 * writer is set, records them as two lines in that export. messageReceived checks that the message
 * is multipart and addressed to the configured user, then saves each attachment part under a
 * time-stamped, upper-cased name built by formatFileName and getPrefix and written by saveFile.
 * Its return value tells the caller whether the message may be deleted: false once any read or
 * write fails. ExportMessageProcessor sets the writer with setExportWriter before passing each
 * message here.
 */
package com.beltebex.liveconnect.core.lcmail;

import com.beltebex.liveconnect.core.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;

public class ExportAttachmentProcessor extends BaseMailClass implements
    MessageProcessor {

  private String sUserName;
  private String sDownloadPath;
  private String sFileSep =  System.getProperty("file.separator");
  private static String DEFAULT_DOWNLOAD_PATH = Utility.apply$DIR("~$DIR~/upload/attachIn/inbound");
  private PrintWriter pwMessageExport;
  private DateFormat dfFilePrefix;

  /**
   * Constructor.
   * 
   * @param   sUName      username the emailthread is processing emails for.
   * @param   sDPath      path where emails from the above username
   *                      are/should be stored.
   * 
   */
  public ExportAttachmentProcessor(String sUName, String sDPath) {
    // The pattern gives year, month, day, hour on the 12-hour clock, minutes, seconds and
    // milliseconds, so every saved name starts with a 17-digit stamp and an underscore.
    dfFilePrefix = new SimpleDateFormat("yyyyMMddhhmmssSSS");
    File fDefaultDonwloadPath = new File(DEFAULT_DOWNLOAD_PATH);
    
    // Make sure the default path exists.
    fDefaultDonwloadPath.mkdirs();

    this.sUserName = sUName;
    // A missing directory is created. A path that is still not a directory afterwards, such as an
    // existing plain file, falls back to DEFAULT_DOWNLOAD_PATH, and so does a null or empty path.
    if (Utility.notNullOrEmpty(sDPath)) {
    	File filDownloadLocation = new File(sDPath);
    	if (!filDownloadLocation.exists()) {
    	  // Create the whole directory path if it is missing.
    	  filDownloadLocation.mkdirs();
    	}
    	
    	if (filDownloadLocation.isDirectory()) {
    		this.sDownloadPath = sDPath;
    	} else {
    		postLog(String.format("Download location %1$s for user %2$s is invalid. Using the default of %3$s"
    				,sDPath
    				,this.sUserName
    				,DEFAULT_DOWNLOAD_PATH), 1);
    		this.sDownloadPath = DEFAULT_DOWNLOAD_PATH;
    	}
    } else {
    	this.sDownloadPath = DEFAULT_DOWNLOAD_PATH;
    }
  }

  public void setExportWriter(PrintWriter pwExportWriter) {
    this.pwMessageExport = pwExportWriter;
  }

  public boolean messageReceived(Message mEmail) {
    // Stays true unless reading the message or writing a file throws.
    boolean isOKToDelete = true;
    postLog("Processing Attachments for message: " + mEmail.getMessageNumber(),
        7);

    ArrayList<String> alAttachmentNames = new ArrayList<String>();
    ArrayList<String> alAttachmentFiles = new ArrayList<String>();
    String sFileName = null;
    String sFullPath = null;

    Part part = null;
    int j = 0;
    boolean gotOne = false;
    
    try {
      postLog("Content Type:" + mEmail.getContentType(), 7);
      if (mEmail.getContentType().toLowerCase().contains("multipart")) {
        // Goes on only when some recipient address starts with the user name; any other message
        // returns true with nothing saved.
        if (hasAddress(this.sUserName, mEmail.getAllRecipients())) {
          Multipart mp = (Multipart) mEmail.getContent();

          postLog("Miltipart Count = " + mp.getCount(), 7);

          for (j = 0; j < mp.getCount(); j++) {
            part = mp.getBodyPart(j);
            String sDisposition = part.getDisposition();
            String sContentType = part.getContentType();

            postLog("Part" + j + " - Disposition: " + sDisposition
                + " Content-Type: " + sContentType, 7);

            // Only parts marked as attachments count, so inline parts and S/MIME pkcs7-signature
            // parts are skipped.
            if ((sDisposition != null)
                && sDisposition.equalsIgnoreCase(Part.ATTACHMENT)
                && !sContentType.toLowerCase().contains("pkcs7-signature")) {
              // This is set before the file is saved, so if saveFile throws, the lists still name
              // that file and the export lines are still written after the catch.
              gotOne = true;
              StringBuffer sbCompletePath = new StringBuffer();
              sbCompletePath.append(this.sDownloadPath);
              sbCompletePath.append(this.sFileSep);

              // The names list keeps the formatted name without the stamp; the files list keeps
              // the full stamped path.
              // An attachment without a file name is saved as "ATTACHMENT".
              sFileName = formatFileName(part.getFileName() == null ? "attachment" : part.getFileName());
              alAttachmentNames.add(sFileName);

              sFileName = getPrefix() + sFileName;

              sbCompletePath.append(sFileName);

              sFullPath = sbCompletePath.toString();

              alAttachmentFiles.add(sFullPath);
              postLog("Saving File " + sFullPath, 7);

              // An exception here ends the loop, so the remaining parts of this message are not
              // saved.
              saveFile(sFullPath, part.getInputStream());
            }
          }
        }
      }
    } catch (IOException e) {
      isOKToDelete = false;
      EmailUtil.logException("Cannot save attachemnt: " + e.getMessage(), this.sLogPrefix,
          e);
    } catch (MessagingException e) {
      isOKToDelete = false;
      EmailUtil.logException("Cannot save attachemnt: " + e.getMessage(), this.sLogPrefix,
          e);
    }

    if (gotOne) {
      // gotOne guarantees that both lists are non-empty, which ArrayListToCSV needs when it cuts
      // its trailing comma.
      String sNamesEntry = "[Attachment Names] " + ArrayListToCSV(alAttachmentNames);
      String sFilesEntry = "[Attachment Files] " + ArrayListToCSV(alAttachmentFiles);
      printline(sNamesEntry);
      printline(sFilesEntry);
    }
    
    return isOKToDelete;
  }

  private String ArrayListToCSV(ArrayList<String> alItems) {
    StringBuffer sbRetval = new StringBuffer();
    
    // For example, A.PDF and B.TXT give A.PDF,B.TXT.
    for(Iterator<String> iterItems = alItems.iterator(); iterItems.hasNext(); ) {
      sbRetval.append(iterItems.next());
      sbRetval.append(",");
    }
    
    // Get rid of the last comma.
    sbRetval.setLength(sbRetval.length() - 1);

    return sbRetval.toString();
  }

  private void printline(String sOutput) {
    // When no writer has been set, the lines are dropped without any log.
    if ( (pwMessageExport != null) && (sOutput != null)) {
      pwMessageExport.println(EmailUtil.makeDBCSafe(sOutput));
    }
  }

  private String formatFileName(String sFName) {
    // Keep only the last path segment of the name given in the message.
    String sBaseName = sFName.substring(
        Math.max(sFName.lastIndexOf('/'), sFName.lastIndexOf('\\')) + 1);
    // For example, C:\docs\my report.pdf becomes MY_REPORT.PDF.
    return sBaseName.toUpperCase().replaceAll(" ", "_");
  }

  private String getPrefix() {
    return dfFilePrefix.format(new Date()) + "_";
  }

  private boolean hasAddress(String strRecipient, Address[] addresses) {
    boolean bFound = false;
    InternetAddress ia = null;

    if (addresses != null) {
      for (int i = 0; i < addresses.length; i++) {
        if (addresses[i] != null) {
          ia = (InternetAddress) addresses[i];

          postLog("Evaluating: " + ia.getAddress().toLowerCase(), 7);

          // This is a lower-case prefix match, so a user name of sales also matches an address
          // beginning salesteam.
          if ( (ia.getAddress().toLowerCase()).startsWith(
              strRecipient.toLowerCase())) {
            bFound = true;
            break;
          }
        }
      }
    }

    return bFound;
  }

  /**
   * Copies one byte at a time until end of stream; errors are logged and passed on.
   */
  private void saveFile(String fileName, InputStream inputStream) throws IOException {
    File file = new File(fileName);
    BufferedInputStream bis = new BufferedInputStream(inputStream);

    try {
      BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(
          file));

      int buff = 0;
      // Reads and writes one byte per call; the buffered streams keep each byte from going
      // straight to the file.
      while ( (buff = bis.read()) != -1) {
        bos.write(buff);
      }

      bis.close();
      bos.close();
    } catch (FileNotFoundException e) {
      EmailUtil.logException("Cannot save attachment: " + e.getMessage(), this.sLogPrefix,
          e);
      // Rethrown so that messageReceived marks the message as not deletable.
      throw e;
    } catch (IOException e) {
      EmailUtil.logException("Cannot save attachment: " + e.getMessage(), this.sLogPrefix,
          e);
      throw e;
    }
  }

  /**
   * No op: nothing needs to be finished after everything is processed.
   * 
   */
  public void finishProcessing() {
  }

}
