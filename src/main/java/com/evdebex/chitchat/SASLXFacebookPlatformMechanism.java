/*
 * Runs in two steps under Smack: authenticate keeps the key and token and sends an auth element
 * with no initial response, and challengeReceived answers the server's single challenge. Only
 * method and nonce are read from the challenge and echoed back. The reply is form-encoded, then
 * Base64-encoded on one line.
 */
package com.evdebex.chitchat;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.Base64;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * The X-FACEBOOK-PLATFORM SASL mechanism: the user name is the API key, the password the session's access
 * token. It answers the server's challenge with method, nonce, access_token, api_key, call_id and v.
 */
public class SASLXFacebookPlatformMechanism extends SASLMechanism {

	private String apiKey;
	private String accessToken;

	public SASLXFacebookPlatformMechanism(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	@Override
	protected String getName() {
		return "X-FACEBOOK-PLATFORM";
	}

	@Override
	public void authenticate(String username, String host, String password) throws IOException, XMPPException {
		apiKey = username;
		accessToken = password;
		getSASLAuthentication().send(new AuthMechanism(getName(), null));
	}

	@Override
	public void challengeReceived(String challenge) throws IOException {
		String method = null;
		String nonce = null;
		for (String pair : new String(Base64.decode(challenge), "UTF-8").split("&")) {
			// The limit of 2 keeps any = inside a value; a pair with no = is skipped, and a
			// repeated key keeps its last value.
			String[] kv = pair.split("=", 2);
			if (kv.length == 2 && kv[0].equals("method")) {
				method = URLDecoder.decode(kv[1], "UTF-8");
			} else if (kv.length == 2 && kv[0].equals("nonce")) {
				nonce = URLDecoder.decode(kv[1], "UTF-8");
			}
		}
		// A challenge lacking method or nonce leaves it null, and URLEncoder.encode then throws
		// NullPointerException. call_id is the current time in milliseconds.
		String response = "method=" + URLEncoder.encode(method, "UTF-8") + "&nonce=" + URLEncoder.encode(nonce, "UTF-8")
				+ "&access_token=" + URLEncoder.encode(accessToken, "UTF-8") + "&api_key=" + URLEncoder.encode(apiKey, "UTF-8")
				+ "&call_id=" + System.currentTimeMillis() + "&v=1.0";
		getSASLAuthentication().send(new Response(Base64.encodeBytes(response.getBytes("UTF-8"), Base64.DONT_BREAK_LINES)));
	}
}
