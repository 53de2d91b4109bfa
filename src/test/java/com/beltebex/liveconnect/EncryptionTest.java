/*
 * Makes two RSA key pairs with openssl, each private key encrypted under its own passphrase, and
 * starts a server that holds the server's private key and the client's public key under the key
 * name t1. The client side uses AdvancedClient with the key directory and the client passphrase,
 * so requests and replies travel encrypted under t1. The server gets its passphrase from
 * key.t1.phrase, which is stored encrypted by Crypto.encryptPropertyValue.
 */
package com.beltebex.liveconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltebex.liveconnect.core.AdvancedClient;
import com.beltebex.liveconnect.core.lcmail.Crypto;
import com.beltebex.liveconnect.testsupport.LiveConnectServer;
import com.beltebex.liveconnect.testsupport.Programs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Requests encrypted with RSA keys made as the README says, through AdvancedClient. */
class EncryptionTest
{
	private static LiveConnectServer server;
	private static Path keys;

	@BeforeAll
	static void start() throws Exception
	{
		keys = LiveConnectServer.PROJECT.resolve("target/test-runs/keys");
		Programs.deleteTree(keys);
		Files.createDirectories(keys);
		for (String who : new String[] { "server", "client" })
		{
			// genpkey with -aes-256-cbc writes an encrypted PKCS#8 PEM, the ENCRYPTED form that
			// KEY_PATTERN in SecurityUtil matches.
			assertEquals(0, Programs.run(keys, null, "openssl", "genpkey", "-algorithm", "RSA", "-pkeyopt", "rsa_keygen_bits:2048",
					"-aes-256-cbc", "-pass", "pass:" + who + "phrase", "-out", who + "Key.t1.pem").exitCode);
			// pkey -pubout writes the "BEGIN PUBLIC KEY" form that PUB_KEY_PATTERN reads.
			assertEquals(0, Programs.run(keys, null, "openssl", "pkey", "-in", who + "Key.t1.pem", "-passin", "pass:" + who + "phrase",
					"-pubout", "-out", who + "Key_pub.t1.pem").exitCode);
		}
		// The passphrase is stored encrypted, with the sample key and vector of the shipped liveconnect.cfg.
		String phrase = Crypto.encryptPropertyValue("serverphrase", "SampleKey16Chars", "SampleIV16Chars!");
		// key.names lists t1, and the key files below are copied under t1 names.
		Path dir = LiveConnectServer.prepare("encrypted", 21091, Map.of("key.names", "t1", "key.t1.phrase", phrase));
		Files.copy(keys.resolve("serverKey.t1.pem"), dir.resolve("serverKey.t1.pem"));
		Files.copy(keys.resolve("clientKey_pub.t1.pem"), dir.resolve("clientKey_pub.t1.pem"));
		server = LiveConnectServer.start(dir);
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	@Test
	void advancedClientTalksEncrypted() throws Exception
	{
		Properties props = new Properties();
		props.setProperty("KEY.PATH", keys.toString());
		props.setProperty("KEY.NAMES", "t1");
		props.setProperty("KEY.t1.PHRASE", "clientphrase");
		// No log file is given; the properties supply the key path, the key name and the client
		// passphrase.
		AdvancedClient client = new AdvancedClient("127.0.0.1", server.port, "E1", null, props);

		// 3200 bytes; a 2048-bit key encrypts at most 256 - 11 = 245 bytes per block, so this
		// needs 14 blocks.
		String longText = "many RSA blocks ".repeat(200);
		JSONObject echo = client.processRequest(new JSONObject().put("appId", "LCSERVER").put("command", "echo").put("text", longText), false);
		assertEquals("PASS", echo.getString("response"));
		assertEquals(longText, echo.getJSONObject("responseData").getString("text"));
		JSONObject order = client.processRequest(new JSONObject("{\"appId\":\"ORDERS\",\"command\":\"getOrder\",\"id\":9}"), false);
		assertEquals("PASS", order.getString("response"));
		assertEquals(9, order.getJSONObject("responseData").getInt("id"));

		// The transaction log shows the decrypted request, and the activity log records
		// isEncrypted true for session E1.
		server.waitForLog("Response was encrypted.", 5000);
		server.waitForLog("logs/liveconnect-transaction-21091.log", "{\"appId\":\"ORDERS\",\"id\":9,\"command\":\"getOrder\"}", 5000);
		assertTrue(server.activityLog().contains("\"isEncrypted\":true,\"sessionId\":\"E1\""));
	}

	/** Unencrypted: the reply is logged without secrets, and a bare log file name (as the README's program takes it) is written. */
	@Test
	void advancedClientLogsWithoutSecretsToAnyFileName() throws Exception
	{
		Path log = server.dir.resolve("logs/advanced-client.log");
		// An unencrypted client that writes its log to a full path.
		new AdvancedClient("127.0.0.1", server.port, "E3", log.toString(), 5)
				.processRequest(new JSONObject("{\"appId\":\"LCSERVER\",\"command\":\"echo\",\"userPassword\":\"s3cr3t\"}"), false);
		assertTrue(Files.readString(log).contains("Received response: "), Files.readString(log));
		assertFalse(Files.readString(log).contains("s3cr3t"), Files.readString(log));

		// An empty properties file gives the program no keys.
		Files.writeString(server.dir.resolve("no-keys.properties"), "");
		// The arguments are host, port, session, request, properties file and a bare log file
		// name, which lands in the working directory.
		Programs.Result result = Programs.runJava(server.dir, null, "com.beltebex.liveconnect.core.AdvancedClient", "127.0.0.1", String.valueOf(server.port), "E4",
				"{\"appId\":\"LCSERVER\",\"command\":\"echo\"}", "no-keys.properties", "advanced-client.log");
		assertTrue(result.output.contains("RESPONSE:{\"response\":\"PASS\""), result.output);
		assertTrue(Files.exists(server.dir.resolve("advanced-client.log")));
	}

	@Test
	void encryptedRequestsWithoutAKeyAreRefused() throws Exception
	{
		// isEncrypted with the key "nope", which is not in key.names.
		String request = "{\"sessionId\":\"E2\",\"LC_CLIENT\":\"core\",\"isEncrypted\":true,\"key\":\"nope\",\"originalRequest\":\"AAAA\"}";
		assertEquals("FAIL", new JSONObject(LiveConnectServer.sendLine(server.port, request)).getString("response"));
		server.waitForLog("An encrypted request specified an unsupported key.", 5000);

		// A server with no keys refuses any encrypted request and logs a different line.
		try (LiveConnectServer noKeys = LiveConnectServer.start("nokeys", 21101, Map.of()))
		{
			assertEquals("FAIL", new JSONObject(LiveConnectServer.sendLine(noKeys.port, request)).getString("response"));
			noKeys.waitForLog("An encrypted request was made, but this system has no keys loaded.", 5000);
		}
	}
}
