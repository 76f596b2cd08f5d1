/*
 * Holds a map of named values under the flex.messaging.io.ObjectProxy class name; the constructors
 * make sure the map is never null, and equals compares two maps through ValueEquality.
 */
package com.quanoria.uv.amf3;

import rtmp.ValueEquality;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <code>flex.messaging.io.ObjectProxy</code> type.
 */
public final class ObjectProxy
{
  public static final String CLASS_NAME = "flex.messaging.io.ObjectProxy";

  public final Map<String, Object> object;

  /**
   * Constructs new object proxy instance.
   */
  public ObjectProxy()
  {
    this(null);
  }

  /**
   * Constructs new object proxy instance.
   *
   * @param object an object ...
   */
  public ObjectProxy(final Map<String, Object> object)
  {
    // A null argument becomes a new empty insertion-ordered map; a given map is stored as is, not
    // copied, so later changes to it show here.
    this.object = object == null ? new LinkedHashMap<String, Object>() : object;
  }

  public boolean equals(final Object obj)
  {
    if (obj == null) return false;
    if (obj == this) return true;
    if (!(obj instanceof ObjectProxy)) return false;
    return ValueEquality.isEqual(this.object, ((ObjectProxy) obj).object);
  }

  public int hashCode()
  {
    // A constant hash stays consistent with any result equals gives.
    return 0;
  }
}
