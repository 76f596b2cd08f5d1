/*
 * Holds a list of values under the flex.messaging.io.ArrayCollection class name; the constructors
 * make sure the list is never null, and equals compares two lists through ValueEquality.
 */
package com.quanoria.uv.amf3;

import rtmp.ValueEquality;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>flex.messaging.io.ArrayCollection</code>.
 */
public final class ArrayCollection
{
  public static final String CLASS_NAME = "flex.messaging.io.ArrayCollection";

  public final List<Object> array;

  /**
   * Constructs new array collection instance.
   */
  public ArrayCollection()
  {
    this(null);
  }

  /**
   * Constructs new array collection instance.
   *
   * @param array an array ...
   */
  public ArrayCollection(final List<Object> array)
  {
    // A null argument becomes a new empty list; a given list is stored as is, not copied, so later
    // changes to it show here.
    this.array = array == null ? new ArrayList<Object>() : array;
  }

  public boolean equals(final Object obj)
  {
    if (obj == null) return false;
    if (obj == this) return true;
    if (!(obj instanceof ArrayCollection)) return false;
    return ValueEquality.isEqual(this.array, ((ArrayCollection) obj).array);
  }

  public int hashCode()
  {
    // A constant hash stays consistent with any result equals gives.
    return 0;
  }
}
