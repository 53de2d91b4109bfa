/*
 * Runs one LiveConnect server for most tests, with the service manager and lcmail enabled and a
 * password file of two users, then drives its control paths over sockets and through separate Java
 * programs. Because these tests share that server, each one that changes it puts it back before
 * returning: the log level goes back to 4, paused services are resumed, and started processes are
 * killed. The shutdown and blocking tests start servers of their own on other ports, since one
 * ends its server and the other rewrites the server's IP lists.
 */
package com.beltebex.liveconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltebex.liveconnect.testsupport.LiveConnectServer;
import com.beltebex.liveconnect.testsupport.Programs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The admin server, LiveConnectShutdown, the service manager with its client, and IP blocking. */
class ControlSurfacesTest
{
	/**
	 * The exact reply for a command the logged-in user has no right to run.
	 */
	private static final String NO_RIGHTS = "FAIL:You do not have access rights for that operation";
	private static LiveConnectServer server;

	@BeforeAll
	static void start() throws Exception
	{
		Path dir = LiveConnectServer.prepare("control", 21061, Map.of("serviceManager.enabled", "true", "lcmail.enabled", "true"));
		// Each line is name|password|rights; the viewer's "-" is enough for the read commands in
		// the first test but not for killProcess, killAll, setLogLevel or shutdown.
		Files.writeString(dir.resolve("password.cfg"), "admin|PASSWORD_PLACEHOLDER|KSL\nviewer|viewpass|-\n");
		server = LiveConnectServer.start(dir);
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	@Test
	void adminLoginRightsAndCommands() throws Exception
	{
		// The helper returns one reply per command, in order, so replies.get(i) answers the i-th
		// command here.
		List<String> replies = server.admin("login[viewer,wrong]", "login[viewer,viewpass]", "getStartTime", "getProcessCount",
				"getProcessList", "killProcess[T1]", "killAll", "setLogLevel[7]", "shutdown", "noSuchCommand");
		assertEquals("FAIL:Invalid user name or password", replies.get(0));
		assertEquals("PASS", replies.get(1));
		// Only the form of the start time is checked: exactly 14 digits.
		assertTrue(replies.get(2).matches("\\d{14}"), replies.get(2));
		// These expect no running process, which holds only while earlier tests on this server
		// leave none; the one test that starts a process ends with killAll.
		assertEquals("0", replies.get(3));
		assertEquals("", replies.get(4));
		// Indexes 5 to 8 are the four privileged commands; because shutdown is refused, the server
		// is still alive for the check below and for the other tests.
		assertEquals(List.of(NO_RIGHTS, NO_RIGHTS, NO_RIGHTS, NO_RIGHTS), replies.subList(5, 9));
		assertEquals("<UNKNOWN COMMAND>", replies.get(9));
		assertTrue(server.process.isAlive());
	}

	@Test
	void setLogLevelChangesWhatIsLogged() throws Exception
	{
		// The level starts at 4, and at that level the request IP line is not logged for an echo.
		assertEquals(List.of("PASS", "4"), server.admin("login[admin,PASSWORD_PLACEHOLDER]", "getLogLevel"));
		server.send("A1", "{\"appId\":\"LCSERVER\",\"command\":\"echo\"}");
		assertFalse(server.activityLog().contains("Setting Request IP to:"));

		// After raising the level to 7, the same echo logs the request IP, shown as UNKNOWN for
		// this request.
		assertEquals(List.of("PASS", "OK", "7"), server.admin("login[admin,PASSWORD_PLACEHOLDER]", "setLogLevel[7]", "getLogLevel"));
		server.send("A2", "{\"appId\":\"LCSERVER\",\"command\":\"echo\"}");
		assertTrue(server.activityLog().contains("Setting Request IP to:UNKNOWN"));
		// Restores level 4 for the other tests on the shared server; the reply is not checked
		// because only the restored state matters.
		server.admin("login[admin,PASSWORD_PLACEHOLDER]", "setLogLevel[4]");
	}

	@Test
	void shutdownProgramStopsTheServer() throws Exception
	{
		// A server of its own, because this test ends it.
		try (LiveConnectServer lcs = LiveConnectServer.start("shutdown", 21071, Map.of()))
		{
			// LiveConnectShutdown takes the admin port as its only argument; its output becomes
			// the failure message if the exit code is not 0.
			Programs.Result result = Programs.runJava(lcs.dir, null, "com.beltebex.liveconnect.LiveConnectShutdown", String.valueOf(lcs.adminPort));
			assertEquals(0, result.exitCode, result.output);
			// waitFor returns false if the process is still alive after 20 seconds, which fails
			// the test.
			assertTrue(lcs.process.waitFor(20, TimeUnit.SECONDS));

			// A second run finds nothing listening on the admin port and must exit with 1.
			result = Programs.runJava(lcs.dir, null, "com.beltebex.liveconnect.LiveConnectShutdown", String.valueOf(lcs.adminPort));
			assertEquals(1, result.exitCode, "nothing listens any more");
		}
	}

	/**
	 * Runs ServiceManagerClient against port + 2000, where the service manager is expected to
	 * listen, and points its log into the server's logs directory; the trailing "/" is part of the
	 * -logpath value.
	 */
	private static Programs.Result serviceManager(String... args) throws Exception
	{
		List<String> all = new ArrayList<String>(List.of(args));
		all.addAll(List.of("-lcport", String.valueOf(server.port + 2000), "-logpath", server.dir.resolve("logs") + "/"));
		return Programs.runJava(server.dir, null, "com.beltebex.liveconnect.core.servicemanager.ServiceManagerClient", all.toArray(new String[0]));
	}

	@Test
	void serviceManagerPausesAndResumesDataServices() throws Exception
	{
		Programs.Result pause = serviceManager("-command", "pause", "-service", "data_services");
		assertEquals("PASS|", pause.output.trim());
		assertEquals(0, pause.exitCode);
		JSONObject paused = server.send("SM1", "{\"appId\":\"LCSERVER\",\"command\":\"echo\"}");
		// While data_services is paused, even an LCSERVER echo is answered with SHUTDOWN.
		assertEquals("SHUTDOWN", paused.getString("response"));

		assertEquals("PASS|", serviceManager("-command", "resume", "-service", "data_services").output.trim());
		assertEquals("PASS", server.send("SM1", "{\"appId\":\"LCSERVER\",\"command\":\"echo\"}").getString("response"));
		// The client names its log file after the service manager port, here server.port + 2000.
		assertTrue(Files.exists(server.dir.resolve("logs/service-mgr-client-" + (server.port + 2000) + ".log")));

		// An unknown service name is echoed back upper-cased inside the FAIL text.
		assertEquals("FAIL|The service you specified is not recognized. (X)", serviceManager("-command", "pause", "-service", "x").output.trim());
		// With only -command given, the client exits with 1 and prints an ERROR line.
		Programs.Result tooFew = Programs.runJava(server.dir, null, "com.beltebex.liveconnect.core.servicemanager.ServiceManagerClient", "-command", "pause");
		assertEquals(1, tooFew.exitCode);
		assertTrue(tooFew.output.startsWith("ERROR|Not enough arguments."));
		// -help also exits with 1 and lists the four valid commands.
		Programs.Result help = Programs.runJava(server.dir, null, "com.beltebex.liveconnect.core.servicemanager.ServiceManagerClient", "-help");
		assertEquals(1, help.exitCode);
		assertTrue(help.output.contains("Valid commands are: pause, resume, restart, and kill"));
	}

	/** A stalled client does not hold up the service manager; a resumed pause leaves the processes running. */
	@Test
	void serviceManagerServesPastAStalledClientAndResumeKeepsTheProcesses() throws Exception
	{
		// Starts an ORDERS process first, so the later pause and resume have a process to keep.
		server.send("SM2", "{\"appId\":\"ORDERS\",\"command\":\"getOrder\"}");
		try (Socket stalled = new Socket("127.0.0.1", server.port + 2000))
		{
			// The stalled socket sends a single '{' and nothing more, so a service manager that
			// served clients one at a time would be stuck reading it.
			stalled.getOutputStream().write('{');
			// The pause runs on another thread so that the 40-second get fails the test, instead
			// of the test hanging while the stalled socket is held open.
			CompletableFuture<String> pause = CompletableFuture.supplyAsync(() ->
			{
				try
				{
					return serviceManager("-command", "pause", "-service", "data_services").output.trim();
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			});
			assertEquals("PASS|", pause.get(40, TimeUnit.SECONDS));
		}
		assertEquals("PASS|", serviceManager("-command", "resume", "-service", "data_services").output.trim());
		assertEquals("PASS", server.send("SM2", "{\"appId\":\"LCSERVER\",\"command\":\"echo\"}").getString("response"));
		// Waits 35 seconds after the resume, then checks that no emergency shutdown was logged in
		// that time.
		Thread.sleep(35000);
		assertFalse(server.activityLog().contains("Emergency Shutdown Initiated"));
		// Ends the ORDERS process started above, so the shared server again holds no processes.
		server.admin("login[admin,PASSWORD_PLACEHOLDER]", "killAll");
	}

	/** Connects from a loopback address other than 127.0.0.1 and returns the answer line, null when closed. */
	private static String requestFrom(String address, int port) throws Exception
	{
		// Binds the local end to the given 127.0.0.x address on any free port, so the server sees
		// that address as the client; this needs the whole 127/8 range to be loopback.
		try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName(address), 0))
		{
			// A 20-second read timeout turns a server that neither answers nor closes into an
			// exception instead of a hang.
			socket.setSoTimeout(20000);
			new PrintWriter(socket.getOutputStream(), true).println(
					"{\"sessionId\":\"B1\",\"LC_CLIENT\":\"core\",\"originalRequest\":{\"appId\":\"LCSERVER\",\"command\":\"echo\"}}");
			// readLine returns null when the server closes without an answer, which is how a
			// blocked address shows up.
			return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
		}
	}

