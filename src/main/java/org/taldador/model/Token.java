package org.taldador.model;

public final class Token
{
  private final String token;
  
  /** Only the token is read; the extractors also hand in the secret and the raw response. */
  public Token(String token, String secret, String rawResponse)
  {
    this.token = token;
  }
  
  public final String getToken()
  {
    return token;
  }
}
