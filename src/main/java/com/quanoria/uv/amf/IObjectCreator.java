package com.quanoria.uv.amf;

import java.io.Externalizable;

/**
 * Maps application objects to and from AMF class objects and externalizable classes.
 */
public interface IObjectCreator
{
  /**
   * @return the AMF class name to write for the given externalizable object
   */
  String getClassName(Externalizable external);

  /**
   * @return a new, empty externalizable object of the given AMF class, to be read into
   */
  Externalizable getExternalizable(String className);

  /**
   * @return the class object to write for the given application object
   */
  ClassObject toClassObject(Object input);

  /**
   * @return the application object for a class object that was read
   */
  Object toObject(ClassObject input);
}
