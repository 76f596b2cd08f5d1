/*
 * One shared instance stands for undefined, because the constructor is private.
 */
package com.quanoria.uv.amf;

/**
 * The AMF undefined value.
 */
public final class Undefined
{
  public static final Undefined INSTANCE = new Undefined();

  private Undefined()
  {
  }

  public String toString()
  {
    return "undefined";
  }
}
