// Stand-in for the gateway platform's API: only the members this river calls.
package com.ge.dspmicro.httpclient.api;

/**
 * The sign-in service's answer to a token request.
 */
public class OAuthSuccessResponse {
	private final String access_token;

	public OAuthSuccessResponse(String access_token) {
		this.access_token = access_token;
	}

	public String getAccess_token() {
		return this.access_token;
	}
}
