/*
 * Push token update body pairing the old token, sent as "token", with the new token and a fixed
 * app version.
 */
package com.lorrenix.proapp.entities.requests;

public class UpdatePushTokenRequest {

	private final String appVersion;

	private final String token;

	private final String newToken;

	public UpdatePushTokenRequest(String oldToken, String newToken) {
		this.appVersion = "2.7.10";
		this.token = oldToken;
		this.newToken = newToken;
	}

}
