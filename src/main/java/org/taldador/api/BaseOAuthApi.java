/*
 * Base for OAuth API definitions: subclasses supply the token endpoint and the authorization URL.
 * The defaults here use GET and parse form-encoded token responses. createService is final and
 * always wraps this API and the config in an OAuthService.
 */
package org.taldador.api;

import org.taldador.extractor.FormTokenExtractor;
import org.taldador.extractor.TokenExtractor;
import org.taldador.model.OAuthConfig;
import org.taldador.model.Verb;
import org.taldador.service.OAuthService;
import org.taldador.service.Service;

public abstract class BaseOAuthApi
  implements OAuthApi
{
  public abstract String getAccessTokenEndpoint();
  
  public abstract String getAuthorizationUrl(OAuthConfig config);
  
  public TokenExtractor getAccessTokenExtractor()
  {
    return new FormTokenExtractor();
  }
  
  public Verb getVerb()
  {
    return Verb.GET;
  }
  
  @Override
  public final Service createService(OAuthConfig config)
  {
    return new OAuthService(this, config);
  }
}
