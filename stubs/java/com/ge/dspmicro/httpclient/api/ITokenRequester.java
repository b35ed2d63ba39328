// Stand-in for the gateway platform's API: only the members this river calls.
package com.ge.dspmicro.httpclient.api;

import java.util.List;

import org.apache.http.HttpException;

/**
 * Asks the sign-in service for an access token.
 */
public interface ITokenRequester {
	OAuthSuccessResponse requestAccessToken(List<String> scopes) throws HttpException;
}
