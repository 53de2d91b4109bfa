/*
 * Runs one mail-enabled server with the service manager on and sends requests to its mail port at
 * the main port plus 1000. Account settings route each send to GreenMail or to an unreachable
 * host, chosen by the sender's or the recipient's domain. Successful sends are checked by reading
 * the delivered messages from GreenMail. Failures are found by polling the main transaction log
 * for the status update the mail service posts per messageid. The last test starts its own server
 * after queuing a request in Redis with the service's own classes.
 */
package com.beltebex.liveconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltebex.liveconnect.core.Client;
import com.beltebex.liveconnect.core.Request;
import com.beltebex.liveconnect.core.lcmail.EmailRequest;
import com.beltebex.liveconnect.core.lcmail.SerializedStorage;
import com.beltebex.liveconnect.testsupport.GreenMail;
import com.beltebex.liveconnect.testsupport.LiveConnectServer;
import com.beltebex.liveconnect.testsupport.Programs;
import com.beltebex.liveconnect.testsupport.SmimeIdentity;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/** Sending mail through the mail port into GreenMail, status updates, the Redis queue, encrypted settings and S/MIME. */
class MailSendTest
{
	/**
	 * Redis hash that holds pending requests, keyed by request id.
	 */
	private static final String QUEUE = "ppro-lc:mail:queue";
	private static GreenMail mail;
	private static LiveConnectServer server;

	@BeforeAll
	static void start() throws Exception
	{
		// Cleared before the server starts, so requests left from earlier runs are not recovered
		// and sent during these tests.
		try (Jedis jedis = new Jedis("127.0.0.1", 6379))
		{
			jedis.del(QUEUE);
		}
		// The one login, sender with password pw1 at corp.example, which the corp.example account
		// setting uses.
		mail = new GreenMail(26025, "sender:pw1@corp.example");
		// Sets the mail server log to level 11, the level at which the password-not-logged check
		// runs.
		Path dir = LiveConnectServer.prepare("mailsend", 21111, Map.of("lcmail.enabled", "true", "serviceManager.enabled", "true", "logLevel.lcmail-server", "11"));
		writeAccounts(dir);
		// Asks the service to encrypt password settings; the encryption test expects the flag
		// written back as false.
		Files.writeString(dir.resolve("lcmail-override.cfg"), "EncryptPasswordProperties=true\n");
		SmimeIdentity.make(dir.resolve("smime"), "smimesender", "smimesender@localhost");
		SmimeIdentity.make(dir.resolve("smime"), "smimercpt", "smimercpt@localhost");
		// The sender gets a key store and passphrase for signing, the recipient only a certificate
		// for encryption.
		Files.writeString(dir.resolve("smime/smime.cfg"), "smimesender@localhost.key=smimesender.p12\nsmimesender@localhost.alias=smimesender\n"
				+ "smimesender@localhost.passphrase=" + SmimeIdentity.PASSPHRASE + "\nsmimercpt@localhost.cert=smimercpt.pem\n");
		server = LiveConnectServer.start(dir);
	}

	static void writeAccounts(Path dir) throws Exception
	{
		Files.writeString(dir.resolve("lcmail-accounts.cfg"), String.join("\n",
				"*.host=127.0.0.1", "*.port=26025",
				"corp.example.uid=sender@corp.example", "corp.example.password=pw1",
				"wrongpw.example.uid=other@corp.example", "wrongpw.example.password=nope",
				"tls.example.host=127.0.0.4", "tls.example.port=", "tls.example.starttls_enable=true",
				"TO.blackhole.example.host=127.0.0.5", ""));
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
		mail.close();
	}

	private static JSONObject sendMail(String json) throws Exception
	{
		// Each call opens a new client connection to the mail port and returns its JSON reply.
		return new Client("127.0.0.1", server.port + 1000, "MAILTEST", null, 60).processRequest(new JSONObject(json), false);
	}

