/*
 * Finds the access token in a JSON response with a regular expression rather than a JSON parser.
 */
package org.taldador.extractor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.taldador.exception.OAuthException;
import org.taldador.model.Token;
import org.taldador.utils.Preconditions;

public final class JsonTokenExtractor
  implements TokenExtractor
{
  /**
   * Allows whitespace after the colon, and the lazy capture stops at the first quote, so
   * {"access_token": "xyz"} yields xyz.
   */
  private Pattern accessTokenPattern = Pattern.compile("\"access_token\":\\s*\"(\\S*?)\"");
  
  @Override
  public final Token extractToken(String response)
  {
    Preconditions.checkEmptyString(response, "Cannot extract a token from a null or empty String");
    
    Matcher matcher = accessTokenPattern.matcher(response);
    if (matcher.find()) {
      return new Token(matcher.group(1), "", response);
    }
    throw new OAuthException("Cannot extract an acces token. Response was: " + response);
  }
}
