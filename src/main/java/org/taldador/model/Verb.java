/*
 * HTTP methods a Request can send; the constant's name becomes the request method.
 */
package org.taldador.model;

public enum Verb
{
  GET, POST
}
