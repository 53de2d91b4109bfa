/*
 * Checks the server started from a copy of the shipped run folder. One instance on port 21001 is
 * shared by all tests: it is started once before them and stopped after them. Requests go through
 * LiveConnectServer.send, whose JSON replies carry response, responseFor, responseMessage and
 * responseData. One test also starts a folder without DBCDX.CFG, and then a second server on the
 * same ports to see it exit.
 */
package com.beltebex.liveconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltebex.liveconnect.testsupport.LiveConnectServer;
import com.beltebex.liveconnect.testsupport.Programs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server started from the shipped configuration answers LCSERVER requests. */
class ServerStartTest
{
	/**
	 * Shared by every test; its admin port is 24001, which is the port plus the 3000 that prepare
	 * adds.
	 */
	private static LiveConnectServer server;

	@BeforeAll
	static void start() throws Exception
	{
		server = LiveConnectServer.start("start", 21001, Map.of());
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	@Test
	void echoReturnsTheRequest() throws Exception
	{
		JSONObject reply = server.send("S1", "{\"appId\":\"LCSERVER\",\"command\":\"echo\",\"x\":1}");
		assertEquals("PASS", reply.getString("response"));
		assertEquals("echo", reply.getString("responseFor"));
		assertEquals(1, reply.getJSONObject("responseData").getInt("x"));
	}

	@Test
	void startsWithoutDBCDXCfgAndRefusesATakenPort() throws Exception
	{
		// A separate folder and port, so deleting DBCDX.CFG does not touch the shared server's
		// folder.
		Path dir = LiveConnectServer.prepare("nodbcdx", 21191, Map.of());
		Files.delete(dir.resolve("DBCDX.CFG"));
		try (LiveConnectServer lcs = LiveConnectServer.start(dir))
		{
			assertEquals("PASS", lcs.send("S2", "{\"appId\":\"LCSERVER\",\"command\":\"echo\"}").getString("response"));
			assertTrue(lcs.activityLog().contains("Using work path:  /ppro/wrk/"));
		}

		// Prepared with the shared server's port, so its admin port (port plus 3000) is already
		// taken. The process is started directly, because start would wait for a listening line
		// that never comes.
		Path taken = LiveConnectServer.prepare("taken", server.port, Map.of());
		Process second = new ProcessBuilder(Programs.javaCommand("com.beltebex.liveconnect.LiveConnect")).directory(taken.toFile())
				.redirectErrorStream(true).redirectOutput(taken.resolve("console.log").toFile()).start();
		try
		{
			assertTrue(second.waitFor(60, TimeUnit.SECONDS), "a server that cannot listen ends");
			assertEquals(1, second.exitValue());
		}
		finally
		{
			// Ends the process if it is still alive after the wait, so a failed assertion does not
			// leave it running.
			second.destroyForcibly();
		}
		// The second server names its log after the same port, but writes it in its own folder.
		assertTrue(Files.readString(taken.resolve("logs/liveconnect-" + server.port + ".log")).contains("Could not open admin port " + server.adminPort));
	}

	@Test
	void featuresAndUnknownCommands() throws Exception
	{
		JSONObject features = server.send("S1", "{\"appId\":\"LCSERVER\",\"command\":\"listSupportedFeatures\"}");
		assertEquals("PASS", features.getString("response"));
		assertFalse(features.getJSONObject("responseData").getBoolean("encryptedCom"));

		JSONObject unknown = server.send("S1", "{\"appId\":\"LCSERVER\",\"command\":\"noSuchCommand\"}");
		assertEquals("FAIL", unknown.getString("response"));
		assertEquals("Unknown Command.", unknown.getString("responseMessage"));
	}
}
