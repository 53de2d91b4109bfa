/*
 * One handler routes every request by path, merging form fields from the POST body over those in
 * the query, and keeps its grants in concurrent maps. An authorization code is removed on first
 * use, a device code stays until it is traded after approval, and refresh tokens are kept for
 * good. A missing parameter throws and comes back as a 400 invalid_request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * STAND-IN for the OAuth2 sign-in services of Google and Microsoft, which can't be had here: a
 * small HTTP server on this machine that answers the endpoints as LiveConnect's OAuthUtil calls
 * them and issues tokens it makes itself. Point OAuthUtil at it with the liveconnect.cfg settings
 * oauth.google.authUrl=http://127.0.0.1:PORT/o/oauth2/v2/auth, oauth.google.tokenUrl=
 * http://127.0.0.1:PORT/token and oauth.microsoft.authority=http://127.0.0.1:PORT.
 * <ul>
 * <li>GET /o/oauth2/v2/auth: the consent page; it issues a code and redirects to redirect_uri with
 * code and state.</li>
 * <li>POST /token: trades an authorization code or a refresh token (Google).</li>
 * <li>POST /{tenant}/oauth2/v2.0/devicecode: starts a device-code sign-in (Microsoft).</li>
 * <li>GET /devicelogin?user_code=...: the verification page; visiting it approves the device.</li>
 * <li>POST /{tenant}/oauth2/v2.0/token: trades an approved device code or a refresh token.</li>
 * </ul>
 * Start it with: java -cp ... standin.OAuthProviders PORT
 */
public class OAuthProviders
{
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final long EXPIRES_IN = 3599;

	private final HttpServer server;
	/** Authorization codes: code -> client id. */
	private final Map<String, String> mCodes = new ConcurrentHashMap<String, String>();
	/** Device codes: device code -> user code; a user code is approved when it is in mApproved. */
	private final Map<String, String> mDeviceCodes = new ConcurrentHashMap<String, String>();
	private final Map<String, Boolean> mApproved = new ConcurrentHashMap<String, Boolean>();
	/** Refresh tokens: token -> client id. */
	private final Map<String, String> mRefreshTokens = new ConcurrentHashMap<String, String>();
	private volatile int iRefreshCount;
	private volatile String sLastAccessToken;

	public OAuthProviders(int iPort) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", iPort), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException
	{
		int iPort = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		new OAuthProviders(iPort);
		System.out.println("OAuth provider stand-in listening on http://127.0.0.1:" + iPort);
	}

	/** How many refresh-token grants were answered. */
	public int getRefreshCount()
	{
		return iRefreshCount;
	}

