package com.beltebex.liveconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltebex.liveconnect.testsupport.GreenMail;
import com.beltebex.liveconnect.testsupport.LiveConnectServer;
import com.beltebex.liveconnect.testsupport.Programs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/** LCTestManager, SerializedStorage's check of Redis, the tmp-folder sweepers, the upload permission fixer and override settings. */
class ToolsTest
{
	/**
	 * Milliseconds in an hour, used to backdate files.
	 */
	private static final long HOUR_MS = 3600 * 1000;
	/** A day folder of uploads that no real day uses. */
	private static final Path UPLOADS = Path.of("/ppro/docimages/19990101");
	private static LiveConnectServer server;

	@BeforeAll
	static void start() throws Exception
	{
		// decode.maxAge=1 sets the age limit that the .lct sweeper is expected to apply.
		Path dir = LiveConnectServer.prepare("tools", 21171, Map.of("decode.maxAge", "1"));
		Path tmp = dir.resolve("tmp");
		for (String name : new String[] { "old.lct", "new.lct", "old.txt", "old.CFG", "new.CFG" })
		{
			Files.writeString(tmp.resolve(name), name);
		}
		// Ages are two hours for old.lct, old.txt and new.CFG, thirty hours for old.CFG, and none
		// for new.lct. Only old.lct (past decode.maxAge) and old.CFG (past a day) are expected to
		// go. old.txt stays because of its extension.
		tmp.resolve("old.lct").toFile().setLastModified(System.currentTimeMillis() - 2 * HOUR_MS);
		tmp.resolve("old.txt").toFile().setLastModified(System.currentTimeMillis() - 2 * HOUR_MS);
		tmp.resolve("old.CFG").toFile().setLastModified(System.currentTimeMillis() - 30 * HOUR_MS);
		tmp.resolve("new.CFG").toFile().setLastModified(System.currentTimeMillis() - 2 * HOUR_MS);

		Files.createDirectories(UPLOADS);
		for (String name : new String[] { "mine.tif", "theirs.tif" })
		{
			Files.writeString(UPLOADS.resolve(name), name);
			Files.setPosixFilePermissions(UPLOADS.resolve(name), PosixFilePermissions.fromString("rw-r--r--"));
		}
		// theirs.tif is handed to the user nobody, which needs the right to change owners; the
		// fixer is expected to leave this file as it is.
		Files.setOwner(UPLOADS.resolve("theirs.tif"), UPLOADS.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("nobody"));
		// fixPermissions names the day folder of UPLOADS. keepMe checks that only that entry is
		// removed from the file.
		Files.writeString(tmp.resolve("LC_Override.cfg"), "fixPermissions=19990101\nkeepMe=1\n");
		server = LiveConnectServer.start(dir);
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
		// UPLOADS lies outside the run folder, so prepare never clears it and it is removed here.
		Programs.deleteTree(UPLOADS);
	}

	@Test
	void sweepersDeleteOldTempFiles() throws Exception
	{
		Path tmp = server.dir.resolve("tmp");
		// Waits for both old files to go, for up to 50 polls of 100 ms, which is five seconds.
		for (int i = 0; i < 50 && (Files.exists(tmp.resolve("old.lct")) || Files.exists(tmp.resolve("old.CFG"))); i++)
		{
			Thread.sleep(100);
		}
		assertFalse(Files.exists(tmp.resolve("old.lct")), ".lct files older than decode.maxAge");
		assertFalse(Files.exists(tmp.resolve("old.CFG")), ".CFG files older than a day");
		assertTrue(Files.exists(tmp.resolve("new.lct")) && Files.exists(tmp.resolve("new.CFG")) && Files.exists(tmp.resolve("old.txt")));
	}

