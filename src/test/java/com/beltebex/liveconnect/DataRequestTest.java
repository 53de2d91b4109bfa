/*
 * Sends data requests to LiveConnect servers whose pool launches the DBC processes, and checks the
 * replies against the activity and transaction logs. A shared server on port 21011, with
 * international characters and long requests enabled, serves the tests that leave its pool
 * unchanged. Tests that stop, kill or count processes start a server of their own, so that no
 * other process mixes in. pidOf reads a request's process ID from the transaction log, and signal
 * sends that process a Unix signal, which lets the tests tie log lines to the processes the pool
 * launched.
 */
package com.beltebex.liveconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltebex.liveconnect.testsupport.LiveConnectServer;
import com.beltebex.liveconnect.testsupport.Programs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Data requests through the DBC process pool, with the stand-in DBC program launched by the real pool. */
class DataRequestTest
{
	private static LiveConnectServer server;

	@BeforeAll
	static void start() throws Exception
	{
		server = LiveConnectServer.start("data", 21011,
				Map.of("process.enableInternationalCharacters", "Y", "process.enableLongRequests", "Y"));
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	/** The PID that the transaction log shows for the session's request of that command. */
	private static String pidOf(LiveConnectServer lcs, String session, String command) throws Exception
	{
		// Uses the default transaction log file, which is named after the server's port.
		return pidOf(lcs, "logs/liveconnect-transaction-" + lcs.port + ".log", session, command);
	}

	/** The log entry is written just after the reply, so it is waited for. */
	private static String pidOf(LiveConnectServer lcs, String logFile, String session, String command) throws Exception
	{
		// Two spaces on each side set off the session, so a search for J1 does not match J10.
		String header = "  " + session + "  ";
		lcs.waitForLog(logFile, header, 5000);
		// For session J2 and command first, a log line containing "P123  J2  ORDERS  first  "
		// yields 123; the field between session and command is skipped as \S+.
		Pattern pattern = Pattern.compile("P(\\d+)" + header + "\\S+  " + command + "  ");
		// The header can belong to an earlier command of the same session, so the matching entry
		// is polled up to 50 times at 100 ms, about 5 seconds.
		for (int i = 0; i < 50; i++)
		{
			Matcher m = pattern.matcher(lcs.log(logFile));
			if (m.find())
			{
				return m.group(1);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no transaction for " + command);
	}

	private static void signal(LiveConnectServer lcs, String signal, String pid) throws Exception
	{
		// Runs the system kill program; signal names are given without the SIG prefix, as STOP,
		// CONT and KILL.
		assertEquals(0, Programs.run(lcs.dir, null, "kill", "-" + signal, pid).exitCode);
	}

	@Test
	void appRequestGetsTheProgramsReply() throws Exception
	{
		// lc_options must come back unchanged beside responseData, and the reply carries the
		// server version.
		JSONObject reply = server.send("J1", "{\"appId\":\"ORDERS\",\"command\":\"getOrder\",\"id\":7,\"lc_options\":{\"x\":1}}");
		assertEquals("PASS", reply.getString("response"));
		assertEquals("getOrder", reply.getString("responseFor"));
		assertEquals(7, reply.getJSONObject("responseData").getInt("id"));
		assertEquals(1, reply.getJSONObject("lc_options").getInt("x"));
		assertEquals("3.01.06", reply.getString("lcServerVersion"));
		String pid = pidOf(server, "J1", "getOrder");
		// The activity log must link the same PID to session J1.
		assertTrue(server.activityLog().contains("Found  Process ID: " + pid + " for mbl__J1_"));
	}

	/** On a server of its own, so that the pool holds no other process. */
	@Test
	void sessionReusesItsLeasedProcessAndNewProcessGetsAnother() throws Exception
	{
		try (LiveConnectServer lcs = LiveConnectServer.start("lease", 21041, Map.of()))
		{
			lcs.send("J2", "{\"appId\":\"ORDERS\",\"command\":\"first\"}");
			String pid = pidOf(lcs, "J2", "first");

			// Stopping the leased process makes the next request of J2 wait on it.
			signal(lcs, "STOP", pid);
			CompletableFuture<JSONObject> leased = sendAsync(lcs, "J2", "{\"appId\":\"ORDERS\",\"command\":\"second\"}");
			// Waiting until "second" is logged as sent ensures that it went to the stopped process
			// before "third" is queued.
			lcs.waitForLog("Sending command:{\"appId\":\"ORDERS\",\"command\":\"second\"}", 10000);
			// "third" comes from the same session, so it must wait for the leased process instead
			// of taking another one.
			CompletableFuture<JSONObject> sameSession = sendAsync(lcs, "J2", "{\"appId\":\"ORDERS\",\"command\":\"third\"}");
			lcs.waitForLog("Executing Command: {\"appId\":\"ORDERS\",\"command\":\"third\"}", 10000);
			// The true flag makes this request get a process other than the leased one, so it is
			// answered while that process is still stopped.
			JSONObject fresh = lcs.send("J2", new JSONObject("{\"appId\":\"ORDERS\",\"command\":\"fourth\"}"), true);
			assertEquals("PASS", fresh.getString("response"));
			assertNotEquals(pid, pidOf(lcs, "J2", "fourth"));
			// Resumes the process so that both pending replies can complete.
			signal(lcs, "CONT", pid);

			assertEquals("PASS", leased.get().getString("response"));
			assertEquals("PASS", sameSession.get().getString("response"));
			assertEquals(pid, pidOf(lcs, "J2", "second"));
			assertEquals(pid, pidOf(lcs, "J2", "third"));

			JSONObject logout = lcs.send("J2", "{\"appId\":\"ORDERS\",\"command\":\"operator.logout\"}");
			// The logout reply holds only responseFor and response; comparing maps ignores key
			// order.
			assertEquals(new JSONObject("{\"responseFor\":\"operator.logout\",\"response\":\"PASS\"}").toMap(), logout.toMap());
		}
	}

	private static CompletableFuture<JSONObject> sendAsync(LiveConnectServer lcs, String session, String request)
	{
		return CompletableFuture.supplyAsync(() ->
		{
			try
			{
				return lcs.send(session, request);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	void filesAreDecodedHandedOnAndEncodedBack() throws Exception
	{
		// Base64 of UTF-8 text with umlauts, so the round trip also covers non-ASCII bytes.
		String content = Base64.getEncoder().encodeToString("file content äö".getBytes(StandardCharsets.UTF_8));
		JSONObject reply = server.send("J3", "{\"appId\":\"DOCS\",\"command\":\"putFile\",\"lcFilesToDecode\":[{\"content\":\"" + content + "\"}]}");
		assertEquals("PASS", reply.getString("response"));
		JSONObject data = reply.getJSONObject("responseData");
		// The program receives the decoded file as a path ending in .lct.
		assertTrue(data.getJSONArray("lcFileSpecs").getJSONObject(0).getString("fullPath").endsWith(".lct"));
		JSONArray encoded = data.getJSONArray("lcEncodedFiles");
		// Encoding the file back gives the same Base64, and lcFilesToEncode is removed from the
		// reply.
		assertEquals(content, encoded.getJSONObject(0).getString("content"));
		assertFalse(data.has("lcFilesToEncode"));
		try (var files = Files.list(server.dir.resolve("work")))
		{
			assertEquals(0, files.count(), "the encoded work files are deleted");
		}

		// Empty content fails the whole request with the decode error message.
		JSONObject empty = server.send("J3", "{\"appId\":\"DOCS\",\"command\":\"putFile\",\"lcFilesToDecode\":[{\"content\":\"\"}]}");
		assertEquals("FAIL", empty.getString("response"));
		assertEquals("There was an error decoding the attached files.", empty.getString("responseMessage"));
	}

	@Test
	void setsysIsCheckedAndPassedToTheProcess() throws Exception
	{
		// A semicolon in setsys is refused.
		JSONObject bad = server.send("J4", "{\"appId\":\"ORDERS\",\"command\":\"getOrder\",\"lc_options\":{\"setsys\":\"bad;name\"}}");
		assertEquals("An invalid system was requested.", bad.getString("responseMessage"));
		// 100000 valid letters followed by "!" are refused too, so the whole value is checked
		// however long it is.
		JSONObject longBad = server.send("J4", "{\"appId\":\"ORDERS\",\"command\":\"getOrder\",\"lc_options\":{\"setsys\":\"" + "a".repeat(100000) + "!\"}}");
		assertEquals("An invalid system was requested.", longBad.getString("responseMessage"));

		JSONObject good = server.send("J4", "{\"appId\":\"ORDERS\",\"command\":\"getOrder\",\"lc_options\":{\"setsys\":\"SYS1\"}}");
		assertEquals("PASS", good.getString("response"));
		// A request with setsys is logged to a transaction file whose name ends with the system
		// name.
		String pid = pidOf(server, "logs/liveconnect-transaction-21011-SYS1.log", "J4", "getOrder");
		// /proc/<pid>/cmdline holds the program's launch arguments, so this check needs Linux; it
		// shows that setsys=SYS1 was passed at launch.
		String cmdline = new String(Files.readAllBytes(Path.of("/proc", pid, "cmdline")), StandardCharsets.UTF_8);
		assertTrue(cmdline.contains("setsys=SYS1"), cmdline);
	}

	/** On a server of its own, so that the pool holds no other process. */
	@Test
	void programDyingDuringARequestFailsAndIsReplaced() throws Exception
	{
		try (LiveConnectServer lcs = LiveConnectServer.start("dying", 21051, Map.of()))
		{
			lcs.send("J6", "{\"appId\":\"ORDERS\",\"command\":\"warmUp\"}");
			String pid = pidOf(lcs, "J6", "warmUp");
			// The process is stopped before "dying" is sent and killed once the send is logged, so
			// it dies while the request is in flight.
			signal(lcs, "STOP", pid);
			CompletableFuture<JSONObject> dying = sendAsync(lcs, "J6", "{\"appId\":\"ORDERS\",\"command\":\"dying\"}");
			lcs.waitForLog("Sending command:{\"appId\":\"ORDERS\",\"command\":\"dying\"}", 10000);
			signal(lcs, "KILL", pid);
			assertEquals("FAIL", dying.get().getString("response"));

			JSONObject next = lcs.send("J6", "{\"appId\":\"ORDERS\",\"command\":\"afterDeath\"}");
			assertEquals("PASS", next.getString("response"));
			// The next request of the same session is served by a new process.
			assertNotEquals(pid, pidOf(lcs, "J6", "afterDeath"));
		}
	}

	/** A DBC program that greets in two pieces, answers "error" with an ERROR segment and "badFile" with a file that is not there. */
	@Test
	void programErrorsFailOnlyTheirRequest() throws Exception
	{
		// The script is launched through dbc_client_script; it reads each request up to a carriage
		// return and ends each reply with a line of two tabs, except for the ERROR reply.
		Path program = LiveConnectServer.PROJECT.resolve("target/test-runs/erring-dbc");
		Files.writeString(program, "#!/usr/bin/env bash\nprintf OK; sleep 0.2; printf TOGO\n"
				+ "while IFS= read -r -d $'\\r' request; do case \"$request\" in\n"
				+ "*'\"error\"'*) printf '\\t\\tERROR: 12 {Order not found}\\n' ;;\n"
				+ "*'\"badFile\"'*) printf '~S_RESPONSE{\"response\":\"PASS\",\"responseData\":{\"lcFilesToEncode\":[{\"tmpFilename\":\"none.txt\"}]}}~E_RESPONSE\\n\\t\\t\\n' ;;\n"
				+ "*) printf '~S_RESPONSE{\"response\":\"PASS\"}~E_RESPONSE\\n\\t\\t\\n' ;; esac; done\n");
		// The script must be executable for the pool to launch it.
		Files.setPosixFilePermissions(program, java.nio.file.attribute.PosixFilePermissions.fromString("rwxr-xr-x"));
		try (LiveConnectServer lcs = LiveConnectServer.start("erring", 21181, Map.of("dbc_client_script", program.toString())))
		{
			assertEquals("FAIL", lcs.send("J8", "{\"appId\":\"ORDERS\",\"command\":\"error\"}").getString("response"));
			assertEquals("PASS", lcs.send("J8", "{\"appId\":\"ORDERS\",\"command\":\"fine\"}").getString("response"));
			assertEquals("FAIL", lcs.send("J8", "{\"appId\":\"ORDERS\",\"command\":\"badFile\"}").getString("response"));
			// Counts distinct PIDs in the "Found  Process ID" lines; a count of 1 means neither
			// failure replaced the process.
			assertEquals(1, Pattern.compile("Found  Process ID: (\\d+)").matcher(lcs.activityLog()).results().map(r -> r.group(1)).distinct().count(),
					"the ERROR segment kept the process");
		}
	}

	@Test
	void transactionsAreLoggedWithoutSecretsAndParsedToCsv() throws Exception
	{
		server.send("J7", "{\"appId\":\"ORDERS\",\"command\":\"login\",\"userPassword\":\"s3cr3t\"}");
		// Waits until the login entry is logged before reading the log.
		pidOf(server, "J7", "login");
		String log = server.transactionLog();
		assertFalse(log.contains("s3cr3t"));
		// The password must appear in the log only as "Removed For Logging".
		assertTrue(log.contains("\"userPassword\":\"Removed For Logging\""));

		Path logFile = server.dir.resolve("logs/liveconnect-transaction-21011.log");
		// TransactionLogParser writes a .csv file next to the given log, with session, app and
		// command as adjacent fields.
		assertEquals(0, Programs.runJava(server.dir, null, "com.beltebex.liveconnect.core.TransactionLogParser", logFile.toString()).exitCode);
		String csv = new String(Files.readAllBytes(Path.of(logFile + ".csv")), StandardCharsets.UTF_8);
		assertTrue(csv.contains(",J7,ORDERS,login,"), csv);
	}

	@Test
	void longAndInternationalRequestsPassThroughAndPrivateUseIsBlanked() throws Exception
	{
		// 150000 characters rely on process.enableLongRequests; the name mixes umlauts with
		// U+E000, a private-use character that comes back as a space.
		String longText = "x".repeat(150000);
		JSONObject reply = server.send("J9", new JSONObject().put("appId", "ORDERS").put("command", "note")
				.put("text", longText).put("name", "Müller \uE000 Straße"), false);
		assertEquals(longText, reply.getJSONObject("responseData").getString("text"));
		assertEquals("Müller   Straße", reply.getJSONObject("responseData").getString("name"));
	}

	@Test
	void processLogLinesAfterARequestNoLongerCarryItsId() throws Exception
	{
		server.send("J5", "{\"appId\":\"ORDERS\",\"command\":\"tagged\"}");
		String pid = pidOf(server, "J5", "tagged");
		// Finds the RequestID that was given to this request's "Request Received" line.
		Matcher id = Pattern.compile("RequestID (\\d+) \\[Request Received:\\{\"newProcess\":false,\"originalRequest\":\\{\"appId\":\"ORDERS\",\"command\":\"tagged\"")
				.matcher(server.activityLog());
		assertTrue(id.find());
		String log = server.activityLog();
		// Looks only at the log after the process reports that execCommand returned for that
		// request.
		String afterRequest = log.substring(log.indexOf("DBCProcess " + pid + " : RequestID " + id.group(1) + " [[execCommand] returning"));
		// Later isRunning lines of the same process carry an empty RequestID.
		assertTrue(afterRequest.contains("DBCProcess " + pid + " : RequestID  [isRunning() is returning true]"));
		assertFalse(afterRequest.contains("DBCProcess " + pid + " : RequestID " + id.group(1) + " [isRunning()"));
	}
	@Test
	void lockManagerServesLockmanRequestsAndIsSwept() throws Exception
	{
		// Sets the unlockExpired frequency to 1 minute; the sweep is expected in the transaction
		// log within 20 seconds.
		try (LiveConnectServer lcs = LiveConnectServer.start("lockman", 21021, Map.of("unlockExpired.frequencyMinutes", "1")))
		{
			assertEquals("PASS", lcs.send("L1", "{\"appId\":\"LOCKMAN\",\"command\":\"lock\"}").getString("response"));
			assertEquals("PASS", lcs.send("L2", "{\"appId\":\"LOCKMAN\",\"command\":\"unlock\"}").getString("response"));
			// LOCKMAN requests from both sessions go to the same process.
			assertEquals(pidOf(lcs, "L1", "lock"), pidOf(lcs, "L2", "unlock"), "one lock manager per system");

			lcs.waitForLog("logs/liveconnect-transaction-21021.log", "  LOCKMAN  unlockExpired  ", 20000);
			// The sweep runs under a session named LM_ followed by 8 word characters.
			assertTrue(lcs.transactionLog().matches("(?s).*  LM_\\w{8}  LOCKMAN  unlockExpired  .*"));
		}
	}

	@Test
	void missingLaunchScriptFailsTheRequestAndEndsTheServer() throws Exception
	{
		// The launch script does not exist, and errorExit.waitSeconds is 1.
		try (LiveConnectServer lcs = LiveConnectServer.start("noscript", 21031,
				Map.of("dbc_client_script", "/nonexistent/liveconnect", "errorExit.waitSeconds", "1")))
		{
			assertEquals("FAIL", lcs.send("M1", "{\"appId\":\"ORDERS\",\"command\":\"getOrder\"}").getString("response"));
			lcs.waitForLog("*** FATAL ERROR SIGNALED ***", 5000);
			// The server is still running after the fatal error is logged.
			assertTrue(lcs.process.isAlive());

			// One more line, here an empty object, lets the server exit with code 1 within 30
			// seconds.
			LiveConnectServer.sendLine(lcs.port, "{}");
			assertTrue(lcs.process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
			assertEquals(1, lcs.process.exitValue());
		}
	}
}
