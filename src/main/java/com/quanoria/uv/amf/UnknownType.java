package com.quanoria.uv.amf;

/**
 * A value whose AMF type marker is not known; it carries the marker.
 */
public final class UnknownType
{
  /**
   * The marker as it was read; toString prints it, e.g. "UnknownType [17]".
   */
  public final int marker;

  public UnknownType(final int marker)
  {
    this.marker = marker;
  }

  public String toString()
  {
    return "UnknownType [" + this.marker + "]";
  }
}