	private static void assertSubmitted(JSONObject reply)
	{
		// The whole reply is printed when the response is not PASS.
		assertEquals("PASS", reply.getString("response"), reply.toString());
		assertEquals("Your email was successfully submitted.", reply.getString("responseMessage"));
	}

	/** The requests of the main port's transaction log whose JSON carries the message id. */
	private static List<JSONObject> updates(String messageId) throws Exception
	{
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (String record : server.transactionLog().split("={80}"))
		{
			String[] lines = record.trim().split("\n");
			if (lines.length > 1 && lines[1].contains("\"messageId\":\"" + messageId + "\""))
			{
				found.add(new JSONObject(lines[1]));
			}
		}
		return found;
	}

	/**
	 * Polls every 200 ms for up to 30 s and returns the first update with the wanted status. If
	 * none comes, it throws, listing every update seen for that id.
	 */
	private static JSONObject waitForUpdate(String messageId, String status) throws Exception
	{
		long giveUpAt = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < giveUpAt)
		{
			for (JSONObject update : updates(messageId))
			{
				if (update.getString("status").equals(status))
				{
					return update;
				}
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no " + status + " update for " + messageId + ": " + updates(messageId));
	}

	/**
	 * Flattens a message for comparison. Each multipart child is appended as its optional [file
	 * name], its own flattened text and a "|", and a leaf becomes its base content type, a colon
	 * and its content. For example, a text "Hello" plus an attachment named Named.txt gives
	 * "text/plain:Hello|[Named.txt]text/plain:attached text|".
	 */
	private static String text(Part part) throws Exception
	{
		if (part.isMimeType("multipart/*"))
		{
			StringBuilder sb = new StringBuilder();
			MimeMultipart multipart = (MimeMultipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++)
			{
				Part child = multipart.getBodyPart(i);
				sb.append(child.getFileName() == null ? "" : "[" + child.getFileName() + "]").append(text(child)).append("|");
			}
			return sb.toString();
		}
		Object content = part.getContent();
		// Parameters after ";" are dropped, so "TEXT/PLAIN; charset=us-ascii" becomes
		// "text/plain".
		return part.getContentType().toLowerCase().replaceAll(";.*", "") + ":"
				+ (content instanceof java.io.InputStream ? new String(((java.io.InputStream) content).readAllBytes()) : content);
	}

	@Test
	void pingAnswers() throws Exception
	{
		// Compared as maps, so key order in the reply does not matter.
		assertEquals(new JSONObject("{\"response\":\"PASS\",\"responseFor\":\"ping\",\"responseData\":{},\"responseMessage\":\"LCMail Ping\"}").toMap(),
				sendMail("{\"appId\":\"LCMAILSERVER\",\"command\":\"ping\"}").toMap());
	}

	@Test
	void sendDeliversToEveryRecipientWithSubjectBodyAndAttachments() throws Exception
	{
		// att_name gives the mail name of the attachment a.txt.
		Path attachment = server.dir.resolve("work/a.txt");
		Files.writeString(attachment, "attached text");
		assertSubmitted(sendMail("{\"appId\":\"LCMAILSERVER\",\"command\":\"send\",\"from\":\"me@localhost\",\"to\":[\"to1@localhost\",\"to2@localhost\"],"
				+ "\"cc\":[\"cc1@localhost\"],\"bcc\":[\"bcc1@localhost\"],\"subject\":\"Order 7\",\"message\":\"Hello\","
				+ "\"attach\":[\"" + attachment + "\"],\"att_name\":[\"Named.txt\"]}"));
		// Each To, Cc and Bcc recipient gets a copy with the same headers, and no copy carries a
		// Bcc header.
		for (String rcpt : new String[] { "to1@localhost", "to2@localhost", "cc1@localhost", "bcc1@localhost" })
		{
			MimeMessage message = mail.waitForMessages(rcpt, rcpt, 1).get(0);
			assertEquals("Order 7", message.getSubject());
			assertEquals("to1@localhost, to2@localhost", message.getHeader("To", ", "));
			assertEquals("cc1@localhost", message.getHeader("Cc", ", "));
			assertNull(message.getHeader("Bcc"));
			assertEquals("text/plain:Hello|[Named.txt]text/plain:attached text|", text(message));
		}

		// With b64subject the subject is sent Base64-encoded and must arrive decoded; html makes
		// the body text/html.
		String subject = Base64.getEncoder().encodeToString("Greetings".getBytes());
		assertSubmitted(sendMail("{\"appId\":\"LCMAILSERVER\",\"command\":\"send\",\"from\":\"me@localhost\",\"to\":[\"html@localhost\"],"
				+ "\"subject\":\"" + subject + "\",\"b64subject\":\"true\",\"html\":true,\"message\":\"<p>Hi</p>\"}"));
		MimeMessage html = mail.waitForMessages("html@localhost", "html@localhost", 1).get(0);
		assertEquals("Greetings", html.getSubject());
		assertEquals("text/html:<p>Hi</p>|", text(html));
	}

	@Test
	void fileOptionsGiveBodyRecipientsAndAttachments() throws Exception
	{
		Path work = server.dir.resolve("work");
		// The body file is written in ISO-8859-1 and arrives ending in CRLF.
		Files.write(work.resolve("body.txt"), "Body from a file".getBytes(StandardCharsets.ISO_8859_1));
		// The recipients file takes TYPE.address= lines, the to, cc and bcc lists take address=
		// lines, and alist takes path=name lines.
		Files.writeString(work.resolve("recipients.txt"), "TO.file1@localhost=\nCC.file2@localhost=\n");
		Files.writeString(work.resolve("tolist.txt"), "file3@localhost=\n");
		Files.writeString(work.resolve("cclist.txt"), "file4@localhost=\n");
		Files.writeString(work.resolve("bcclist.txt"), "file5@localhost=\n");
		Files.writeString(work.resolve("report.dat"), "report");
		Files.writeString(work.resolve("alist.txt"), work.resolve("report.dat") + "=Report.txt\n");
		assertSubmitted(sendMail(new JSONObject().put("appId", "LCMAILSERVER").put("command", "send").put("from", "me@localhost")
				.put("subject", "Files").put("file", work.resolve("body.txt").toString())
				.put("recipients", work.resolve("recipients.txt").toString()).put("tolist", work.resolve("tolist.txt").toString())
				.put("cclist", work.resolve("cclist.txt").toString()).put("bcclist", work.resolve("bcclist.txt").toString())
				.put("alist", work.resolve("alist.txt").toString()).toString()));
		for (int i = 1; i <= 5; i++)
		{
			MimeMessage message = mail.waitForMessages("file" + i + "@localhost", "file" + i + "@localhost", 1).get(0);
			// report.dat is attached as Report.txt with type application/octet-stream.
			assertEquals("text/plain:Body from a file\r\n|[Report.txt]application/octet-stream:report|", text(message));
		}
		MimeMessage message = mail.read("file1@localhost", "file1@localhost").get(0);
		// To merges the recipients file's TO entry with tolist and Cc merges CC with cclist, while
		// file5 from bcclist shows in neither.
		assertEquals("file1@localhost, file3@localhost", message.getHeader("To", ", "));
		assertEquals("file2@localhost, file4@localhost", message.getHeader("Cc", ", "));
	}

	@Test
	void accountSettingsChooseTheServerAndTheLogin() throws Exception
	{
		// The corp.example sender domain selects the login account, and the message must still
		// arrive.
		assertSubmitted(sendMail("{\"appId\":\"LCMAILSERVER\",\"command\":\"send\",\"from\":\"boss@corp.example\",\"to\":[\"login@localhost\"],\"subject\":\"Login\",\"message\":\"x\"}"));
		assertEquals("Login", mail.waitForMessages("login@localhost", "login@localhost", 1).get(0).getSubject());
		assertFalse(server.log("logs/liveconnect-21111-lcmail-server.log").contains("pw1"), "the password is not logged");

		// The reply is not checked because the failure is reported later as an update; 535 is the
		// SMTP authentication failure code.
		sendMail("{\"appId\":\"LCMAILSERVER\",\"command\":\"send\",\"from\":\"boss@wrongpw.example\",\"to\":[\"x@localhost\"],\"message\":\"x\",\"messageid\":\"WRONGPW\"}");
		assertTrue(waitForUpdate("WRONGPW", "FAILED").getString("details").contains("535"));

		sendMail("{\"appId\":\"LCMAILSERVER\",\"command\":\"send\",\"from\":\"me@tls.example\",\"to\":[\"x@localhost\"],\"message\":\"x\",\"messageid\":\"STARTTLS\"}");
		// The empty port with STARTTLS ends up as port 587 on 127.0.0.4.
		assertTrue(waitForUpdate("STARTTLS", "FAILED").getString("details").contains("127.0.0.4, 587"));

		sendMail("{\"appId\":\"LCMAILSERVER\",\"command\":\"send\",\"from\":\"me@localhost\",\"to\":[\"x@blackhole.example\"],\"message\":\"x\",\"messageid\":\"TOHOST\"}");
		assertTrue(waitForUpdate("TOHOST", "FAILED").getString("details").contains("127.0.0.5, 26025"));
	}

	@Test
	void refusals() throws Exception
	{
		JSONObject noFrom = sendMail("{\"appId\":\"LCMAILSERVER\",\"command\":\"send\",\"to\":[\"x@localhost\"],\"message\":\"x\"}");
		assertEquals("FAIL", noFrom.getString("response"));
		assertTrue(noFrom.getString("responseMessage").endsWith("Missing a 'from' address."));

		JSONObject noFile = sendMail("{\"appId\":\"LCMAILSERVER\",\"command\":\"send\",\"from\":\"me@localhost\",\"to\":[\"x@localhost\"],\"file\":\"/no/such.txt\"}");
		assertTrue(noFile.getString("responseMessage").endsWith("Error: Cannot find file '/no/such.txt'"));

		// An ip in lcRequestMetadata that is not local gets the request refused.
		JSONObject remote = sendMail("{\"appId\":\"LCMAILSERVER\",\"command\":\"send\",\"from\":\"me@localhost\",\"to\":[\"x@localhost\"],\"lcRequestMetadata\":{\"ip\":\"10.1.1.1\"}}");
		assertTrue(remote.getString("responseMessage").endsWith("This service is not authorized for your client."));
	}

	@Test
	void outcomesAreReportedToTheCoreSystem() throws Exception
	{
		// lc_options come back unchanged in the update; the asserted command keeps its trailing
		// space.
		sendMail("{\"appId\":\"LCMAILSERVER\",\"command\":\"send\",\"from\":\"me@localhost\",\"to\":[\"ok@localhost\"],\"message\":\"x\",\"messageid\":\"OK1\",\"lc_options\":{\"k\":\"v\"}}");
		JSONObject sent = waitForUpdate("OK1", "SENT");
		assertEquals("LCMAIL", sent.getString("appId"));
		assertEquals("updateMessage ", sent.getString("command"));
		assertEquals("v", sent.getJSONObject("lc_options").getString("k"));

		// x400mex makes the send fail with 421: first FAILED_WILL_RETRY, then FAILED.
		sendMail("{\"appId\":\"LCMAILSERVER\",\"command\":\"send\",\"from\":\"me@localhost\",\"to\":[\"x@localhost\"],\"message\":\"x\",\"messageid\":\"X4\",\"x400mex\":true}");
		waitForUpdate("X4", "FAILED_WILL_RETRY");
		assertTrue(waitForUpdate("X4", "FAILED").getString("details").contains("421"));

		// x500mex fails with 552 5.3.4; after 3 s there is still only one update, so no retry took
		// place.
		sendMail("{\"appId\":\"LCMAILSERVER\",\"command\":\"send\",\"from\":\"me@localhost\",\"to\":[\"x@localhost\"],\"message\":\"x\",\"messageid\":\"X5\",\"x500mex\":true}");
		assertTrue(waitForUpdate("X5", "FAILED").getString("details").contains("552 5.3.4"));
		Thread.sleep(3000);
		assertEquals(1, updates("X5").size(), "not retried");

		// With xmockupdatex the update carries appId TESTAPP instead of LCMAIL.
		sendMail("{\"appId\":\"LCMAILSERVER\",\"command\":\"send\",\"from\":\"me@localhost\",\"to\":[\"x@localhost\"],\"message\":\"x\",\"messageid\":\"MOCK\",\"xmockupdatex\":true}");
		assertEquals("TESTAPP", waitForUpdate("MOCK", "SENT").getString("appId"));
	}

	@Test
	void settingsFilesAreEncryptedAndStillUsed() throws Exception
	{
		// A completed send comes before the settings files are read back.
		assertSubmitted(sendMail("{\"appId\":\"LCMAILSERVER\",\"command\":\"send\",\"from\":\"clerk@corp.example\",\"to\":[\"enc@localhost\"],\"subject\":\"Enc\",\"message\":\"x\"}"));
		mail.waitForMessages("enc@localhost", "enc@localhost", 1);
		Map<String, String> accounts = Programs.readProperties(server.dir.resolve("lcmail-accounts.cfg"));
		// Password and uid values gain the {AES} prefix while the host stays plain, as do the
		// inbound password and the S/MIME passphrase.
		assertTrue(accounts.get("corp.example.password").startsWith("{AES}"));
		assertTrue(accounts.get("corp.example.uid").startsWith("{AES}"));
		assertEquals("127.0.0.1", accounts.get("*.host"));
		assertTrue(Programs.readProperties(server.dir.resolve("lcmail-accounts-inbound.cfg")).get("inbox@localhost.password").startsWith("{AES}"));
		assertTrue(Programs.readProperties(server.dir.resolve("smime/smime.cfg")).get("smimesender@localhost.passphrase").startsWith("{AES}"));
		assertEquals("false", Programs.readProperties(server.dir.resolve("lcmail-override.cfg")).get("EncryptPasswordProperties"));
	}

	@Test
	void smimeMailIsSignedAndEncrypted() throws Exception
	{
		assertSubmitted(sendMail("{\"appId\":\"LCMAILSERVER\",\"command\":\"send\",\"from\":\"smimesender@localhost\",\"to\":[\"smimercpt@localhost\"],\"subject\":\"Secret\",\"message\":\"x\",\"smime\":true}"));
		MimeMessage message = mail.waitForMessages("smimercpt@localhost", "smimercpt@localhost", 1).get(0);
		// A top-level application/pkcs7-mime type means the body arrived as an encrypted envelope.
		assertTrue(message.isMimeType("application/pkcs7-mime"), message.getContentType());

		assertSubmitted(sendMail("{\"appId\":\"LCMAILSERVER\",\"command\":\"send\",\"from\":\"smimesender@localhost\",\"to\":[\"smimercpt@localhost\",\"copy@localhost\"],\"subject\":\"Two\",\"message\":\"x\",\"smime\":true}"));
		// With two recipients, the second address still receives exactly one copy.
		assertEquals(1, mail.waitForMessages("copy@localhost", "copy@localhost", 1).size(), "encrypted for the first recipient");
	}

	@Test
	void aStalledClientDoesNotHoldUpTheMailService() throws Exception
	{
		// The connection sends one byte of an unfinished request and stays open while the ping
		// runs on a second connection.
		try (Socket stalled = new Socket("127.0.0.1", server.port + 1000))
		{
			stalled.getOutputStream().write('{');
			assertEquals("PASS", sendMail("{\"appId\":\"LCMAILSERVER\",\"command\":\"ping\"}").getString("response"));
		}
	}

	/**
	 * Runs the service manager client in its own JVM against the main port plus 2000 for the mail
	 * service and returns its trimmed output.
	 */
	private static String serviceManager(String command) throws Exception
	{
		return Programs.runJava(server.dir, null, "com.beltebex.liveconnect.core.servicemanager.ServiceManagerClient", "-command", command,
				"-service", "mail", "-lcport", String.valueOf(server.port + 2000), "-logpath", server.dir.resolve("logs") + "/").output.trim();
	}

	@Test
	void serviceManagerPausesResumesAndKillsTheMailService() throws Exception
	{
		String ping = "{\"appId\":\"LCMAILSERVER\",\"command\":\"ping\"}";
		// While paused, and again after kill, the mail port answers SHUTDOWN; resume brings back
		// ping and then a full send.
		assertEquals("PASS|", serviceManager("pause"));
		assertEquals("SHUTDOWN", sendMail(ping).getString("response"));
		assertEquals("PASS|", serviceManager("resume"));
		assertEquals("PASS", sendMail(ping).getString("response"));
		assertEquals("PASS|", serviceManager("kill"));
		assertEquals("SHUTDOWN", sendMail(ping).getString("response"));
		assertEquals("PASS|", serviceManager("resume"));
		assertSubmitted(sendMail("{\"appId\":\"LCMAILSERVER\",\"command\":\"send\",\"from\":\"me@localhost\",\"to\":[\"afterkill@localhost\"],\"message\":\"x\"}"));
		mail.waitForMessages("afterkill@localhost", "afterkill@localhost", 1);
	}

	/**
	 * A request queued by an earlier run that ended before sending it: this test JVM queues it
	 * with the mail service's own classes, as the server does, then a server is started.
	 */
	@Test
	void storedRequestsAreRecoveredAndSentAtStart() throws Exception
	{
		// A second server folder on port 21121. LiveConnect's static settings and the SystemLog
		// location are set in this JVM so EmailRequest and SerializedStorage can run here.
		Path dir = LiveConnectServer.prepare("mailrecover", 21121, Map.of("lcmail.enabled", "true"));
		LiveConnect.propSettings = new Properties();
		LiveConnect.propSettings.setProperty("tmpOverrideSettings", dir.resolve("tmp/LC_Override.cfg").toString());
		LiveConnect.propTmpSettings = new Properties();
		SystemLog.setLogLocation(dir.resolve("logs").toString());
		// Wraps the send request as originalRequest, the way the service stores it, with a local
		// client IP so it is not refused.
		Request request = new Request("{\"sessionId\":\"R\",\"LC_CLIENT\":\"core\",\"originalRequest\":{\"appId\":\"LCMAILSERVER\",\"command\":\"send\","
				+ "\"from\":\"me@localhost\",\"to\":[\"recovered@localhost\"],\"subject\":\"Recovered\",\"message\":\"x\"}}");
		request.setClientIPAddress("127.0.0.1");
		// Routes the recovered send to this class's GreenMail on 26025.
		Properties accounts = new Properties();
		accounts.setProperty("*.host", "127.0.0.1");
		accounts.setProperty("*.port", "26025");
		EmailRequest stored = new EmailRequest(request, accounts, new Properties(), new Properties());
		// Stores the request in the Redis hash under its request id, which the next assertion
		// checks is present.
		new SerializedStorage(QUEUE).put(stored);
		try (Jedis jedis = new Jedis("127.0.0.1", 6379))
		{
			assertTrue(jedis.hexists(QUEUE, stored.getRequestId()));
			// Starting the server must send the stored request, delete its hash entry and log the
			// count recovered.
			try (LiveConnectServer lcs = LiveConnectServer.start(dir))
			{
				assertEquals("Recovered", mail.waitForMessages("recovered@localhost", "recovered@localhost", 1).get(0).getSubject());
				assertFalse(jedis.hexists(QUEUE, stored.getRequestId()), "removed when taken");
				assertTrue(lcs.log("logs/liveconnect-21121-lcmail-server.log").contains("Recovered 1 cached Email Requests at startup."));
			}
		}
	}
}
