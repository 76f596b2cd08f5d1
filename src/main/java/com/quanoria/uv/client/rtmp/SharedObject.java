/*
 * Wraps a SharedObjectSession as the public remote shared object and fans the session's change
 * lists out to listeners. Property writes and sends go straight into the session, and each is
 * followed by flushPending so they go out at once through the sink given at construction. The
 * listener list is copy-on-write, so listeners may be added or removed while accept is delivering.
 * The client object starts as this object itself until client(Object) replaces it.
 */
package com.quanoria.uv.client.rtmp;

import com.quanoria.uv.invoker.IMethodInvoker;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import rtmp.NetConnectionApi;
import rtmp.SharedObjectSession;

/**
 * The remote shared object that NetConnection.createSharedObject returns. Its SharedObjectSession
 * keeps the data in step with the server: local writes go out through the connection's sink, the
 * server's updates come in through applyUpdate and reach the listeners as a Change list.
 */
final class SharedObject implements ISharedObject, NetConnectionApi.ChangeSink
{
  private final String name;
  private final boolean persistent;
  private final SharedObjectSession session;
  private final List<IListener> listeners = new CopyOnWriteArrayList<IListener>();
  /**
   * Volatile so a client set on one thread is seen by the thread that reads it; it defaults to
   * this object.
   */
  private volatile Object client = this;

  SharedObject(final String name, final boolean persistent, final IMethodInvoker invoker, final SharedObjectSession.UpdateSink sink)
  {
    this.name = name;
    this.persistent = persistent;
    // This object is passed to the session twice, once in each of the roles that the session
    // constructor takes.
    this.session = new SharedObjectSession(this, this, sink);
    this.session.setMethodInvoker(invoker);
  }

  SharedObjectSession session()
  {
    return session;
  }

  public String getName()
  {
    return name;
  }

  public boolean isPersistent()
  {
    return persistent;
  }

  public Object client()
  {
    return client;
  }

  public void client(final Object client)
  {
    this.client = client;
  }

  public void addEventListener(final IListener listener)
  {
    listeners.add(listener);
  }

  public void removeEventListener(final IListener listener)
  {
    listeners.remove(listener);
  }

  /**
   * The update starts before anything pending is flushed, so the flush happens inside the update
   * that close ends with endUpdate.
   */
  public void connect()
  {
    session.beginUpdate();
    session.flushPending();
  }

  public Map<String, Object> data()
  {
    return session.getValues();
  }

  public void setProperty(final String propertyName, final Object value)
  {
    // A null value deletes the key rather than storing null; both branches edit the live map that
    // data() also returns.
    if (value == null) {
      session.getValues().remove(propertyName);
    } else {
      session.getValues().put(propertyName, value);
    }
    session.flushPending();
  }

  public void send(final String handlerName, final Object... args)
  {
    session.send(handlerName, args);
    session.flushPending();
  }

  public int getVersion()
  {
    return session.getVersion();
  }

  public void close()
  {
    session.endUpdate();
  }

  public void accept(final List<Change> changes)
  {
    // Each listener gets the same list; an exception from one listener skips the listeners after
    // it.
    for (IListener listener : listeners) {
      listener.onSync(this, changes);
    }
  }
}
