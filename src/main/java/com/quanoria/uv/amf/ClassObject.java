package com.quanoria.uv.amf;

import rtmp.ValueEquality;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * AMF class object.
 */
public final class ClassObject implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Class name.
   */
  public String className = null;
  /**
   * Property values.
   */
  public Map<String, Object> propertyValues = null;

  /**
   * Constructs new class object.
   */
  public ClassObject()
  {
    this("Unknown Class");
  }

  /**
   * Constructs new class object.
   *
   * @param className class name
   */
  public ClassObject(final String className)
  {
    this(className, new LinkedHashMap<String, Object>(16));
  }

  /**
   * Constructs new class object.
   *
   * @param className class name
   * @param propertyValues property values
   */
  public ClassObject(final String className, final Map<String, Object> propertyValues)
  {
    // Only this constructor rejects a null name; the map-only one uses an empty name instead.
    if (className == null) throw new IllegalArgumentException("Parameter 'className' is null");
    this.className = className;
    // The given map is copied, so later changes to the caller's map do not reach this object; a
    // null map fails here.
    this.propertyValues = new LinkedHashMap<String, Object>(propertyValues);
  }

  /**
   * Constructs new class object.
   *
   * @param propertyValues property values
   */
  public ClassObject(final Map<String, Object> propertyValues)
  {
    this.className = "";
    this.propertyValues = new LinkedHashMap<String, Object>(propertyValues);
  }

  public boolean equals(final Object object)
  {
    if (object == null) return false;
    if (object == this) return true;
    if (!(object instanceof ClassObject)) return false;

    return ValueEquality.isEqual(this, (ClassObject) object);
  }

  public int hashCode()
  {
    // Field values can be changed after construction, so the hash is taken from their current
    // values.
    return this.className.hashCode() + (this.propertyValues == null ? 0 : this.propertyValues.hashCode());
  }

  public String toString()
  {
    return "ClassObject [" + this.className + "]";
  }
}