	@Test
	void uploadedFilesOfTheServersUserBecomeWritable() throws Exception
	{
		Path override = server.dir.resolve("tmp/LC_Override.cfg");
		// Up to 100 polls of 100 ms; the removed entry is the sign that the fixer ran.
		for (int i = 0; i < 100 && Files.readString(override).contains("fixPermissions"); i++)
		{
			Thread.sleep(100);
		}
		assertFalse(Files.readString(override).contains("fixPermissions"), "the entry is removed");
		assertTrue(Files.readString(override).contains("keepMe=1"));
		// Only the file owned by the server's user gains write access for others.
		assertTrue(Files.getPosixFilePermissions(UPLOADS.resolve("mine.tif")).contains(PosixFilePermission.OTHERS_WRITE));
		assertFalse(Files.getPosixFilePermissions(UPLOADS.resolve("theirs.tif")).contains(PosixFilePermission.OTHERS_WRITE));
	}

	@Test
	void overrideSettingsTakeEffectWhileRunning() throws Exception
	{
		// Appended, so the keepMe line stays in the file.
		Files.writeString(server.dir.resolve("tmp/LC_Override.cfg"), "logLevel=7\n", java.nio.file.StandardOpenOption.APPEND);
		long giveUpAt = System.currentTimeMillis() + 90000;
		// The test expects this text only at the higher log level. An echo is sent every two
		// seconds so there are requests to log, for at most 90 seconds.
		while (!server.activityLog().contains("Setting Request IP to:"))
		{
			assertTrue(System.currentTimeMillis() < giveUpAt, "logLevel=7 did not take effect");
			server.send("OV", "{\"appId\":\"LCSERVER\",\"command\":\"echo\"}");
			Thread.sleep(2000);
		}
	}

	@Test
	void serializedStorageChecksTheLocalRedis() throws Exception
	{
		// Runs the SerializedStorage main in the server's folder. It is expected to store test
		// entries in Redis, list them, remove them and print Done.
		Programs.Result result = Programs.runJava(server.dir, null, "com.beltebex.liveconnect.core.lcmail.SerializedStorage");
		assertEquals(0, result.exitCode, result.output);
		assertTrue(result.output.contains("Removing:  Test Entry 4\nRemoved   1 entries."), result.output);
		String listed = result.output.substring(result.output.indexOf("Getting all from storage..."), result.output.indexOf("Deleting all"));
		// Counts the occurrences of Test Entry between the listing and deleting headings. Four
		// occurrences split the text into five pieces, hence the minus one.
		assertEquals(4, listed.split("Test Entry").length - 1, listed);
		assertTrue(result.output.trim().endsWith("Done."));
		try (Jedis jedis = new Jedis("127.0.0.1", 6379))
		{
			// The hash the program used must be empty afterwards.
			assertEquals(0, jedis.hlen("ppro-lc:test:queue"));
		}
	}

