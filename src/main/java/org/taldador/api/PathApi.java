/*
 * OAuth2 provider definition that overrides the token endpoint, the authorization URL, the verb
 * and the extractor. Token requests are sent with POST, and their responses are parsed as JSON.
 */
package org.taldador.api;

import org.taldador.extractor.JsonTokenExtractor;
import org.taldador.extractor.TokenExtractor;
import org.taldador.model.OAuthConfig;
import org.taldador.model.Verb;
import org.taldador.utils.OAuthEncoder;
import org.taldador.utils.Preconditions;

public class PathApi
  extends BaseOAuthApi
{
  @Override
  public final String getAccessTokenEndpoint()
  {
    return "https://partner.path.com/oauth2/access_token";
  }
  
  @Override
  public final String getAuthorizationUrl(OAuthConfig config)
  {
    // The callback is validated first and then encoded into redirect_uri, while the API key goes
    // into client_id unencoded.
    Preconditions.checkValidUrl(config.getCallback(), "Must provide a valid url as callback.");
    
    return String.format("https://partner.path.com/oauth2/authenticate?client_id=%s&response_type=code&redirect_uri=%s", config.getApiKey(), OAuthEncoder.encode(config.getCallback()));
  }
  
  @Override
  public final Verb getVerb()
  {
    return Verb.POST;
  }
  
  @Override
  public final TokenExtractor getAccessTokenExtractor()
  {
    return new JsonTokenExtractor();
  }
}
