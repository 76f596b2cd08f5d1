package com.quanoria.uv.client.rtmp;

/**
 * A remote shared object.
 */
public interface ISharedObject
{
  String getName();

  boolean isPersistent();

  /**
   * @return the object whose methods the server's send() calls invoke
   */
  Object client();

  /**
   * One change of a shared object. Codes: 0 connected, 1 cleared, 2 a property changed (or was
   * removed), 3 a status message.
   */
  static class Change
  {
    public final int code;
    public final String name;
    public final Object oldValue;
    public final Object newValue;

    public Change(final int code)
    {
      this(code, null, null, null);
    }

    public Change(final int code, final String name, final Object oldValue, final Object newValue)
    {
      this.code = code;
      this.name = name;
      this.oldValue = oldValue;
      this.newValue = newValue;
    }
  }
}
