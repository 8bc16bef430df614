/*
 * Encodes and decodes strings in UTF-8 with java.net's URL coder; a null argument raises
 * IllegalArgumentException through Preconditions.
 */
package org.taldador.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.taldador.exception.OAuthException;

/**
 * Percent-encoding of RFC 3986: only letters, digits and "-._~" stay as they are.
 */
public final class OAuthEncoder
{
  private static final String CHARSET = "UTF-8";
  
  public static String encode(String plain)
  {
    Preconditions.checkNotNull(plain, "Cannot encode null object");
    try
    {
      // URLEncoder uses form encoding, and the three replacements turn its output into RFC 3986:
      // "a b*~" comes out as "a+b*%7E" and ends as "a%20b%2A~".
      return URLEncoder.encode(plain, CHARSET).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new OAuthException("Charset not found while encoding string: " + CHARSET, e);
    }
  }
  
  public static String decode(String encoded)
  {
    Preconditions.checkNotNull(encoded, "Cannot decode null object");
    try
    {
      // URLDecoder also turns "+" into a space.
      return URLDecoder.decode(encoded, CHARSET);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new OAuthException("Charset not found while decoding string: " + CHARSET, e);
    }
  }
}
