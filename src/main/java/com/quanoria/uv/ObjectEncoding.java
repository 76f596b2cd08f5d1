package com.quanoria.uv;

import java.io.Serializable;

/**
 * Class representing AMF encoding type.
 */
public final class ObjectEncoding implements Serializable
{
  /**
   * Only the two constants below exist, because the constructor is private; equality still
   * compares names so a deserialized copy equals the constant with the same name.
   */
  private static final long serialVersionUID = 1L;

  /**
   * AMF 0.
   */
  public static final ObjectEncoding AMF0 = new ObjectEncoding("AMF0");
  /**
   * AMF 3.
   */
  public static final ObjectEncoding AMF3 = new ObjectEncoding("AMF3");

  private final String name;

  /**
   * Constructs new object encoding instance.
   *
   * @param name name of the encoding
   */
  private ObjectEncoding(final String name)
  {
    this.name = name;
  }

  /**
   * Two encodings are equal when their names match, not only when they are the same instance.
   */
  public boolean equals(final Object obj)
  {
    if (obj == null) return false;
    if (obj == this) return true;
    if (!(obj instanceof ObjectEncoding)) return false;
    return this.name.equals(((ObjectEncoding) obj).name);
  }

  /**
   * Returns the name of the encoding.
   *
   * @return the name of the encoding
   */
  public final String getName()
  {
    return this.name;
  }

  /**
   * Built from the name alone, which keeps it consistent with equals.
   */
  public int hashCode()
  {
    return this.name.hashCode();
  }

  public String toString()
  {
    return this.name;
  }
}
