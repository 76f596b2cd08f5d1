package com.quanoria.uv.client.rtmp;

import java.util.List;
import java.util.Map;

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
   * @param client the object whose methods the server's send() calls invoke (by default the shared object)
   */
  void client(final Object client);

  /**
   * Uses the shared object on its connection; the server answers with its data.
   */
  void connect();

  /**
   * @return the properties as the server last reported them
   */
  Map<String, Object> data();

  /**
   * Asks the server to set a property; a null value deletes it.
   */
  void setProperty(final String name, final Object value);

  /**
   * Calls the handler of that name on the client object of every user of the shared object.
   */
  void send(final String handlerName, final Object... args);

  /**
   * Stops using the shared object.
   */
  void close();

  void addEventListener(final IListener listener);

  void removeEventListener(final IListener listener);

  /**
   * Receives the changes that each update from the server brings.
   */
  interface IListener
  {
    /**
     * Receives every change of one update together, in a single list.
     */
    void onSync(final ISharedObject source, final List<Change> changes);
  }

  /**
   * One change of a shared object. Codes: 0 connected, 1 cleared, 2 a property changed (or was
   * removed), 3 a status message.
   */
  static class Change
  {
    /**
     * One of the codes 0 to 3 listed above.
     */
    public final int code;
    public final String name;
    public final Object oldValue;
    public final Object newValue;

    /**
     * For changes without a property, such as connected or cleared: name, oldValue and newValue
     * stay null.
     */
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
