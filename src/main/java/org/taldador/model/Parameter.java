/*
 * Immutable key/value pair that URL-encodes both parts for query strings and sorts by key, then by
 * value.
 */
package org.taldador.model;

import org.taldador.utils.OAuthEncoder;

public final class Parameter
  implements Comparable
{
  private final String key;
  private final String value;
  
  public Parameter(String key, String value)
  {
    this.key = key;
    this.value = value;
  }
  
  public final String encode()
  {
    return OAuthEncoder.encode(key) + "=" + OAuthEncoder.encode(value);
  }
  
  @Override
  public final int compareTo(Object o)
  {
    // The cast throws ClassCastException for a non-Parameter, and a null key or value throws
    // NullPointerException here, in equals and in hashCode.
    Parameter other = (Parameter)o;
    
    int keyDiff = key.compareTo(other.key);
    return keyDiff == 0 ? value.compareTo(other.value) : keyDiff;
  }
  
  @Override
  public final boolean equals(Object o)
  {
    if (o == null) {
      return false;
    }
    if (o == this) {
      return true;
    }
    if (!(o instanceof Parameter)) {
      return false;
    }
    Parameter other = (Parameter)o;
    
    return (other.key.equals(key)) && (other.value.equals(value));
  }
  
  @Override
  public final int hashCode()
  {
    // Summing the two hashes agrees with equals: equal pairs always give equal hashes.
    return key.hashCode() + value.hashCode();
  }
}
