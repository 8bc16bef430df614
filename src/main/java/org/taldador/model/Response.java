package org.taldador.model;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.taldador.exception.OAuthException;
import org.taldador.utils.StreamUtils;

/**
 * Wraps an HttpURLConnection. The constructor connects and captures the status code, the message,
 * the headers and the body stream. getBody reads that stream into a string once and caches it.
 */
public final class Response
{
  private String body;
  private InputStream responseStream;
  private Map headers;
  private int responseCode;
  private String message;
  
  Response(HttpURLConnection connection)
    throws IOException
  {
    try
    {
      connection.connect();
      responseCode = connection.getResponseCode();
      message = connection.getResponseMessage();
      headers = extractHeaders(connection);
      // Codes 200–399 read from getInputStream and all others from getErrorStream, which may be
      // null when the server sent no body.
      boolean isSuccess = (responseCode >= 200) && (responseCode < 400);
      responseStream = (isSuccess ? connection.getInputStream() : connection.getErrorStream());
    }
    catch (UnknownHostException e)
    {
      // Only unknown-host failures become OAuthException; other IOExceptions propagate unchanged.
      throw new OAuthException("The IP address of a host could not be determined.", e);
    }
  }
  
  private static Map extractHeaders(HttpURLConnection connection)
  {
    Map headers = new HashMap();
    for (Iterator iterator = connection.getHeaderFields().keySet().iterator(); iterator.hasNext();)
    {
      String key = (String)iterator.next();
      // Only the first value of each header is kept; the status line, which has a null key, is
      // stored under null, which HashMap allows.
      headers.put(key, connection.getHeaderFields().get(key).get(0));
    }
    return headers;
  }
  
  public final String getBody()
  {
    // The cached string lets repeated calls avoid rereading the stream, which can be consumed only
    // once.
    if (body != null) {
      return body;
    }
    body = StreamUtils.getStreamContents(responseStream);
    
    return body;
  }
}
