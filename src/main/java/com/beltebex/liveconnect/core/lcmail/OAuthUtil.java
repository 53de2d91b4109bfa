/*
 * Runs OAuth2 sign-in for mail accounts by building form-encoded requests to the providers'
 * endpoints and turning their JSON replies into PASS responses or stored account settings. The
 * initiate methods return what the user needs to grant access: a consent URL for Google, or a user
 * code and verification URI for Microsoft. The complete methods then trade the returned code for
 * tokens, and storeAccount writes them as entries keyed by the email address through EmailManager.
 * The refresh methods later trade the stored refresh token for a new access token. Every provider
 * call goes through postForm, which turns any provider error into an IOException, and the class
 * keeps no state between calls.
 */
package com.beltebex.liveconnect.core.lcmail;

import com.beltebex.liveconnect.LiveConnect;
import com.beltebex.liveconnect.core.Request;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OAuth2 sign-in of mail accounts with Google (authorization code) and Microsoft (device code),
 * and the refresh of their access tokens. The provider endpoints are liveconnect.cfg settings
 * that default to the providers' own addresses:
 * oauth.google.authUrl, oauth.google.tokenUrl and oauth.microsoft.authority.
 */
public class OAuthUtil
{
	private static final String LOG_PREFIX = "OAuthUtil";
	private static final String GOOGLE = "google";
	private static final String MICROSOFT = "microsoft";
	private static final String GOOGLE_AUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth";
	private static final String GOOGLE_TOKEN_URL = "https://oauth2.googleapis.com/token";
	private static final String MICROSOFT_AUTHORITY = "https://login.microsoftonline.com";
	private static final String GOOGLE_SCOPE = "https://mail.google.com/";
	/**
	 * Scopes are separated by spaces. offline_access asks Microsoft for a refresh token, which
	 * storeAccount requires.
	 */
	private static final String MICROSOFT_SCOPE = "offline_access https://outlook.office.com/SMTP.Send https://outlook.office.com/IMAP.AccessAsUser.All";
	private static final String XOAUTH2 = "XOAUTH2";

	private OAuthUtil() {}

	/** PASS with the URL of Google's consent page for the request's account. */
	public static JSONObject initiateGoogleAuthorization(JSONObject jsonRequest) throws JSONException
	{
		// A LinkedHashMap keeps the parameters in the order they are put, so the encoded query
		// string is predictable.
		Map<String, String> mParams = new LinkedHashMap<String, String>();
		mParams.put("client_id", jsonRequest.getString("clientId"));
		mParams.put("redirect_uri", jsonRequest.getString("redirectUri"));
		mParams.put("response_type", "code");
		mParams.put("scope", GOOGLE_SCOPE);
		// Offline access with a forced consent prompt makes Google return a refresh token in the
		// later code exchange.
		mParams.put("access_type", "offline");
		mParams.put("prompt", "consent");
		// The state parameter carries the account's email address. Google returns it unchanged
		// with the code.
		mParams.put("state", jsonRequest.getString("email"));
		// The URL is the configured or default endpoint, then "?", then the encoded pairs, e.g.
		// "...auth?client_id=x&redirect_uri=...&response_type=code...".
		String sUrl = LiveConnect.getConfigSetting("oauth.google.authUrl", GOOGLE_AUTH_URL) + "?" + formEncode(mParams);

		JSONObject jsonData = new JSONObject();
		jsonData.put("authorizationUrl", sUrl);
		return passResponse("Open the authorization URL to grant access.", jsonData);
	}

	/** Trades the request's code for tokens and stores them with the account's settings. */
	public static JSONObject completeGoogleAuthorization(JSONObject jsonRequest) throws IOException, JSONException
	{
		String sEmail = jsonRequest.getString("email");
		String sClientId = jsonRequest.getString("clientId");
		String sClientSecret = jsonRequest.getString("clientSecret");

		Map<String, String> mParams = new LinkedHashMap<String, String>();
		mParams.put("grant_type", "authorization_code");
		mParams.put("code", jsonRequest.getString("code"));
		mParams.put("client_id", sClientId);
		mParams.put("client_secret", sClientSecret);
		mParams.put("redirect_uri", jsonRequest.getString("redirectUri"));
		// Google's token URL ignores the tenant, so null is passed.
		JSONObject jsonTokens = postForm(getTokenUrl(GOOGLE, null), mParams);

		storeAccount(sEmail, GOOGLE, sClientId, sClientSecret, null, jsonTokens);
		return passResponse("The account " + sEmail + " is authorized.", new JSONObject().put("email", sEmail));
	}

