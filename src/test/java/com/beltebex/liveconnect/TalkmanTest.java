/*
 * Drives the Talkman variant of the server with terminal-style lines on the main port and checks
 * several things: the rows it answers, which per-terminal processes it starts and ends, and how
 * the admin port lists and kills them. startTalkman prepares a run folder and starts the server
 * with liveconnect-talkman.cfg. terminal sends one line and collects the reply lines, pidOf reads
 * from the activity log the process ID a terminal got, and admin logs in before its commands. One
 * shared server on port 21151 serves every test except the error test, which starts its own server
 * with a failing DBC program.
 */
package com.beltebex.liveconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltebex.liveconnect.testsupport.LiveConnectServer;
import com.beltebex.liveconnect.testsupport.Programs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Talkman requests on the main port, with the shipped Talkman variant of the configuration. */
class TalkmanTest
{
	private static LiveConnectServer server;

	static LiveConnectServer startTalkman(String name, int port, Map<String, String> settings) throws Exception
	{
		Path dir = LiveConnectServer.prepare(name, port, settings);
		// Only these four keys are copied from the prepared liveconnect.cfg into the Talkman file,
		// so that file uses the test ports and stub programs. start still reads port and adminPort
		// from liveconnect.cfg, so both files must agree. Other settings passed in reach the
		// Talkman file only if they are one of these keys.
		Map<String, String> same = new java.util.HashMap<String, String>(Programs.readProperties(dir.resolve("liveconnect.cfg")));
		same.keySet().retainAll(List.of("port", "adminPort", "liveconnect_home", "getlcpidPath"));
		LiveConnectServer.setSettings(dir.resolve("liveconnect-talkman.cfg"), same);
		return LiveConnectServer.start(dir, "-cfg", "liveconnect-talkman.cfg");
	}

	@BeforeAll
	static void start() throws Exception
	{
		server = startTalkman("talkman", 21151, Map.of());
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	/** Sends one line like a terminal and reads the reply up to its first empty line; null when closed. */
	static List<String> terminal(int port, String request) throws Exception
	{
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			socket.setSoTimeout(20000);
			new PrintWriter(socket.getOutputStream(), true).println(request);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			List<String> lines = new ArrayList<String>();
			// Stops at the first empty line or when the server closes the connection, so a
			// connection closed without an answer gives an empty list.
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
			{
				lines.add(line);
			}
			return lines;
		}
	}

	private static String pidOf(String terminal) throws Exception
	{
		// The trailing space keeps T1 from matching a line for T10. The loop keeps the last match,
		// so the result is the latest process found for the terminal, or null when there is none.
		Matcher m = Pattern.compile("Found  Process ID: (\\d+) for " + terminal + " ").matcher(server.activityLog());
		String pid = null;
		while (m.find())
		{
			pid = m.group(1);
		}
		return pid;
	}

	private static List<String> admin(String... commands) throws Exception
	{
		// The login reply comes first and must be PASS, so the returned list starts with the reply
		// to the first command.
		List<String> all = new ArrayList<String>(List.of("login[admin,PASSWORD_PLACEHOLDER]"));
		all.addAll(List.of(commands));
		List<String> replies = server.admin(all.toArray(new String[0]));
		assertEquals("PASS", replies.get(0));
		return replies.subList(1, replies.size());
	}

	private static void waitUntilGone(String pid) throws Exception
	{
		// Polls the Linux /proc folder up to 100 times at 100 ms intervals, about ten seconds,
		// until the process folder disappears.
		for (int i = 0; i < 100 && Files.exists(Path.of("/proc", pid)); i++)
		{
			Thread.sleep(100);
		}
		assertFalse(Files.exists(Path.of("/proc", pid)), "process " + pid + " ended");
	}