	@Test
	void blockedSafeAndSuspiciousAddresses() throws Exception
	{
		int port = 21081;
		// Short network and session timeouts make silent connections fail quickly, the blocked
		// list is reread every 10000 ms, and two failed attempts within 120 seconds block an
		// address.
		Path dir = LiveConnectServer.prepare("blocking", port, Map.of("networkTimeout", "1000", "sessionCreationTimout", "2000", "ipBlockedListRefresh", "10000",
				"blockingAttemptThreshold", "2", "blockingAttemptTimeThresholdSec", "120"));
		Files.writeString(dir.resolve("tmp/liveconnect-" + port + "-blocked-ips.txt"), "127.0.0.2\n127.0.0.4\n");
		Files.writeString(dir.resolve("tmp/liveconnect-" + port + "-safe-ips.txt"), "127.0.0.4\n");
		try (LiveConnectServer lcs = LiveConnectServer.start(dir))
		{
			assertNull(requestFrom("127.0.0.2", port));
			assertTrue(requestFrom("127.0.0.4", port).contains("PASS"), "the safe list wins");

			Files.writeString(dir.resolve("tmp/liveconnect-" + port + "-blocked-ips.txt"), "127.0.0.5\n");
			long giveUpAt = System.currentTimeMillis() + 30000;
			while (requestFrom("127.0.0.5", port) != null)
			{
				assertTrue(System.currentTimeMillis() < giveUpAt, "the blocked list is reread");
				Thread.sleep(1000);
			}

			List<Socket> silent = new ArrayList<Socket>();
			for (int i = 0; i < 2; i++)
			{
				Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName("127.0.0.3"), 0);
				socket.getOutputStream().write('{');
				silent.add(socket);
			}
			lcs.waitForLog("IP Address 127.0.0.3 is now being blocked.", 40000);
			// The server writes the newly blocked address into the blocked-list file itself.
			assertTrue(Files.readString(dir.resolve("tmp/liveconnect-" + port + "-blocked-ips.txt")).contains("127.0.0.3"));
			assertNull(requestFrom("127.0.0.3", port));
			assertTrue(requestFrom("127.0.0.1", port).contains("PASS"));
			for (Socket socket : silent)
			{
				socket.close();
			}
		}
	}
}