	/** Starts the device-code flow at the request's tenant. */
	public static JSONObject initiateMicrosoftAuthorization(Request crRequest) throws IOException, JSONException
	{
		JSONObject jsonRequest = crRequest.getOriginalRequest();
		Map<String, String> mParams = new LinkedHashMap<String, String>();
		mParams.put("client_id", jsonRequest.getString("clientId"));
		mParams.put("scope", MICROSOFT_SCOPE);
		JSONObject jsonDevice = postForm(getMicrosoftUrl(jsonRequest.getString("clientTenant"), "devicecode"), mParams);

		JSONObject jsonData = new JSONObject();
		// getString throws JSONException when the reply lacks a field. A missing expires_in
		// becomes 0 through optInt.
		jsonData.put("userCode", jsonDevice.getString("user_code"));
		jsonData.put("verificationUri", jsonDevice.getString("verification_uri"));
		jsonData.put("deviceCode", jsonDevice.getString("device_code"));
		jsonData.put("expiresIn", jsonDevice.optInt("expires_in"));
		return passResponse(jsonDevice.optString("message", "Enter the user code at the verification URI."), jsonData);
	}

	/** Trades the request's device code for tokens and stores them with the account's settings. */
	public static JSONObject completeMicrosoftAuthorization(Request crRequest) throws IOException, JSONException
	{
		JSONObject jsonRequest = crRequest.getOriginalRequest();
		String sEmail = jsonRequest.getString("email");
		String sClientId = jsonRequest.getString("clientId");
		// The secret is optional here and is stored as "" when absent. tradeRefreshToken then
		// leaves it out of the form.
		String sClientSecret = jsonRequest.optString("clientSecret", "");
		String sTenant = jsonRequest.getString("clientTenant");

		Map<String, String> mParams = new LinkedHashMap<String, String>();
		mParams.put("grant_type", "urn:ietf:params:oauth:grant-type:device_code");
		mParams.put("client_id", sClientId);
		mParams.put("device_code", jsonRequest.getString("deviceCode"));
		// If the user has not yet entered the code, the provider answers with an error, and
		// postForm throws before anything is stored.
		JSONObject jsonTokens = postForm(getTokenUrl(MICROSOFT, sTenant), mParams);

		storeAccount(sEmail, MICROSOFT, sClientId, sClientSecret, sTenant, jsonTokens);
		return passResponse("The account " + sEmail + " is authorized.", new JSONObject().put("email", sEmail));
	}

	/**
	 * Trades the refresh token of an outbound account for a new access token, stores the token
	 * and its expiration for the account, and returns the token.
	 */
	public static String refreshAccess(String sProvider, String sUser, String sTenant, String sClientId, String sClientSecret,
			String sRefreshToken, String sKey, String sInitVector) throws IOException
	{
		JSONObject jsonTokens = tradeRefreshToken(sProvider, sTenant, sClientId, sClientSecret, sRefreshToken);
		Properties propEntries = new Properties();
		// The access token is stored as the account's password.
		propEntries.setProperty(sUser + ".password", jsonTokens.getString("access_token"));
		propEntries.setProperty(sUser + ".tokenExpiration", getExpiration(jsonTokens));
		// The refresh token is replaced only when the provider issues a new one, otherwise the
		// stored one stays.
		if (jsonTokens.has("refresh_token"))
		{
			propEntries.setProperty(sUser + ".refreshToken", jsonTokens.getString("refresh_token"));
		}
		EmailManager.getInstance().updateAccountConfiguration(propEntries, false);
		EmailUtil.postLog("Refreshed the access token of " + sUser, LOG_PREFIX, 3);
		// The token is read from the same reply that was stored, so the caller and the settings
		// hold the same value.
		return jsonTokens.getString("access_token");
	}

	/** Trades the refresh token of an inbound account for a new access token and returns it. */
	public static String refreshInboundAccess(String sProvider, String sUser, String sTenant, String sClientId, String sClientSecret,
			String sRefreshToken) throws IOException
	{
		// Nothing is stored for inbound accounts, so the caller keeps the returned token itself.
		JSONObject jsonTokens = tradeRefreshToken(sProvider, sTenant, sClientId, sClientSecret, sRefreshToken);
		EmailUtil.postLog("Refreshed the inbound access token of " + sUser, LOG_PREFIX, 3);
		return jsonTokens.getString("access_token");
	}

	private static JSONObject tradeRefreshToken(String sProvider, String sTenant, String sClientId, String sClientSecret,
			String sRefreshToken) throws IOException
	{
		Map<String, String> mParams = new LinkedHashMap<String, String>();
		mParams.put("grant_type", "refresh_token");
		mParams.put("refresh_token", sRefreshToken);
		mParams.put("client_id", sClientId);
		if (sClientSecret != null && !sClientSecret.isEmpty())
		{
			mParams.put("client_secret", sClientSecret);
		}
		// Microsoft's refresh request repeats the scope; Google's carries none.
		if (MICROSOFT.equalsIgnoreCase(sProvider))
		{
			mParams.put("scope", MICROSOFT_SCOPE);
		}
		return postForm(getTokenUrl(sProvider, sTenant), mParams);
	}

