/*
 * Unchecked exception for OAuth failures; the one-argument form passes a null cause.
 */
package org.taldador.exception;

public class OAuthException
  extends RuntimeException
{
  public OAuthException(String message)
  {
    this(message, null);
  }
  
  public OAuthException(String message, Exception e)
  {
    super(message, e);
  }
}
