/*
 * Starts a local OAuth provider server on port 26080, a GreenMail server and a mail-enabled server
 * whose Google and Microsoft endpoints point at that provider server. Sign-in runs through the
 * OAUTHUTIL commands on the main port: beginAuthorization returns an authorization URL or a device
 * code, and finishAuthorization exchanges the code. The finish step writes the client credentials
 * and tokens into lcmail-accounts.cfg, which the tests read back and decrypt with KEY and IV. The
 * last test backdates token expiry to check that a send and a receive each cause exactly one
 * refresh.
 */
package com.beltebex.liveconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltebex.liveconnect.core.Client;
import com.beltebex.liveconnect.core.lcmail.Crypto;
import com.beltebex.liveconnect.core.lcmail.EmailUtil;
import com.beltebex.liveconnect.testsupport.GreenMail;
import com.beltebex.liveconnect.testsupport.LiveConnectServer;
import com.beltebex.liveconnect.testsupport.Programs;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.OAuthProviders;

/** OAuth sign-in of mail accounts through the main port, against the providers' stand-in. */
class OAuthTest
{
	/**
	 * Key and IV that decrypted() uses on the values the server stores.
	 */
	private static final String KEY = "SampleKey16Chars";
	private static final String IV = "SampleIV16Chars!";
	private static OAuthProviders providers;
	private static GreenMail mail;
	private static LiveConnectServer server;

	@BeforeAll
	static void start() throws Exception
	{
		providers = new OAuthProviders(26080);
		mail = new GreenMail(26625, null);
		server = LiveConnectServer.start("oauth", 21141, Map.of("lcmail.enabled", "true",
				"oauth.google.authUrl", "http://127.0.0.1:26080/o/oauth2/v2/auth", "oauth.google.tokenUrl", "http://127.0.0.1:26080/token",
				"oauth.microsoft.authority", "http://127.0.0.1:26080"));
		// Accounts send through GreenMail's SMTP port by default, and the inbound file starts
		// empty until the refresh test writes an account into it.
		Files.writeString(server.dir.resolve("lcmail-accounts.cfg"), "*.host=127.0.0.1\n*.port=" + mail.smtpPort + "\n");
		Files.writeString(server.dir.resolve("lcmail-accounts-inbound.cfg"), "");
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
		mail.close();
		providers.stop();
	}

	/**
	 * Builds the request by string concatenation. The client id and secret are derived from the
	 * email so each account's stored values can be checked. The more argument is pasted as is, so
	 * it must start with a comma.
	 */
	private static JSONObject oauth(String command, String provider, String email, String more) throws Exception
	{
		return server.send("OA", "{\"appId\":\"OAUTHUTIL\",\"command\":\"" + command + "\",\"provider\":\"" + provider + "\",\"email\":\"" + email
				+ "\",\"clientId\":\"cid-" + email + "\",\"clientSecret\":\"csecret-" + email + "\"" + more + "}");
	}

	/** Google's consent page as a browser would open it: the code comes back in the redirect. */
	private static String consent(String authorizationUrl) throws Exception
	{
		// Redirects are not followed, so the 302 and its Location header can be read.
		HttpURLConnection connection = (HttpURLConnection) new URL(authorizationUrl).openConnection();
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		String location = connection.getHeaderField("Location");
		// Keeps the text between code= and the next &, then URL-decodes it:
		// "...callback?code=ab%2Fc&state=x" gives "ab/c".
		return URLDecoder.decode(location.replaceAll(".*[?&]code=([^&]*).*", "$1"), StandardCharsets.UTF_8);
	}

	private static Map<String, String> accounts() throws Exception
	{
		return Programs.readProperties(server.dir.resolve("lcmail-accounts.cfg"));
	}

	private static String decrypted(Map<String, String> props, String key)
	{
		// Asserts the stored value is in encrypted form before decrypting, so a plain value fails
		// the test.
		assertTrue(Crypto.isEncrypted(props.get(key)), key);
		return Crypto.decryptPropertyValue(props.get(key), KEY, IV);
	}

