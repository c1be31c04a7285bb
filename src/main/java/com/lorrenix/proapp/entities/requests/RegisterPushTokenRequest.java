/*
 * Push token registration body with fixed app version, app type and OS values beside the given
 * token.
 */
package com.lorrenix.proapp.entities.requests;

public class RegisterPushTokenRequest {

	private final String appVersion;

	private final String appType;

	private final String os;

	private final String token;

	public RegisterPushTokenRequest(String token) {
		this.appVersion = "2.7.10";
		this.appType = "pro";
		this.os = "android";
		this.token = token;
	}
}
