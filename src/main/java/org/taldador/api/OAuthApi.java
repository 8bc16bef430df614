/*
 * Builds the Service that runs one API's OAuth flow for a given config.
 */
package org.taldador.api;

import org.taldador.model.OAuthConfig;
import org.taldador.service.Service;

public interface OAuthApi
{
  Service createService(OAuthConfig config);
}
