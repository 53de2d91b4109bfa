/*
 * Starts one mail-enabled server with seven inbound accounts against a local GreenMail server and
 * delivers plain, HTML, attachment, CRM and S/MIME messages. It then sends two receive requests
 * back to back and waits for the first retrieval run to finish before any test runs. The replies
 * are kept in static fields. Apart from the keep test, which asks for a second run, the tests only
 * read what that single run left in the export files, the mailboxes and the logs.
 */
package com.beltebex.liveconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltebex.liveconnect.core.Client;
import com.beltebex.liveconnect.testsupport.GreenMail;
import com.beltebex.liveconnect.testsupport.LiveConnectServer;
import com.beltebex.liveconnect.testsupport.Programs;
import com.beltebex.liveconnect.testsupport.SmimeIdentity;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.markenwerk.utils.mail.smime.SmimeUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mail port's receive command reading GreenMail mailboxes (IMAP and POP3) into export files.
 * One retrieval run covers all inbound accounts; the tests check its parts.
 */
class MailReceiveTest
{
	/**
	 * Text the mail log writes when a retrieval run ends; waitForRun counts how often it appears
	 * to know how many runs have finished.
	 */
	private static final String DONE = "Completed run with status: ";
	private static GreenMail mail;
	private static LiveConnectServer server;
	private static ServerSocket silentServer;
	/**
	 * Reply to the request that starts the shared retrieval run.
	 */
	private static JSONObject firstReceive;
	/**
	 * Reply to a second request sent while that run is still going, which a test expects to be the
	 * in-progress warning.
	 */
	private static JSONObject receiveWhileRunning;
	/**
	 * A CRM archive backdated past the days kept, which the run should delete.
	 */
	private static Path oldArchive;

