package com.quanoria.uv.amf3;

import rtmp.ValueEquality;

import java.util.List;
import java.util.Map;

/**
 * AMF 3 type.
 */
public final class Array
{
  /**
   * Array map.
   */
  public final Map<String, Object> map;
  /**
   * Array list.
   */
  public final List<Object> list;

  /**
   * Constructs new array.
   *
   * @param map map of the array
   * @param list list of array
   */
  public Array(final Map<String, Object> map, final List<Object> list)
  {
    this.map = map;
    this.list = list;
  }

  public boolean equals(final Object obj)
  {
    if (obj == null) return false;
    if (obj == this) return true;
    if (!(obj instanceof Array)) return false;
    return ValueEquality.isEqual(this.map, ((Array) obj).map) && ValueEquality.isEqual(this.list, ((Array) obj).list);
  }

  /**
   * A constant hash stays consistent with the value equality in equals, at the cost of every
   * instance landing in the same bucket.
   */
  public int hashCode()
  {
    return 0;
  }
}
