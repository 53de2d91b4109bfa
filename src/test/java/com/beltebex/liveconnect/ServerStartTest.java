package com.beltebex.liveconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.beltebex.liveconnect.testsupport.LiveConnectServer;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server started from the shipped configuration answers LCSERVER requests. */
class ServerStartTest
{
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
