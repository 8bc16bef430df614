/*
 * Keeps parameters in insertion order, duplicates included, and renders them as an encoded query
 * string.
 */
package org.taldador.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.taldador.utils.Preconditions;

public final class ParameterList
{
  private final List parameters = new ArrayList();
  
  public final String toQueryString()
  {
    if (parameters.size() == 0) {
      return "";
    }
    StringBuilder qs = new StringBuilder();
    for (Iterator iterator = parameters.iterator(); iterator.hasNext();)
    {
      Parameter p = (Parameter)iterator.next();
      qs.append('&').append(p.encode());
    }
    // Each pair is prefixed with '&' and the first '&' is then dropped, so a=1 and b=2 give
    // "a=1&b=2".
    return qs.toString().substring(1);
  }
  
  public final String appendQueryString(String url)
  {
    Preconditions.checkNotNull(url, "Cannot append to null URL");
    
    String queryString = toQueryString();
    if (!queryString.equals("")) {
      // "path" becomes "path?a=1", and "path?y=1" becomes "path?y=1&a=1"; an empty list leaves the
      // URL unchanged.
      url = url + (url.indexOf('?') != -1 ? "&" : "?") + queryString;
    }
    return url;
  }
  
  public final void addParameter(String key, String value)
  {
    parameters.add(new Parameter(key, value));
  }
}
