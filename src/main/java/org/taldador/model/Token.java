package org.taldador.model;

public final class Token
{
  private final String token;
  private final String secret;
  private final String rawResponse;
  
  public Token(String token, String secret, String rawResponse)
  {
    this.token = token;
    this.secret = secret;
    this.rawResponse = rawResponse;
  }
  
  public final String getToken()
  {
    return token;
  }
  
  public final String getSecret()
  {
    return secret;
  }
  
  public final String getRawResponse()
  {
    return rawResponse;
  }
}
