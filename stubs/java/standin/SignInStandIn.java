/*
 * Stand-in for the sign-in service: a plain token requester that answers every request with an
 * access token naming the requested scopes. It checks no credentials.
 */
package standin;

import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.httpclient.api.OAuthSuccessResponse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

public class SignInStandIn implements ITokenRequester {

	@Override
	public OAuthSuccessResponse requestAccessToken(List<String> scopes) {
		return new OAuthSuccessResponse(Base64.getEncoder().encodeToString(String.join(" ", scopes).getBytes(StandardCharsets.UTF_8)));
	}
}