	private static void storeAccount(String sEmail, String sProvider, String sClientId, String sClientSecret, String sTenant,
			JSONObject jsonTokens) throws IOException
	{
		Properties propEntries = new Properties();
		propEntries.setProperty(sEmail + ".uid", sEmail);
		propEntries.setProperty(sEmail + ".oauthProvider", sProvider);
		propEntries.setProperty(sEmail + ".clientId", sClientId);
		propEntries.setProperty(sEmail + ".clientSecret", sClientSecret);
		// Throws JSONException when the reply holds no refresh token. The entries are written only
		// after all of them are built, so a failure stores nothing.
		propEntries.setProperty(sEmail + ".refreshToken", jsonTokens.getString("refresh_token"));
		propEntries.setProperty(sEmail + ".password", jsonTokens.getString("access_token"));
		propEntries.setProperty(sEmail + ".tokenExpiration", getExpiration(jsonTokens));
		// Marks the account to authenticate with the XOAUTH2 mechanism, using the access token
		// held in its password entry.
		propEntries.setProperty(sEmail + ".auth_mechanisms", XOAUTH2);
		if (sTenant != null)
		{
			propEntries.setProperty(sEmail + ".clientTenant", sTenant);
		}
		EmailManager.getInstance().updateAccountConfiguration(propEntries, true);
		EmailUtil.postLog("Stored the " + sProvider + " authorization of " + sEmail, LOG_PREFIX, 3);
	}

	private static String getExpiration(JSONObject jsonTokens)
	{
		// The expiration is now plus expires_in seconds, defaulting to 3600. For example,
		// expires_in 3599 gives an ISO-8601 instant 59 min 59 s ahead, which EmailUtil.hasExpired
		// parses.
		return Instant.now().plusSeconds(jsonTokens.optLong("expires_in", 3600)).toString();
	}

	private static String getTokenUrl(String sProvider, String sTenant) throws IOException
	{
		// Provider names compare ignoring case, so "Google" and "GOOGLE" both match.
		if (GOOGLE.equalsIgnoreCase(sProvider))
		{
			return LiveConnect.getConfigSetting("oauth.google.tokenUrl", GOOGLE_TOKEN_URL);
		}
		if (MICROSOFT.equalsIgnoreCase(sProvider))
		{
			return getMicrosoftUrl(sTenant, "token");
		}
		// Any other provider name ends the request with an IOException before any network call.
		throw new IOException("Unknown OAuth provider: " + sProvider);
	}

	private static String getMicrosoftUrl(String sTenant, String sEndpoint)
	{
		// The tenant is URL-encoded so that it stays one path segment.
		return LiveConnect.getConfigSetting("oauth.microsoft.authority", MICROSOFT_AUTHORITY) + "/"
				+ URLEncoder.encode(sTenant, StandardCharsets.UTF_8) + "/oauth2/v2.0/" + sEndpoint;
	}

	private static JSONObject passResponse(String sMessage, JSONObject jsonData)
	{
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("response", "PASS");
		jsonResponse.put("responseMessage", sMessage);
		jsonResponse.put("responseData", jsonData);
		return jsonResponse;
	}

	/** Posts a form and returns the JSON reply; a provider error becomes an IOException with its message. */
	private static JSONObject postForm(String sUrl, Map<String, String> mParams) throws IOException
	{
		HttpRequest request = HttpRequest.newBuilder(URI.create(sUrl))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.header("Accept", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(formEncode(mParams)))
				.build();
		HttpResponse<String> response;
		try
		{
			response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		}
		catch (InterruptedException e)
		{
			// The interrupt becomes an IOException, so callers handle it like any other failed
			// call.
			throw new IOException("Interrupted while calling " + sUrl);
		}

		JSONObject jsonReply;
		try
		{
			// The body is parsed before the status is checked, so an error reply in JSON still
			// yields the provider's own error text.
			jsonReply = new JSONObject(response.body());
		}
		catch (JSONException e)
		{
			throw new IOException("The provider answered " + response.statusCode() + " without JSON.");
		}
		// A 200 reply that carries an "error" key also fails. For example, 400 with
		// {"error":"invalid_grant","error_description":"expired"} becomes "invalid_grant:
		// expired", and a JSON reply without "error" becomes "HTTP 400: ".
		if (response.statusCode() != 200 || jsonReply.has("error"))
		{
			throw new IOException(jsonReply.optString("error", "HTTP " + response.statusCode()) + ": "
					+ jsonReply.optString("error_description", ""));
		}
		return jsonReply;
	}

	private static String formEncode(Map<String, String> mParams)
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : mParams.entrySet())
		{
			// An ampersand goes before every pair but the first.
			if (sb.length() > 0)
			{
				sb.append('&');
			}
			// URLEncoder turns spaces into "+", which form decoding reads back as spaces, so the
			// space-separated scopes arrive intact.
			sb.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}
}
