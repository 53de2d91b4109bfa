/*
 * Appends a plain-text record of each message to an export file: sender, To, CC and BCC addresses,
 * date, subject and a [Message] line with the body text. For S/MIME signed messages the signature
 * is checked with SmimeUtil, and a verified or warning note goes before the text of the signed
 * content. After writing its own lines it hands its writer to each subordinate processor and
 * passes on the same message, so their lines land in the same export. messageReceived returns
 * false when a step or a subordinate fails. finishProcessing clears the subordinates and closes
 * the writer.
 */
package com.beltebex.liveconnect.core.lcmail;

import com.beltebex.liveconnect.core.Utility;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.markenwerk.utils.mail.smime.SmimeState;
import net.markenwerk.utils.mail.smime.SmimeUtil;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ExportMessageProcessor extends BaseMailClass implements
		MessageProcessor {

	private String sFileName;
	private PrintWriter pwMessageExport;
	private ArrayList<MessageProcessor> alSubordinateProcessors;

	// Notes put in front of the content of signed messages.
	private static final String MSG_SIGNATURE_VERIFIED = "* The signature has been verified.*\n";
	private static final String MSG_SIGNATURE_NOT_VERIFIED = "** WARNING: Could not verify the message signature. **\n";

	/**
	 * Opened in append mode, so records already in the file are kept. If opening fails the error
	 * is only logged, and the writer stays null until setExportWriter supplies one.
	 */
	public ExportMessageProcessor(String sTargetFile) {
		this.sFileName = sTargetFile;

		try {
			this.pwMessageExport = new PrintWriter(new BufferedWriter(
					new FileWriter(this.sFileName, true)));
		} catch (IOException e) {
			EmailUtil.logException(
					"Cannot create target file: " + sTargetFile + ": "
							+ e.getMessage(), this.sLogPrefix, e);
		}

	}

	public void setExportWriter(PrintWriter pwExportWriter) {
		this.pwMessageExport = pwExportWriter;
	}

	public boolean messageReceived(Message mEmail) {
		boolean isOKToDelete = true;

		try {
			// Only the first From address is written.
			this.printline(EmailUtil.makeDBCSafe("[From] " + mEmail.getFrom()[0]));

			String sToBlock = buildAddressBlock("To", 
					mEmail.getRecipients(Message.RecipientType.TO));
			// A null block means the header had no recipients of that type, so no line is written.
			if (sToBlock != null) {
				this.printline(sToBlock);
			}

			String sCCBlock = buildAddressBlock("CC", 
					mEmail.getRecipients(Message.RecipientType.CC));
			if (sCCBlock != null) {
				this.printline(sCCBlock);
			}
			
			String sBCCBlock = buildAddressBlock("BCC", 
					mEmail.getRecipients(Message.RecipientType.BCC));
			if (sBCCBlock != null) {
				this.printline(sBCCBlock);
			}
			
			this.printline("[Date] " + mEmail.getSentDate());
			this.printline("[Subject] " +  EmailUtil.makeDBCSafe(mEmail.getSubject()));

			MimeMessage msg = (MimeMessage) mEmail;
			String sContent = "";

			postLog(
					"ExportMessage:SUBJECT: "
							+  EmailUtil.makeDBCSafe(mEmail.getSubject()), 7);
			postLog("ExportMessage: S/MIME Message is MimeType application/pkcs7-mime: "
					+ msg.isMimeType("application/pkcs7-mime"), 7);
			postLog("ExportMessage: S/MIME Message status is: "
					+ SmimeUtil.getStatus(msg), 7);

			if (SmimeUtil.getStatus(msg) == SmimeState.SIGNED) {
				postLog(
						"S/MIME Processing a signed message: "
								+ msg.getContentType(), 7);
				// The result only picks the note: an unverified message still has its content
				// exported.
				if (SmimeUtil.checkSignature(msg) == true) {
					sContent += MSG_SIGNATURE_VERIFIED;
				} else {
					sContent += MSG_SIGNATURE_NOT_VERIFIED;
				}

				postLog(sContent, 7);
				try {
					MimeBodyPart signedContent = SmimeUtil
							.getSignedContent(msg);
					this.printline("[Message] " + sContent +
					 EmailUtil.makeDBCSafe(this.getTextContent(signedContent)));
				} catch (Exception e) {
					// On this path no [Message] line is written and an alert is sent; processing
					// still goes on to the subordinates, but the message is kept.
					isOKToDelete = false;
					StringBuffer sbErrorMsg = new StringBuffer();
					sbErrorMsg.append(
							"Exception occurred while getting signed content for message FROM: " );
					sbErrorMsg.append(msg.getFrom()[0]);
					sbErrorMsg.append(" SUBJECT: ");
					sbErrorMsg.append(msg.getSubject());
					sbErrorMsg.append(" TO: ");
					sbErrorMsg.append(msg.getRecipients(Message.RecipientType.TO));

					EmailUtil.logException(sbErrorMsg.toString(),
							null, e);
					
					// Let the person know about the problem.
					Utility.sendAlert(sbErrorMsg.toString(), e, null,
							EmailServer.MAIL_SERVER_APP_ID);
				}
			} else {
				this.printline("[Message] " + 
						EmailUtil.makeDBCSafe(this.getTextContent(mEmail)));
			}

			// Pass the message on to the subordinate processors.
			if (this.alSubordinateProcessors != null && !this.alSubordinateProcessors.isEmpty()) {
				Iterator<MessageProcessor> iterMsgProcessor = this.alSubordinateProcessors
						.iterator();
				MessageProcessor mp = null;

				while (iterMsgProcessor.hasNext()) {
					mp = iterMsgProcessor.next();		
					// Each subordinate writes into this processor's export, so its lines follow
					// this message's lines.
					mp.setExportWriter(pwMessageExport);				
					// A false from any one subordinate keeps the message, yet the remaining
					// subordinates still run.
					if (!mp.messageReceived(mEmail)) {
						isOKToDelete = false;
					}
				}
			}
		} catch (MessagingException e) {
			isOKToDelete = false;
			EmailUtil.logException("Error Processing Message.", this.sLogPrefix, e);
		}

		return isOKToDelete;
	}


	private void printline(String sOutput) {
		this.pwMessageExport.println( 
				 EmailUtil.makeDBCSafe(sOutput));
	}


	/**
	 * Prefers plain text and falls back to the text of the HTML body. An error is logged and
	 * passed on, so the message is kept.
	 */
	private String getTextContent(Part mEmail) throws MessagingException {
		StringBuffer sbContent = new StringBuffer();
		String sMessageText = null;
		String sMessageTextFromHTML = null;
		
		MimeBodyPart part = null;
		int j = 0;

		try {
			postLog("[getTextContent] The message part content type is: "
					+ mEmail.getContentType(), 7);

			if (mEmail.getContentType().toLowerCase().startsWith("multipart")) {
				postLog("Got a multipart message.", 10);

				sMessageText = "";
				sMessageTextFromHTML = "";

				// A signed multipart is read through its signed content.
				String sSignedNote = "";

				MimeMultipart mp = (MimeMultipart) mEmail.getContent();
				
				// Parts are scanned in order. A later text/plain part or nested multipart
				// overwrites an earlier result, and parts with any disposition are ignored.
				for (j = 0; j < mp.getCount(); j++) {
					postLog(
							"[getTextContent] Checking for signature.  Status is: "
									+ SmimeUtil.getStatus(mp), 10);
					sSignedNote = "";
					// When the multipart itself is signed, every pass reads the same signed
					// content instead of part j, and the note comes from the last pass.
					if (SmimeUtil.getStatus(mp) == SmimeState.SIGNED) {
						postLog(
								"[getTextContent] Message Export: S/MIME Processing a signed content.",
								7);
						if (SmimeUtil.checkSignature(mp)) {
							sSignedNote = MSG_SIGNATURE_VERIFIED;
						} else {
							sSignedNote = MSG_SIGNATURE_NOT_VERIFIED;
						}
						postLog(
								"[getTextContent] Getting signed content: ", 7);
						part = SmimeUtil.getSignedContent(mp);
					} else {
						part = (MimeBodyPart) mp.getBodyPart(j);
					}
					
					String disposition = part.getDisposition();
					postLog(
							"Part " + j + " disposition: " + disposition
									+ " ContentType: " + part.getContentType(),
							7);

					if (disposition == null) {
						// Check if plain
						if (part.isMimeType("text/plain")) {
							postLog("Processing text/plain...", 7);
							sMessageText = (String) part.getContent();
						} else if (part.isMimeType("text/html")) {
							postLog("Processing text/html...", 7);

							String sContent = part.getContent().toString();
							Document htmlDoc = Jsoup.parse(sContent);

							sMessageTextFromHTML = htmlDoc.body().text();
						} else if (part.getContentType().toLowerCase()
								.startsWith("multipart")) {
							// The recursive result, which includes any signature note from the
							// nested part, counts as plain text.
							sMessageText = getTextContent(part);
						}

					}
				}

				postLog("Text Message: " + sMessageText, 7);
				postLog("HTML Message: " + sMessageTextFromHTML, 7);

				sbContent.append(sSignedNote);

				// Plain text wins over text taken from HTML.
				if (sMessageText.length() > 0) {
					sbContent.append(sMessageText);
				} else {
					sbContent.append(sMessageTextFromHTML);
				}
			} else if (mEmail.getContentType().toLowerCase()
					.startsWith("text/plain")) {
				sbContent.append((String) mEmail.getContent());
			} else if (mEmail.getContentType().toLowerCase()
					.startsWith("text/html")) {
				Document htmlDoc = Jsoup.parse((String) mEmail.getContent());

				sbContent.append(htmlDoc.body().text());
			}
		} catch (IOException e) {
			EmailUtil.logException("Error Processing Content: " + e.getMessage(),
					this.sLogPrefix, e);
			// Wrapping the IOException means callers only have to handle MessagingException.
			throw new MessagingException(e.getMessage(), e);
		} catch (MessagingException e) {
			EmailUtil.logException("Error Processing Content: " + e.getMessage(),
					this.sLogPrefix, e);
			throw e;
		}

		postLog("Message: " + sbContent.toString(), 7);
		return sbContent.toString();
	}

	/**
	 * For example, two To addresses a and b give "[To] a[To] b" on one line with no separator. An
	 * empty array gives an empty string, which still prints an empty line, while a null array
	 * returns null.
	 */
	private String buildAddressBlock(String type, Address[] addresses) {
		StringBuffer sbAddresses = new StringBuffer();

		if (addresses != null) {
			for (int i1 = 0; i1 < addresses.length; i1++) {
				if (addresses[i1] != null) {
					sbAddresses
					.append("[")
					.append(type)
					.append("] ")
					.append(((InternetAddress) addresses[i1])
							.getAddress());
				}
			}
		} else {
			sbAddresses = null;
		}

		return (sbAddresses == null) ? null : sbAddresses.toString();

	}

	/**
	 * Cleanup after the export of all messages is finished.
	 */
	public void finishProcessing() {
		if (this.alSubordinateProcessors != null) {
			this.alSubordinateProcessors.clear();
		}

		// This also closes the writer shared with the subordinates; clearing the list does not
		// call their finishProcessing.
		this.pwMessageExport.close();
	}

	public void addSubordinateProcessor(MessageProcessor mp) {
		if (this.alSubordinateProcessors == null) {
			this.alSubordinateProcessors = new ArrayList<MessageProcessor>();
		}

		this.alSubordinateProcessors.add(mp);
	}

}