	/** Signs the account in with Google and returns its stored settings. */
	private static Map<String, String> googleSignIn(String email) throws Exception
	{
		String redirect = ",\"redirectUri\":\"http://127.0.0.1/callback\"";
		JSONObject begin = oauth("beginAuthorization", "google", email, redirect);
		assertEquals("PASS", begin.getString("response"));
		String url = begin.getJSONObject("responseData").getString("authorizationUrl");
		// The @ is percent-encoded as %40, and the scope asks for mail.google.com access.
		assertTrue(url.startsWith("http://127.0.0.1:26080/o/oauth2/v2/auth?client_id=cid-" + email.replace("@", "%40")
				+ "&redirect_uri=http%3A%2F%2F127.0.0.1%2Fcallback&response_type=code&scope=https%3A%2F%2Fmail.google.com%2F"), url);
		assertTrue(url.contains("&state=" + email.replace("@", "%40")), url);

		// The finish call repeats the same redirect URI and passes the code from the consent
		// redirect.
		JSONObject finish = oauth("finishAuthorization", "google", email, redirect + ",\"code\":\"" + consent(url) + "\"");
		assertEquals("PASS", finish.getString("response"), finish.toString());
		return accounts();
	}

	@Test
	void googleSignInStoresTheAccountsTokens() throws Exception
	{
		Map<String, String> stored = googleSignIn("g1@localhost");
		assertEquals("google", stored.get("g1@localhost.oauthProvider"));
		assertEquals("XOAUTH2", stored.get("g1@localhost.auth_mechanisms"));
		assertEquals("cid-g1@localhost", decrypted(stored, "g1@localhost.clientId"));
		assertEquals("csecret-g1@localhost", decrypted(stored, "g1@localhost.clientSecret"));
		// The stored password is the access token the provider issued most recently.
		assertEquals(providers.getLastAccessToken(), decrypted(stored, "g1@localhost.password"));
		assertTrue(decrypted(stored, "g1@localhost.refreshToken").startsWith("refresh-"));
		assertFalse(EmailUtil.hasExpired(stored.get("g1@localhost.tokenExpiration")));

		String log = server.transactionLog();
		// None of the secret, access token or refresh token values appear in the transaction log.
		assertFalse(log.contains("csecret-") || log.contains("access-") || log.contains("refresh-"), log);
	}

	@Test
	void microsoftDeviceCodeSignIn() throws Exception
	{
		String tenant = ",\"clientTenant\":\"contoso\"";
		JSONObject begin = oauth("beginAuthorization", "microsoft", "m1@localhost", tenant);
		assertEquals("PASS", begin.getString("response"));
		JSONObject data = begin.getJSONObject("responseData");
		String deviceCode = data.getString("deviceCode");

		String finishRequest = tenant + ",\"deviceCode\":\"" + deviceCode + "\"";
		// Polling before the user code is confirmed must give ERROR with authorization_pending.
		JSONObject early = oauth("finishAuthorization", "microsoft", "m1@localhost", finishRequest);
		assertEquals("ERROR", early.getString("response"));
		assertTrue(early.getString("responseMessage").contains("authorization_pending"));

		// Opening the verification URI with the user code confirms it, after which the same finish
		// request passes.
		URL verification = new URL(data.getString("verificationUri") + "?user_code=" + data.getString("userCode"));
		assertEquals(200, ((HttpURLConnection) verification.openConnection()).getResponseCode());
		assertEquals("PASS", oauth("finishAuthorization", "microsoft", "m1@localhost", finishRequest).getString("response"));
		Map<String, String> stored = accounts();
		assertEquals("microsoft", stored.get("m1@localhost.oauthProvider"));
		assertEquals("contoso", decrypted(stored, "m1@localhost.clientTenant"));
		assertEquals(providers.getLastAccessToken(), decrypted(stored, "m1@localhost.password"));
		assertFalse(server.transactionLog().contains(deviceCode));
	}

	@Test
	void unknownProvidersAndCommands() throws Exception
	{
		JSONObject provider = oauth("beginAuthorization", "yahoo", "y@localhost", "");
		assertEquals("FAIL", provider.getString("response"));
		assertEquals("Unknown provider. ", provider.getString("responseMessage"));
		// An unknown command gives UNSUPPORTED, unlike the FAIL for an unknown provider.
		assertEquals("UNSUPPORTED", oauth("revoke", "google", "y@localhost", "").getString("response"));
	}

