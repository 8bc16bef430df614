/*
 * Immutable client settings: the key, the secret and the callback URL; OAuthService sends them as
 * client_id, client_secret and redirect_uri.
 */
package org.taldador.model;

public final class OAuthConfig
{
  private final String apiKey;
  private final String apiSecret;
  private final String callback;
  
  public OAuthConfig(String apiKey, String apiSecret, String callback)
  {
    this.apiKey = apiKey;
    this.apiSecret = apiSecret;
    this.callback = callback;
  }
  
  public final String getApiKey()
  {
    return apiKey;
  }
  
  public final String getApiSecret()
  {
    return apiSecret;
  }
  
  public final String getCallback()
  {
    return callback;
  }
}
