/*
 * Reads a whole InputStream into a String.
 */
package org.taldador.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class StreamUtils
{
  /** The whole stream as UTF-8 text; the stream is closed. */
  public static String getStreamContents(InputStream is)
  {
    Preconditions.checkNotNull(is, "Cannot get String from a null object");
    try
    {
      StringBuilder out = new StringBuilder();
      char[] buffer = new char[4096];
      Reader reader = new InputStreamReader(is, "UTF-8");
      int read;
      // Reads up to 4096 chars at a time until read returns -1 at the end of the stream.
      while ((read = reader.read(buffer)) != -1) {
        out.append(buffer, 0, read);
      }
      reader.close();
      return out.toString();
    }
    catch (IOException e)
    {
      // Read failures surface as an unchecked IllegalStateException, with the IOException as its
      // cause.
      throw new IllegalStateException("Error while reading response body", e);
    }
  }
}