	@BeforeAll
	static void start() throws Exception
	{
		// Each comma-separated entry is a login, its password and a domain; the five logins match
		// the uid and password settings of the reachable accounts below.
		mail = new GreenMail(26325, "inbox:inpw@localhost,keep:keeppw@localhost,pop:poppw@localhost,crm:crmpw@localhost,smimein:smpw@localhost");
		// Nothing ever calls accept on this socket, so the hang@localhost connection sits in the
		// backlog without a greeting and that account runs into its 5000 ms inboundTimeout instead
		// of being refused.
		silentServer = new ServerSocket(26998, 5, java.net.InetAddress.getByName("127.0.0.1"));
		// Alerts are mailed to alerts@localhost through GreenMail's SMTP port, which the
		// unreachable-accounts test reads back.
		Path dir = LiveConnectServer.prepare("mailreceive", 21131, Map.of("lcmail.enabled", "true",
				"mail.toAddress", "alerts@localhost", "mail.host", "127.0.0.1:" + mail.smtpPort));
		// The inbox file of a CRM account is archived in the DBC work folder under the same name,
		// so the work folder is the server's working folder here.
		Files.writeString(dir.resolve("DBCDX.CFG"), "dbcdx.file.vol.wrk=./\n");
		// The * entries give shared host and port values, while pop, hang and down set their own
		// inboundPort. Down has no inboundProtocol, so it runs on the default protocol, and it
		// points at port 26999 where nothing listens. Keep turns deleteMessages off, crm is a CRM
		// account keeping 5 days of archives, and only inbox has an attachmentPath.
		Files.writeString(dir.resolve("lcmail-accounts-inbound.cfg"), String.join("\n",
				"*.inboundHost=127.0.0.1", "*.inboundPort=" + mail.imapPort,
				"inbox@localhost.uid=inbox@localhost", "inbox@localhost.password=inpw", "inbox@localhost.inboundProtocol=imap",
				"inbox@localhost.inboxFile=inbox.txt", "inbox@localhost.attachmentPath=attachments",
				"keep@localhost.uid=keep@localhost", "keep@localhost.password=keeppw", "keep@localhost.inboundProtocol=imap",
				"keep@localhost.inboxFile=keep.txt", "keep@localhost.deleteMessages=false",
				"pop@localhost.uid=pop@localhost", "pop@localhost.password=poppw", "pop@localhost.inboundProtocol=pop3",
				"pop@localhost.inboundPort=" + mail.pop3Port, "pop@localhost.inboxFile=pop.txt",
				"crm@localhost.uid=crm@localhost", "crm@localhost.password=crmpw", "crm@localhost.inboundProtocol=imap",
				"crm@localhost.inboxFile=CRMINBOX.TXT", "crm@localhost.isCRM=true", "crm@localhost.CRMInboxDaysToKeep=5",
				"smimein@localhost.uid=smimein@localhost", "smimein@localhost.password=smpw", "smimein@localhost.inboundProtocol=imap",
				"smimein@localhost.inboxFile=smime.txt",
				"hang@localhost.uid=hang@localhost", "hang@localhost.password=x", "hang@localhost.inboundProtocol=imap",
				"hang@localhost.inboundPort=26998", "hang@localhost.inboundTimeout=5000", "hang@localhost.inboxFile=hang.txt",
				"down@localhost.uid=down@localhost", "down@localhost.password=x", "down@localhost.inboundPort=26999",
				"down@localhost.inboxFile=down.txt", ""));
		// smimein's key decrypts the encrypted message and smimesender signs the signed one;
		// smime.cfg names smimein's key store, alias and passphrase.
		Path smime = dir.resolve("smime");
		SmimeIdentity.make(smime, "smimein", "smimein@localhost");
		SmimeIdentity.make(smime, "smimesender", "smimesender@localhost");
		Files.writeString(smime.resolve("smime.cfg"), "smimein@localhost.key=smimein.p12\nsmimein@localhost.alias=smimein\n"
				+ "smimein@localhost.passphrase=" + SmimeIdentity.PASSPHRASE + "\n");
		oldArchive = dir.resolve("CRMINBOX.TXT.20200101");
		Files.writeString(oldArchive, "old");
		// 10 × 24 × 3600 × 1000 = 864,000,000 ms back, which is older than the 5 days set by
		// CRMInboxDaysToKeep.
		oldArchive.toFile().setLastModified(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
		// Started only after every settings file and identity is written.
		server = LiveConnectServer.start(dir);

		// All messages are in the mailboxes before the first request, so one run picks them all
		// up.
		deliverMessages(smime);
		firstReceive = receive();
		// Sent straight after the first request, while that run is still going.
		receiveWhileRunning = receive();
		// Blocks up to 60 s until the first run has finished, so every test sees its results.
		waitForRun(1);
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
		mail.close();
		silentServer.close();
	}

	/**
	 * Builds an unsent message with a fixed sender, one To address and a subject; the caller sets
	 * the body.
	 */
	private static MimeMessage message(String to, String subject) throws Exception
	{
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress("sender@localhost"));
		message.setRecipients(Message.RecipientType.TO, to);
		message.setSubject(subject);
		return message;
	}

	/**
	 * Makes a two-part multipart: a text part and an attachment part holding the content. With a
	 * null fileName the attachment has no name, which the export lists as ATTACHMENT. saveChanges
	 * updates the MIME headers before delivery.
	 */
	private static MimeMessage withAttachment(String to, String subject, String fileName, String content) throws Exception
	{
		MimeMessage message = message(to, subject);
		MimeBodyPart text = new MimeBodyPart();
		text.setText("See the attachment.");
		MimeBodyPart file = new MimeBodyPart();
		file.setText(content);
		if (fileName != null)
		{
			file.setFileName(fileName);
		}
		file.setDisposition(MimeBodyPart.ATTACHMENT);
		MimeMultipart multipart = new MimeMultipart(text, file);
		message.setContent(multipart);
		message.saveChanges();
		return message;
	}

