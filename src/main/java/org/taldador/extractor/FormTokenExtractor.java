/*
 * Reads the access token from a form-encoded response body and fails with OAuthException when the
 * body is empty or has no token.
 */
package org.taldador.extractor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.taldador.exception.OAuthException;
import org.taldador.model.Token;
import org.taldador.utils.OAuthEncoder;
import org.taldador.utils.Preconditions;

public final class FormTokenExtractor
  implements TokenExtractor
{
  @Override
  public final Token extractToken(String response)
  {
    Preconditions.checkEmptyString(response, "Response body is incorrect. Can't extract a token from an empty string");
    
    // The capture runs from after "access_token=" to the next '&' or the end, so
    // "access_token=abc&expires=3600" yields "abc". The captured value is passed through
    // OAuthEncoder.decode, and the Token gets an empty second field and the full response.
    Matcher matcher = Pattern.compile("access_token=([^&]+)").matcher(response);
    if (matcher.find())
    {
      String token = OAuthEncoder.decode(matcher.group(1));
      return new Token(token, "", response);
    }
    throw new OAuthException("Response body is incorrect. Can't extract a token from this: '" + response + "'", null);
  }
}