	@Test
	void testManagerFiresRequestsRollsItsOutputAndStops() throws Exception
	{
		Path work = server.dir.resolve("lctest");
		Files.createDirectories(work.resolve("logs"));
		// Without arguments the manager prints its help text.
		Programs.Result help = Programs.runJava(work, null, "com.beltebex.liveconnect.core.lctest.LCTestManager");
		assertTrue(help.output.contains("LCTestManager is intended for stress testing LiveConnect."));
		// makeprop writes a sample settings file and exits with 1.
		assertEquals(1, Programs.runJava(work, null, "com.beltebex.liveconnect.core.lctest.LCTestManager", "makeprop").exitCode);
		assertTrue(Files.readString(work.resolve("LCTestManager_sample.txt")).contains("requestsFileName=requests.txt"));

		Programs.Result noSettings = Programs.runJava(work, null, "com.beltebex.liveconnect.core.lctest.LCTestManager", "missing.cfg");
		// A settings file that does not exist must not end in a NullPointerException, and the
		// dated system log must still be written.
		assertFalse(noSettings.output.contains("NullPointerException"), noSettings.output);
		assertTrue(Files.readString(work.resolve("LCTestSystem_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log")).contains("Starting Tests"));

		Files.writeString(work.resolve("requests.txt"), "PAUSE 1s\n{\"appId\":\"LCSERVER\",\"command\":\"echo\"}\n");
		// Twenty testers each pause one second and then send an echo.
		// maxResponseLogFileLengthMB=0.001, about a kilobyte, makes the response log roll after a
		// few rows. stoptest names the file whose creation stops the run.
		Files.writeString(work.resolve("LCTestManager.cfg"), String.join("\n", "serverName=127.0.0.1", "serverPort=" + server.port,
				"numberOfTesters=20", "requestsFileName=requests.txt", "logPath=./logs/", "maxResponseLogFileLengthMB=0.001",
				"stopFileName=stoptest", "newProcess=false", "mail.toAddress=alerts@localhost", "mail.host=127.0.0.1:26725", ""));
		List<String> command = Programs.javaCommand("com.beltebex.liveconnect.core.lctest.LCTestManager");
		command.add("LCTestManager.cfg");
		Process manager = new ProcessBuilder(command).directory(work.toFile()).start();
		// The rolled name is the dated output name with -1.csv appended, as in
		// LCTestOutput_<yyyyMMdd>.csv-1.csv.
		Path rolled = work.toRealPath().resolve("logs/LCTestOutput_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".csv-1.csv");
		for (int i = 0; i < 600 && !Files.exists(rolled); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(Files.exists(rolled), "rolled past maxResponseLogFileLengthMB");
		assertTrue(Files.readString(rolled).startsWith("Timestamp,Tester ID,System,Wait Time (sec),Command,Response\n["));
		// Each row reads a bracketed timestamp, then the tester, an empty system, a wait of 0, the
		// command and the response. The JSON response is quoted, with its own quotes doubled as
		// CSV does.
		assertTrue(Files.readString(rolled).matches("(?s).*\\], LCTester_\\d+,,0,echo,\"\\{[^\n]*\"\"response\"\":\"\"PASS\"\".*"));
		// Creating the stop file ends the manager, and exit code 5 is expected.
		Files.writeString(work.resolve("stoptest"), "");
		assertTrue(manager.waitFor(60, TimeUnit.SECONDS));
		assertEquals(5, manager.exitValue());
	}

	@Test
	void testManagerMailsAnAlertWhenATesterFails() throws Exception
	{
		// Logins are not checked, so any password reads a mailbox. SMTP listens on 26725 and IMAP
		// on 26825, the SMTP port plus 100.
		try (GreenMail mail = new GreenMail(26725, null))
		{
			Path work = server.dir.resolve("lctest-alert");
			Files.createDirectories(work.resolve("logs"));
			// A request to ORDERS, a PAUSE1s line and a line that is not JSON. With a single
			// tester, the test expects that tester to halt and the manager to end on its own with
			// exit code 5.
			Files.writeString(work.resolve("requests.txt"), "{\"appId\":\"ORDERS\",\"command\":\"getOrder\",\"id\":3}\nPAUSE1s\nnot json\n");
			Files.writeString(work.resolve("LCTestManager.cfg"), String.join("\n", "serverName=127.0.0.1", "serverPort=" + server.port,
					"numberOfTesters=1", "requestsFileName=requests.txt", "logPath=./logs/", "mail.toAddress=alerts@localhost",
					"mail.fromAddress=lctest@localhost", "mail.host=127.0.0.1:" + mail.smtpPort, ""));
			Programs.Result result = Programs.runJava(work, null, "com.beltebex.liveconnect.core.lctest.LCTestManager", "LCTestManager.cfg");
			assertEquals(5, result.exitCode);
			String output = Files.readString(work.resolve("logs/LCTestOutput_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".csv"));
			assertTrue(output.contains("], LCTester_0,,0,getOrder,\"{"), output);
			String alerts = "";
			// Waits for at least two alerts and joins their bodies. The test expects one to report
			// a JSONException and one to say that all testers stopped.
			for (javax.mail.internet.MimeMessage alert : mail.waitForMessages("alerts@localhost", "x", 2))
			{
				alerts += alert.getContent();
			}
			assertTrue(alerts.contains("The following exception was thrown:") && alerts.contains("JSONException"), alerts);
			assertTrue(alerts.contains("Ending test since all testers have halter."), alerts);
		}
	}
}
