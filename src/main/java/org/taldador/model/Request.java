/*
 * One HTTP request to an OAuth endpoint. Query-string parameters are appended to the URL for every
 * verb, while body parameters are sent form-encoded in UTF-8 and only for POST. send opens the
 * connection, writes any body and wraps the connection in a Response; an IOException along the way
 * becomes an OAuthException carrying that cause.
 */
package org.taldador.model;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.taldador.exception.OAuthException;

public class Request
{
  private final Verb verb;
  private final String url;
  private final ParameterList querystringParams = new ParameterList();
  private final ParameterList bodyParams = new ParameterList();
  
  public Request(Verb verb, String url)
  {
    this.verb = verb;
    this.url = url;
  }
  
  public final void addQuerystringParameter(String key, String value)
  {
    querystringParams.addParameter(key, value);
  }
  
  /** Body parameters are sent form-encoded. */
  public final void addBodyParameter(String key, String value)
  {
    bodyParams.addParameter(key, value);
  }
  
  public final String getCompleteUrl()
  {
    return querystringParams.appendQueryString(url);
  }
  
  public final Response send()
  {
    try
    {
      HttpURLConnection connection = (HttpURLConnection)new URL(getCompleteUrl()).openConnection();
      // The enum name, "GET" or "POST", is used as the HTTP method.
      connection.setRequestMethod(verb.name());
      if (verb == Verb.POST)
      {
        // Body parameters added to a GET request are never sent.
        byte[] body = bodyParams.toQueryString().getBytes("UTF-8");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(body);
        // The body is fully written and the stream closed before the connection is handed to
        // Response.
        out.close();
      }
      return new Response(connection);
    }
    catch (IOException e)
    {
      throw new OAuthException("Problems while creating connection.", e);
    }
  }
  
  public final Verb getVerb()
  {
    return verb;
  }
  
  public final String getUrl()
  {
    return url;
  }
}
