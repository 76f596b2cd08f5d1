/*
 * Client-side state of one shared object. Local writes, removals, handler calls and update
 * brackets are queued as events in one pending outgoing message. applyUpdate folds server event
 * lists into the value map and reports them as Change lists. A local write is staged in a pending
 * map and reaches the readable store only when the server answers with a type 5 event for that
 * key. enqueue and flushPending share the session lock, so each flush hands off a whole batch, and
 * the next enqueue starts a new message stamped with the last server version.
 */
package rtmp;

import com.quanoria.uv.client.rtmp.ISharedObject;
import com.quanoria.uv.invoker.IMethodInvoker;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SharedObjectSession {

  /** Stored in place of null values, which the backing map cannot hold. */
  private static final Object NULL_VALUE = new Object();

  private final ISharedObject sharedObject;
  private final NetConnectionApi.ChangeSink changeSink;
  private final UpdateSink updateSink;
  private IMethodInvoker methodInvoker = null;

  private final String name;
  private final boolean persistent;

  /**
   * Last version received through applyUpdate; copied into each new outgoing message.
   */
  private int version = 0;
  private ValueMap<String, Object> values = null;

  /**
   * Outgoing batch, created lazily by enqueue and cleared by flushPending; null means there is
   * nothing to send.
   */
  private volatile SharedObjectMessage pendingUpdate = null;

  /** Map of the shared object's values; local writes and removals are queued as update events. */
  final class ValueMap<K, V> extends AbstractMap {

    private static final long serialVersionUID = -8534991009956310484L;
    /**
     * Readable values, with NULL_VALUE standing in for null; changed by takeValue, putValue and
     * removeValue, which applyUpdate calls for server events.
     */
    private final Map<String, Object> store;
    /**
     * Locally written values awaiting the server's confirmation, keyed by property and guarded by
     * their own monitor.
     */
    private final Map<String, Object> pending;

    public ValueMap(final Map<String, Object> m) {
      this.store = m;
      this.pending = new HashMap(16);
    }

    private Object takePending(final String propName) {
      synchronized (pending) {
        return pending.remove(propName);
      }
    }

    private void putPending(final String propName, final Object value) {
      synchronized (pending) {
        pending.put(propName, value);
      }
    }

    /**
     * Moves the pending value for key into the store and returns it; when there is no pending
     * value, the store gets the null sentinel and null is returned.
     */
    public Object takeValue(final String key) {
      Object pen = takePending(key);
      store.put(key, (pen == null) ? SharedObjectSession.NULL_VALUE : pen);

      return pen;
    }

    /**
     * Does not touch the store; the value waits in pending until the server's event for this key
     * arrives and takeValue moves it over. Returns the stored value, null for the sentinel.
     */
    public Object setValue(final String key, final Object value) {
      Object prev = store.get(key);
      putPending(key, value);
      enqueue(new SharedObjectMessage.Event(3, key, value));

      return (prev == SharedObjectSession.NULL_VALUE) ? null : prev;
    }

    /**
     * Returns the stored value, null for the sentinel.
     */
    public Object removeValue(final String key) {
      Object value = store.remove(key);

      return (value == SharedObjectSession.NULL_VALUE) ? null : value;
    }

    public Object putValue(final String key, final Object value) {
      store.put(key, (value == null) ? SharedObjectSession.NULL_VALUE : value);

      return value;
    }

    /**
     * Only queues a removal event for each key; the store keeps every entry until server events
     * remove them.
     */
    @Override
    public void clear() {
      for (String key : store.keySet()) {
        remove(key);
      }
    }

    @Override
    public boolean containsKey(final Object key) {
      return store.containsKey(key);
    }

    /**
     * Maps null to the sentinel, so a null value stored for a key is found.
     */
    @Override
    public boolean containsValue(final Object value) {
      return store.containsValue((value == null) ? SharedObjectSession.NULL_VALUE : value);
    }

    /**
     * entrySet, keySet and values expose the store directly, so a null value shows up there as
     * NULL_VALUE, unlike with get.
     */
    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
      return store.entrySet();
    }

    @Override
    public Object get(final Object key) {
      Object value = store.get(key);
      if (value == SharedObjectSession.NULL_VALUE) {
        value = null;
      }

      return value;
    }

    @Override
    public Set<String> keySet() {
      return store.keySet();
    }

    @Override
    public Object put(final Object key, final Object value) {
      return setValue((String) key, value);
    }

    /**
     * Leaves the store unchanged and queues a type 10 event; an absent key returns null and queues
     * nothing.
     */
    @Override
    public Object remove(final Object key) {
      Object value = store.get(key);
      if (value == null) {
        return null;
      }

      enqueue(new SharedObjectMessage.Event(10, key.toString(), null));

      return (value == SharedObjectSession.NULL_VALUE) ? null : value;
    }

    @Override
    public int size() {
      return store.size();
    }

    @Override
    public Collection<Object> values() {
      return store.values();
    }
  }

  public interface UpdateSink {

    void onUpdate(SharedObjectMessage sharedObjectMessage);
  }

  public SharedObjectSession(final ISharedObject so, final NetConnectionApi.ChangeSink sender, final UpdateSink updateSink) {
    this.sharedObject = so;
    this.name = sharedObject.getName();
    this.persistent = sharedObject.isPersistent();

    this.changeSink = sender;
    this.updateSink = updateSink;

    this.values = new ValueMap<String, Object>(new ConcurrentHashMap(16));
  }

  public SharedObjectSession(final String name, final boolean persistent, final NetConnectionApi.ChangeHandler changeHandler, final UpdateSink updateSink) {
    this.sharedObject = null;

    this.name = name;
    this.persistent = persistent;

    this.changeSink = changeHandler;
    this.updateSink = updateSink;

    this.values = new ValueMap<String, Object>(new ConcurrentHashMap(16));
  }

  /**
   * Removing an equal event before adding it keeps a repeated event from appearing twice in one
   * batch.
   */
  private synchronized void enqueue(final SharedObjectMessage.Event event) {
    if (pendingUpdate == null) {
      pendingUpdate = new SharedObjectMessage(name, version, persistent);
    }

    pendingUpdate.events.remove(event);
    pendingUpdate.events.add(event);
  }

  public final String getName() {
    return name;
  }

  /**
   * Stores the message version and turns each event into a Change according to its type. It then
   * hands the whole list to changeSink and returns it; event types without a case are skipped.
   */
  public List<ISharedObject.Change> applyUpdate(final SharedObjectMessage message) {
    this.version = message.version;

    final List<ISharedObject.Change> changes = new ArrayList<ISharedObject.Change>(message.events.size());

    for (SharedObjectMessage.Event event : message.events) {
      switch (event.type) {
      // Type 7 reports the value as both the old and the new value.
      case 7:
      {
        String name = event.key;
        Object value = event.value;
        changes.add(new ISharedObject.Change(3, name, value, value));
      }
      break;

      case 8:
      {
        ISharedObject.Change change = new ISharedObject.Change(1);
        changes.add(change);
      }
      break;

      case 11:
      {
        ISharedObject.Change change = new ISharedObject.Change(0);
        changes.add(change);
      }
      break;

      // Confirms a local write: the old value comes from the store and the new one is taken from
      // pending.
      case 5:
      {
        ISharedObject.Change change;

        String name = event.key;
        Object oldValue = this.values.get(name);
        Object newValue = this.values.takeValue(name);
        change = new ISharedObject.Change(2, name, oldValue, newValue);
        changes.add(change);
      }
      break;

      // A value set by the server goes straight into the store.
      case 4: {
        ISharedObject.Change change;

        String name = event.key;
        Object oldValue = this.values.get(name);
        Object newValue = this.values.putValue(name, event.value);
        change = new ISharedObject.Change(2, name, oldValue, newValue);
        changes.add(change);
      }
      break;

      case 9:
      {
        String name = event.key;
        Object oldValue = this.values.removeValue(name);
        ISharedObject.Change change = new ISharedObject.Change(2, name, oldValue, null);

        changes.add(change);
      }
      break;

      case 6:
      {
        // Handler calls produce no change entry and are dropped when no invoker is set; without a
        // shared object they go to the change handler.
        if (methodInvoker != null) {
          methodInvoker.invoke((this.sharedObject != null) ? this.sharedObject.client() : changeSink, event.key, null, (Object[]) event.value);
        }
      }
      }
    }

    changeSink.accept(changes);

    return changes;
  }

  public void setMethodInvoker(IMethodInvoker methodInvoker) {
    this.methodInvoker = methodInvoker;
  }

  /**
   * Only queued; it is sent with the next flushPending or endUpdate.
   */
  public void send(final String handler, final Object... args) {
    enqueue(new SharedObjectMessage.Event(6, handler, args));
  }

  public void beginUpdate() {
    enqueue(new SharedObjectMessage.Event(1));
  }

  /**
   * Closes a batch begun with beginUpdate and sends it at once.
   */
  public void endUpdate() {
    enqueue(new SharedObjectMessage.Event(2));
    flushPending();
  }

  public Map<String, Object> getValues() {
    return values;
  }

  public int getVersion() {
    return version;
  }

  public void flushPending() {
    SharedObjectMessage msg;
    // Taken under enqueue's lock, so no event goes into a message already handed off.
    synchronized (this) {
      if (this.pendingUpdate == null) {
        return;
      }

      msg = this.pendingUpdate;
      this.pendingUpdate = null;
    }

    // Runs outside the lock, so enqueue calls made during the sink start a new batch.
    updateSink.onUpdate(msg);
  }
}