	@Test
	void lutRequestGetsRowsAndKeepsTheTerminalsProcess() throws Exception
	{
		assertEquals(List.of("1,20261217", "2,T7", "3,A1"), terminal(server.port, "prTaskLUTGetAssignment('20261217','T7','A1')"));
		String pid = pidOf("T7");
		assertTrue(admin("getProcessList").get(0).contains("T7"));
		// A second request for the same terminal; the test expects the dot and the hash of the
		// third argument to come back as spaces.
		assertEquals(List.of("1,20261218", "2,T7", "3,Lot b 7 1.5 "), terminal(server.port, "prTaskLUTGetAssignment('20261218','T7','Lot b.7 1.5#')"));
		assertEquals(pid, pidOf("T7"), "the same process serves the next request");
	}

	@Test
	void ordRequestGetsP() throws Exception
	{
		assertEquals(List.of("P"), terminal(server.port, "prTaskORDUpdateStatus('20261217','T8','done')"));
	}

	@Test
	void signOffEndsTheTerminalsProcess() throws Exception
	{
		terminal(server.port, "prTaskLUTGetAssignment('1','T9')");
		String pid = pidOf("T9");
		// Sign-off answers with its two argument rows and is expected to end the process that
		// pidOf found.
		assertEquals(List.of("1,2", "2,T9"), terminal(server.port, "prTaskLUTCoreSignOff('2','T9')"));
		waitUntilGone(pid);
		assertFalse(admin("getProcessList").get(0).contains("T9"));
	}

	@Test
	void otherLinesAreRefused() throws Exception
	{
		// A JSON line is not a Talkman request. The connection closes without rows, and the server
		// is expected to log the refusal.
		assertEquals(List.of(), terminal(server.port, "{\"appId\":\"LCSERVER\",\"command\":\"echo\"}"));
		server.waitForLog("Could not instantiate session due to malformed request.", 5000);
	}

	@Test
	void dbcErrorGivesTheTerminalAnErrorRow() throws Exception
	{
		Path program = LiveConnectServer.PROJECT.resolve("target/test-runs/failing-dbc");
		// The script prints its greeting in two parts with a pause between them. It then reads
		// commands ending in '!' and answers each one with an error line.
		Files.writeString(program, "#!/usr/bin/env bash\n# A DBC program that greets in two pieces and answers every command with an error line.\nprintf OK; sleep 0.2; printf TOGO\n"
				+ "while IFS= read -r -d '!' command; do printf '\\t\\tERROR: 12 {Location not found}\\n'; done\n");
		Files.setPosixFilePermissions(program, PosixFilePermissions.fromString("rwxr-xr-x"));
		// liveconnect_home is one of the keys that startTalkman copies, so the Talkman
		// configuration points at the failing script.
		try (LiveConnectServer failing = startTalkman("talkman-error", 21161, Map.of("liveconnect_home", program.toString())))
		{
			String row = terminal(failing.port, "prTaskLUTGetAssignment('1','T11')").get(0);
			// A limit of -1 keeps trailing empty columns, so the count of 12 is exact.
			String[] columns = row.split(",", -1);
			assertEquals(12, columns.length, row);
			assertEquals("98", columns[10]);
			assertTrue(columns[11].startsWith("An error has occured"));
		}
	}

	@Test
	void adminServerSeesAndEndsTerminalProcesses() throws Exception
	{
		terminal(server.port, "prTaskLUTGetAssignment('1','T10')");
		String pid = pidOf("T10");
		List<String> replies = admin("getProcessCount", "getProcessList", "killProcess[T10]", "getProcessList");
		// The test asks only for at least one, as processes from other tests on the shared server
		// may still be running.
		assertTrue(Integer.parseInt(replies.get(0)) >= 1);
		assertTrue(replies.get(1).contains("T10"));
		assertEquals("OK", replies.get(2));
		assertFalse(replies.get(3).contains("T10"));
		// killProcess answers OK at once, so the operating system process is waited for
		// separately.
		waitUntilGone(pid);
	}
}
