/*
 * Holds a verifier string, checked for null at construction, and returns it unchanged.
 */
package org.taldador.model;

import org.taldador.utils.Preconditions;

public final class Verifier
{
  private final String value;
  
  public Verifier(String value)
  {
    Preconditions.checkNotNull(value, "Must provide a valid string as verifier");
    
    this.value = value;
  }
  
  public final String getValue()
  {
    return value;
  }
}
