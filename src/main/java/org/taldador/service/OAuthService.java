/*
 * Runs the code-for-token step of OAuth 2.0. getAuthorizationUrl leaves the URL to the API.
 * getAccessToken sends five fixed parameters to the API's access-token endpoint with the API's
 * verb, then parses the response body with the API's extractor.
 */
package org.taldador.service;

import org.taldador.api.BaseOAuthApi;
import org.taldador.model.OAuthConfig;
import org.taldador.model.OAuthRequest;
import org.taldador.model.Token;
import org.taldador.model.Verb;
import org.taldador.model.Verifier;

/**
 * OAuth 2.0: the authorization code from the callback is exchanged for an access token at the
 * API's endpoint, with the API's verb and token extractor.
 */
public final class OAuthService
  implements Service
{
  private final BaseOAuthApi api;
  private final OAuthConfig config;
  
  public OAuthService(BaseOAuthApi api, OAuthConfig config)
  {
    this.api = api;
    this.config = config;
  }
  
  @Override
  public final String getAuthorizationUrl()
  {
    return api.getAuthorizationUrl(config);
  }
  
  @Override
  public final Token getAccessToken(Verifier verifier)
  {
    OAuthRequest request = new OAuthRequest(api.getVerb(), api.getAccessTokenEndpoint());
    String[][] params = {
      { "client_id", config.getApiKey() },
      { "client_secret", config.getApiSecret() },
      { "code", verifier.getValue() },
      { "redirect_uri", config.getCallback() },
      { "grant_type", "authorization_code" } };
    // The API's verb decides where the parameters go: in the form body for POST, otherwise
    // appended to the URL, as in endpoint?client_id=...&code=....
    for (String[] param : params) {
      if (api.getVerb() == Verb.POST) {
        request.addBodyParameter(param[0], param[1]);
      } else {
        request.addQuerystringParameter(param[0], param[1]);
      }
    }
    // send throws an OAuthException when the connection cannot be made; otherwise the body is
    // handed to the extractor as returned.
    return api.getAccessTokenExtractor().extractToken(request.send().getBody());
  }
}
