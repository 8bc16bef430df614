/*
 * Validation helpers for null, blank and URL-shaped arguments; all of them report through check.
 */
package org.taldador.utils;

import java.util.regex.Pattern;

/**
 * Argument checks: each throws IllegalArgumentException with the given message.
 */
public final class Preconditions
{
  private static final Pattern URL_PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://\\S+$");
  
  public static void checkNotNull(Object object, String errorMsg)
  {
    check(object != null, errorMsg);
  }
  
  public static void checkEmptyString(String string, String errorMsg)
  {
    // A string of only whitespace fails too, because it is trimmed first.
    check(string != null && string.trim().length() > 0, errorMsg);
  }
  
  public static void checkValidUrl(String url, String errorMsg)
  {
    check(url != null && URL_PATTERN.matcher(url).matches(), errorMsg);
  }
  
  private static void check(boolean requirement, String error)
  {
    if (!requirement) {
      throw new IllegalArgumentException(error);
    }
  }
}