	public String getLastAccessToken()
	{
		return sLastAccessToken;
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String sPath = exchange.getRequestURI().getPath();
			Map<String, String> mParams = parseForm(exchange.getRequestURI().getRawQuery());
			if ("POST".equals(exchange.getRequestMethod()))
			{
				mParams.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}

			if (sPath.equals("/o/oauth2/v2/auth"))
			{
				consent(exchange, mParams);
			}
			else if (sPath.equals("/devicelogin"))
			{
				// Any GET with a known user_code approves at once, unlike Microsoft's page, where
				// the user must enter the code and sign in.
				boolean isKnown = mDeviceCodes.containsValue(mParams.getOrDefault("user_code", ""));
				if (isKnown)
				{
					mApproved.put(mParams.get("user_code"), true);
				}
				send(exchange, isKnown ? 200 : 404, "text/plain", isKnown ? "The device is approved." : "Unknown user code.");
			}
			else if (sPath.endsWith("/oauth2/v2.0/devicecode"))
			{
				deviceCode(exchange, mParams);
			}
			else if (sPath.equals("/token") || sPath.endsWith("/oauth2/v2.0/token"))
			{
				token(exchange, mParams);
			}
			else
			{
				send(exchange, 404, "text/plain", "Not found");
			}
		}
		catch (RuntimeException e)
		{
			error(exchange, "invalid_request", String.valueOf(e.getMessage()));
		}
	}

	private void consent(HttpExchange exchange, Map<String, String> mParams) throws IOException
	{
		// Issues a code with no sign-in and no check of redirect_uri or scope, unlike Google,
		// which makes the user sign in and accepts only registered redirect URIs.
		String sCode = newToken("code");
		mCodes.put(sCode, required(mParams, "client_id"));
		String sLocation = required(mParams, "redirect_uri") + "?code=" + encode(sCode) + "&state=" + encode(mParams.getOrDefault("state", ""));
		exchange.getResponseHeaders().add("Location", sLocation);
		send(exchange, 302, "text/plain", "Access granted. Authorization code: " + sCode);
	}

	private void deviceCode(HttpExchange exchange, Map<String, String> mParams) throws IOException
	{
		required(mParams, "client_id");
		String sDeviceCode = newToken("device");
		String sUserCode = Integer.toString(100000 + RANDOM.nextInt(900000));
		mDeviceCodes.put(sDeviceCode, sUserCode);
		String sHost = exchange.getRequestHeaders().getFirst("Host");
		JSONObject json = new JSONObject();
		json.put("device_code", sDeviceCode);
		json.put("user_code", sUserCode);
		json.put("verification_uri", "http://" + sHost + "/devicelogin");
		json.put("expires_in", 900);
		json.put("interval", 5);
		json.put("message", "To sign in, open http://" + sHost + "/devicelogin and enter the code " + sUserCode + ".");
		send(exchange, 200, "application/json", json.toString());
	}

	private void token(HttpExchange exchange, Map<String, String> mParams) throws IOException
	{
		String sClientId = required(mParams, "client_id");
		String sGrantType = required(mParams, "grant_type");
		if (sGrantType.equals("authorization_code"))
		{
			if (!sClientId.equals(mCodes.remove(required(mParams, "code"))))
			{
				error(exchange, "invalid_grant", "The authorization code is unknown or was used already.");
				return;
			}
		}
		else if (sGrantType.equals("urn:ietf:params:oauth:grant-type:device_code"))
		{
			String sUserCode = mDeviceCodes.get(required(mParams, "device_code"));
			if (sUserCode == null)
			{
				error(exchange, "expired_token", "The device code is unknown.");
				return;
			}
			if (!mApproved.containsKey(sUserCode))
			{
				error(exchange, "authorization_pending", "The user has not yet signed in at the verification page.");
				return;
			}
			mDeviceCodes.remove(mParams.get("device_code"));
		}
		else if (sGrantType.equals("refresh_token"))
		{
			if (!sClientId.equals(mRefreshTokens.get(required(mParams, "refresh_token"))))
			{
				error(exchange, "invalid_grant", "The refresh token is unknown.");
				return;
			}
			iRefreshCount++;
		}
		else
		{
			error(exchange, "unsupported_grant_type", sGrantType);
			return;
		}

		JSONObject json = new JSONObject();
		sLastAccessToken = newToken("access");
		json.put("access_token", sLastAccessToken);
		json.put("token_type", "Bearer");
		json.put("expires_in", EXPIRES_IN);
		// A refresh grant gets no new refresh token here, unlike Microsoft's token endpoint, which
		// returns a new one.
		if (!sGrantType.equals("refresh_token"))
		{
			String sRefreshToken = newToken("refresh");
			mRefreshTokens.put(sRefreshToken, sClientId);
			json.put("refresh_token", sRefreshToken);
		}
		send(exchange, 200, "application/json", json.toString());
	}

	private static String required(Map<String, String> mParams, String sName)
	{
		String sValue = mParams.get(sName);
		if (sValue == null || sValue.isEmpty())
		{
			throw new IllegalArgumentException("Missing parameter: " + sName);
		}
		return sValue;
	}

	private static String newToken(String sKind)
	{
		byte[] baRandom = new byte[24];
		RANDOM.nextBytes(baRandom);
		return sKind + "-" + Base64.getUrlEncoder().withoutPadding().encodeToString(baRandom);
	}

	private static void error(HttpExchange exchange, String sError, String sDescription) throws IOException
	{
		send(exchange, 400, "application/json", new JSONObject().put("error", sError).put("error_description", sDescription).toString());
	}

	private static void send(HttpExchange exchange, int iStatus, String sType, String sBody) throws IOException
	{
		byte[] baBody = sBody.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", sType);
		exchange.sendResponseHeaders(iStatus, baBody.length);
		try (OutputStream os = exchange.getResponseBody())
		{
			os.write(baBody);
		}
	}

	private static Map<String, String> parseForm(String sForm)
	{
		Map<String, String> mParams = new HashMap<String, String>();
		if (sForm != null && !sForm.isEmpty())
		{
			for (String sPair : sForm.split("&"))
			{
				int iEquals = sPair.indexOf('=');
				String sKey = iEquals < 0 ? sPair : sPair.substring(0, iEquals);
				String sValue = iEquals < 0 ? "" : sPair.substring(iEquals + 1);
				mParams.put(URLDecoder.decode(sKey, StandardCharsets.UTF_8), URLDecoder.decode(sValue, StandardCharsets.UTF_8));
			}
		}
		return mParams;
	}

	private static String encode(String s)
	{
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