	private static void deliverMessages(Path smime) throws Exception
	{
		// Four messages go to inbox, one each to keep, pop and crm, and two to smimein.
		MimeMessage plain = message("inbox@localhost", "Plain");
		plain.setRecipients(Message.RecipientType.CC, "other@localhost");
		plain.setText("Line one\nLine two");
		mail.deliver(plain);
		MimeMessage html = message("inbox@localhost", "Html");
		html.setContent("<html><body><p>Hello <b>HTML</b></p></body></html>", "text/html");
		mail.deliver(html);
		mail.deliver(withAttachment("inbox@localhost", "Attached", "my report.txt", "report data"));
		mail.deliver(withAttachment("inbox@localhost", "Unnamed", null, "unnamed data"));

		MimeMessage kept = message("keep@localhost", "Kept");
		kept.setText("kept text");
		mail.deliver(kept);
		mail.deliver(withAttachment("pop@localhost", "Pop", "pop file.txt", "pop data"));
		MimeMessage crm = message("crm@localhost", "Crm");
		crm.setText("crm text");
		mail.deliver(crm);

		Session session = Session.getInstance(new Properties());
		X509Certificate cert;
		try (FileInputStream in = new FileInputStream(smime.resolve("smimein.pem").toFile()))
		{
			// smimein's public certificate from its PEM file, so only the smimein.p12 key can
			// decrypt the message.
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		MimeMessage secret = message("smimein@localhost", "Encrypted");
		secret.setText("Secret text");
		secret.saveChanges();
		mail.deliver(SmimeUtil.encrypt(session, secret, cert));
		// Signed only, by another client: openssl's multipart/signed.
		Files.writeString(smime.resolve("signed.txt"), "Signed text\n");
		// openssl signs signed.txt as smimesender; -text adds a text/plain header to the content.
		// A nonzero exit fails setup, and the output signed.eml is parsed and delivered unchanged.
		assertEquals(0, Programs.run(smime, null, "openssl", "smime", "-sign", "-text", "-in", "signed.txt", "-signer", "smimesender.pem",
				"-inkey", "smimesender.key", "-from", "sender@localhost", "-to", "smimein@localhost", "-subject", "Signed",
				"-out", "signed.eml").exitCode);
		try (FileInputStream in = new FileInputStream(smime.resolve("signed.eml").toFile()))
		{
			mail.deliver(new MimeMessage(session, in));
		}
	}

	private static JSONObject receive() throws Exception
	{
		// The mail service is reached at the main port plus 1000. The reply comes back when the
		// run has started, not when it ends, which is why waitForRun exists.
		return new Client("127.0.0.1", server.port + 1000, "RECEIVE", null, 60)
				.processRequest(new JSONObject("{\"appId\":\"LCMAILSERVER\",\"command\":\"receive\"}"), false);
	}

	private static String mailLog() throws Exception
	{
		return server.log("logs/liveconnect-21131-lcmail-server.log");
	}

	/** Waits until the mail log reports the given number of completed retrieval runs. */
	private static void waitForRun(int runs) throws Exception
	{
		long giveUpAt = System.currentTimeMillis() + 60000;
		// With limit -1, split keeps trailing empty pieces, so pieces minus one equals
		// occurrences: "a DONE b DONE " gives three pieces, which means 2 runs. Pattern.quote
		// makes the text match literally.
		while (mailLog().split(Pattern.quote(DONE), -1).length - 1 < runs)
		{
			assertTrue(System.currentTimeMillis() < giveUpAt, "retrieval run " + runs + " did not complete");
			Thread.sleep(200);
		}
	}

	private static String file(String name) throws Exception
	{
		return Files.readString(server.dir.resolve(name));
	}

	@Test
	void receiveExportsEachMessageAndDeletesOrKeepsIt() throws Exception
	{
		assertEquals("PASS", firstReceive.getString("response"));
		assertEquals("Email retrieval has started.", firstReceive.getString("responseMessage"));
		String inbox = file("inbox.txt");
		// Header lines come in this order, each on its own line, with CC present because the plain
		// message had one.
		assertTrue(inbox.contains("[From] sender@localhost\n[To] inbox@localhost\n[CC] other@localhost\n[Date] "), inbox);
		// The two body lines are exported joined by a space.
		assertTrue(inbox.contains("[Subject] Plain\n[Message] Line one Line two"), inbox);
		// HTML tags are stripped down to their text.
		assertTrue(inbox.contains("[Subject] Html\n[Message] Hello HTML\n"), inbox);
		// read returns what is still on the server, so zero means the run deleted it.
		assertEquals(0, mail.read("inbox@localhost", "inpw").size(), "deleted from the server");
		assertTrue(file("pop.txt").contains("[Subject] Pop\n"));
		assertEquals(0, mail.read("pop@localhost", "poppw").size());

		// deleteMessages=false leaves the message on the server.
		assertEquals(1, mail.read("keep@localhost", "keeppw").size(), "kept on the server");
		// A second run; the first has ended, so this reply is PASS rather than the warning.
		assertEquals("PASS", receive().getString("response"));
		waitForRun(2);
		// Pieces minus one counts the exports of the kept message: still one after two runs,
		// because the message was marked seen.
		assertEquals(1, file("keep.txt").split("\\[Subject\\] Kept").length - 1, "a seen message is not read again");
	}

	@Test
	void attachmentsAreSavedAndListed() throws Exception
	{
		// The name is uppercased with its space turned into an underscore, prefixed by 17 digits
		// and an underscore, and stored under attachmentPath relative to the server folder, where
		// file() reads it.
		Matcher m = Pattern.compile("\\[Attachment Names\\] MY_REPORT.TXT\n\\[Attachment Files\\] (attachments/\\d{17}_MY_REPORT.TXT)\n").matcher(file("inbox.txt"));
		assertTrue(m.find(), file("inbox.txt"));
		assertEquals("report data", file(m.group(1)));
		Matcher unnamed = Pattern.compile("\\[Attachment Names\\] ATTACHMENT\n\\[Attachment Files\\] (attachments/\\d{17}_ATTACHMENT)\n").matcher(file("inbox.txt"));
		assertTrue(unnamed.find(), file("inbox.txt"));
		assertEquals("unnamed data", file(unnamed.group(1)));

		// pop has no attachmentPath, so the listed path is a full path ending in
		// upload/attachIn/inbound and is read through Path.of rather than file().
		Matcher pop = Pattern.compile("\\[Attachment Files\\] (\\S+/upload/attachIn/inbound/\\d{17}_POP_FILE.TXT)\n").matcher(file("pop.txt"));
		assertTrue(pop.find(), "without an attachmentPath the default folder is used: " + file("pop.txt"));
		assertEquals("pop data", Files.readString(Path.of(pop.group(1))));
	}

	@Test
	void unreachableAccountsAreReportedWhileRetrievalRuns() throws Exception
	{
		assertEquals("WARNING", receiveWhileRunning.getString("response"));
		assertEquals("Retrieval is already in progress.", receiveWhileRunning.getString("responseMessage"));
		String log = mailLog();
		// The two spaces after the colon match the log text exactly.
		assertTrue(log.contains("Could not process inbound account:  hang@localhost"), log);
		assertTrue(log.contains("Could not process inbound account:  down@localhost"), log);
		// down@localhost sets no protocol, so this message would appear if the default were taken
		// as pops.
		assertFalse(log.contains("No provider for pops"), "the default protocol is pop3s");
		assertTrue(server.activityLog().contains("** ALERT **  * Could not process inbound account:"));
		// The failure is also mailed to alerts@localhost.
		assertTrue(mail.waitForMessages("alerts@localhost", "alerts@localhost", 1).get(0).getContent().toString()
				.contains("Could not process inbound account"));
	}

	@Test
	void crmInboxIsImportedArchivedAndRolled() throws Exception
	{
		// Waits up to 10 s for the CRM import request in the transaction log.
		server.waitForLog("logs/liveconnect-transaction-21131.log", "  SALECRM  importEmailToTouchpoints  ", 10000);
		assertTrue(server.transactionLog().contains("\"filename\":\"CRMINBOX.TXT\""));
		// The archive is the inbox file name plus today's date as yyyyMMdd.
		String archive = "CRMINBOX.TXT." + new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertTrue(file(archive).contains("[Subject] Crm\n[Message] crm text"));
		Path inbox = server.dir.resolve("CRMINBOX.TXT");
		// Either outcome passes: removed, or already recreated empty by a later run.
		assertTrue(!Files.exists(inbox) || Files.size(inbox) == 0, "deleted (a later run without mail makes it anew, empty)");
		assertFalse(Files.exists(oldArchive), "archives older than CRMInboxDaysToKeep are removed");
	}

	@Test
	void smimeMessagesAreDecryptedAndVerified() throws Exception
	{
		String exported = file("smime.txt");
		assertTrue(exported.contains("[Subject] Encrypted\n[Message] Secret text"), exported);
		// The verification notice comes before the body text of the signed message.
		assertTrue(exported.contains("[Subject] Signed\n[Message] * The signature has been verified.* Signed text"), exported);
		assertEquals(0, mail.read("smimein@localhost", "smpw").size(), "the encrypted message is deleted too");
	}
}
