/*
 * Request subclass whose toString shows the verb and the URL, such as "@OAuthRequest(GET, <url>)".
 */
package org.taldador.model;

import java.util.HashMap;
import java.util.Map;

public final class OAuthRequest
  extends Request
{
  private Map headers = new HashMap();
  
  public OAuthRequest(Verb verb, String url)
  {
    super(verb, url);
  }
  
  @Override
  public final String toString()
  {
    return String.format("@OAuthRequest(%s, %s)", getVerb(), getUrl());
  }
}