	@Test
	void googleAuthPageCarriesTheCode() throws Exception
	{
		// Raises the activity log level to 6 for this request, and it is set back to 4 before the
		// assertions run.
		assertEquals(List.of("PASS", "OK"), server.admin("login[admin,PASSWORD_PLACEHOLDER]", "setLogLevel[6]"));
		JSONObject reply = server.send("GA", "{\"appId\":\"LCSERVER\",\"command\":\"googleAuth\",\"code\":\"4/abc\"}");
		server.admin("login[admin,PASSWORD_PLACEHOLDER]", "setLogLevel[4]");
		assertFalse(server.activityLog().contains("4/abc"), "not logged at level 6 either");
		assertEquals("PASS", reply.getString("response"));
		JSONObject data = reply.getJSONObject("responseData");
		assertEquals("4/abc", data.getString("googleResponseCode"));
		assertEquals("Your authorization code is: 4/abc", new String(Base64.getDecoder().decode(data.getString("googleResponse"))));
		assertEquals("googleResponse", data.getJSONObject("lcResponseMetadata").getString("contentAttribute"));
		// The response metadata is placed inside responseData, not at the top level.
		assertFalse(reply.has("lcResponseMetadata"));
		assertFalse(server.transactionLog().contains("googleAuth"));
	}

	@Test
	void expiredTokensAreRefreshedForSendingAndReceiving() throws Exception
	{
		Map<String, String> stored = googleSignIn("oasend@localhost");
		Properties accounts = new Properties();
		accounts.putAll(stored);
		// An expiry in 2001 makes the token expired; Properties.store rewrites the whole file with
		// every other value as read.
		accounts.setProperty("oasend@localhost.tokenExpiration", "2001-01-01T00:00:00Z");
		try (FileOutputStream out = new FileOutputStream(server.dir.resolve("lcmail-accounts.cfg").toFile()))
		{
			accounts.store(out, null);
		}
		// The refresh count is taken before the send, which must raise it by exactly one and store
		// a new access token with a future expiry.
		int refreshes = providers.getRefreshCount();
		new Client("127.0.0.1", server.port + 1000, "OA", null, 60).processRequest(new JSONObject(
				"{\"appId\":\"LCMAILSERVER\",\"command\":\"send\",\"from\":\"oasend@localhost\",\"to\":[\"oarcpt@localhost\"],\"subject\":\"OAuth\",\"message\":\"x\"}"), false);
		assertEquals("OAuth", mail.waitForMessages("oarcpt@localhost", "x", 1).get(0).getSubject());
		assertEquals(refreshes + 1, providers.getRefreshCount());
		Map<String, String> refreshed = accounts();
		assertEquals(providers.getLastAccessToken(), decrypted(refreshed, "oasend@localhost.password"));
		assertFalse(EmailUtil.hasExpired(refreshed.get("oasend@localhost.tokenExpiration")));

		// A second sign-in provides a refresh token, written in plain text to the inbound file.
		// The password is stale and the expiry is past, so the run must refresh before its IMAP
		// login.
		String refreshToken = decrypted(googleSignIn("oarecv@localhost"), "oarecv@localhost.refreshToken");
		Files.writeString(server.dir.resolve("lcmail-accounts-inbound.cfg"), String.join("\n", "oarecv@localhost.uid=oarecv@localhost",
				"oarecv@localhost.password=stale", "oarecv@localhost.inboundHost=127.0.0.1", "oarecv@localhost.inboundProtocol=imap",
				"oarecv@localhost.inboundPort=" + mail.imapPort, "oarecv@localhost.inboxFile=oauth-inbox.txt",
				"oarecv@localhost.oauthProvider=google", "oarecv@localhost.clientId=cid-oarecv@localhost",
				"oarecv@localhost.clientSecret=csecret-oarecv@localhost", "oarecv@localhost.refreshToken=" + refreshToken,
				"oarecv@localhost.tokenExpiration=2001-01-01T00:00:00Z", ""));
		MimeMessage incoming = new MimeMessage(Session.getInstance(new Properties()));
		incoming.setFrom(new InternetAddress("someone@localhost"));
		incoming.setRecipients(Message.RecipientType.TO, "oarecv@localhost");
		incoming.setSubject("Inbound OAuth");
		incoming.setText("hello");
		mail.deliver(incoming);
		refreshes = providers.getRefreshCount();
		new Client("127.0.0.1", server.port + 1000, "OA", null, 60).processRequest(
				new JSONObject("{\"appId\":\"LCMAILSERVER\",\"command\":\"receive\"}"), false);
		// Waits up to 30 s for the run's completion line before reading the export file.
		server.waitForLog("logs/liveconnect-21141-lcmail-server.log", "Completed run with status: COMPLETED", 30000);
		assertTrue(Files.readString(server.dir.resolve("oauth-inbox.txt")).contains("[Subject] Inbound OAuth"));
		assertEquals(refreshes + 1, providers.getRefreshCount());
	}
}
