/*
 * The two steps of an OAuth flow: the URL that asks the user for consent, then the verifier traded
 * for a token.
 */
package org.taldador.service;

import org.taldador.model.Token;
import org.taldador.model.Verifier;

public interface Service
{
  String getAuthorizationUrl();
  
  Token getAccessToken(Verifier verifier);
}
