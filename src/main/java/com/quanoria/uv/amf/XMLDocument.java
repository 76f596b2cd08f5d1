package com.quanoria.uv.amf;

/**
 * An AMF XML document, kept as its text.
 */
public final class XMLDocument
{
  private final String xml;

  /**
   * The text is kept as given, even null; getXml and toString return it unchanged.
   */
  public XMLDocument(final String xml)
  {
    this.xml = xml;
  }

  public String getXml()
  {
    return this.xml;
  }

  public String toString()
  {
    return this.xml;
  }
}
