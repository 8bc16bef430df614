/*
 * Parses the response body of an access-token endpoint into a Token.
 */
package org.taldador.extractor;

import org.taldador.model.Token;

public interface TokenExtractor
{
  Token extractToken(String response);
}
