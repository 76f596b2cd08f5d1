package rtmp;

/**
 * Argument utilities for making argument validity checking easier.
 *
 */
public final class ArgUtils {

  /**
   * Static helpers only; the private constructor keeps the class from being instantiated.
   */
  private ArgUtils() {

  }

  /**
   * Return an argument of the given args or a default value.
   * 
   * @param arguments The argument value array.
   * @param index Index of an argument to be returned.
   * @param defaultOption A default value that is returned if no such an option exits.
   * @return an argument of the given args or a default value.
   */
  public static float getFloat(Object[] arguments, int index, float defaultOption) {
    // Any failure inside the try gives the default instead of an exception: a null array, a
    // negative index, a null element or a non-Number element.
    try {
      // Any Number subtype is accepted. An Integer 3 gives 3.0f, and a Double is narrowed to
      // float.
      return (arguments.length > index) ? ((Number) arguments[index]).floatValue() : defaultOption;

    } catch (Exception ex) { // not a number object
      return defaultOption;
    }
  }

  /**
   * Return an argument of the given args or a default value.
   * 
   * @param args The argument value array.
   * @param index Index of an argument to be returned.
   * @param defaultOption A default value that is returned if no such an option exits.
   * @return an argument of the given args or a default value.
   */
  public static String getString(String[] args, int index, String defaultOption) {
    // Unlike the other getters, this one catches nothing. A null array or a negative index throws,
    // and a null element is returned as null rather than the default.
    return (args.length > index) ? args[index] : defaultOption;
  }

  /**
   * Check validity of the 16-bit unsigned int value.
   * 
   * @param name Name of the argument to be validated/checked (debug information).
   * @param value A value to be validate/checked.
   * @throws IllegalArgumentException If the value in out of the [0;65535] range.
   */
  public static void checkUnsigned16(String name, int value) throws IllegalArgumentException {
    checkIntRange(name, value, 0, 65535);
  }

  /**
   * Checks that an int value is not negative.
   * 
   * @param name Name of the argument to be validated/checked (debug information).
   * @param value A value to be validate/checked.
   * @throws IllegalArgumentException If the value is negative.
   */
  public static void checkNotNegative(String name, int value) throws IllegalArgumentException {
    // Only the lower bound can fail, since no int exceeds Integer.MAX_VALUE.
    checkIntRange(name, value, 0, Integer.MAX_VALUE);
  }

  /**
   * Checks validity of some int value (parameter, argument).
   * 
   * @param name Name of the argument to be validated/checked (debug information).
   * @param value A value to be validate/checked.
   * @param lower Lower bound.
   * @param upper Upper bound.
   * @throws IllegalArgumentException If the value in out of the [lower;upper] range.
   */
  public static void checkIntRange(String name, int value, int lower, int upper) throws IllegalArgumentException {
    // Both bounds are inclusive. If lower is greater than upper, every value is rejected.
    if (value < lower || value > upper) {
      throw new IllegalArgumentException("Argument '" + name + "'=" + value + " is out of the [" + lower + "," + upper
          + "] range!");
    }
  }

  /**
   * Checks validity of the long value (parameter, argument).
   * 
   * @param name Name of the argument to be validated/checked (debug information).
   * @param value A value to be validate/checked.
   * @param lower Lower bound.
   * @param upper Upper bound.
   * @throws IllegalArgumentException If the value in out of the [lower;upper] range.
   */
  public static void checkLongRange(String name, long value, long lower, long upper) throws IllegalArgumentException {
    if (value < lower || value > upper) {
      throw new IllegalArgumentException("Argument '" + name + "'=" + value + " is out of the [" + lower + "," + upper
          + "] range!");
    }
  }

  /**
   * Checks non-null object argument. This method is analogous to:
   * <code>assert (value != null);</code>
   * 
   * @param name Name of the argument to be validated/checked (debug information).
   * @param value A value to be validated/checked.
   * @throws IllegalArgumentException If the value is null.
   */
  public static void checkNotNull(String name, Object value) throws IllegalArgumentException {
    if (value == null) {
      throw new IllegalArgumentException("Argument '" + name + "' is null!");
    }
  }

  /**
   * Checks if a string is neither null nor empty. This method is analogous to:
   * <code>assert (str != null) && (str.trim().length() > 0);</code>
   * 
   * @param name Name of the argument to be validated/checked (debug information).
   * @param value A value to be validated/checked.
   * @throws IllegalArgumentException If the value is null or empty string.
   */
  public static void checkNotEmpty(String name, String value) throws IllegalArgumentException {
    // The null check must come first, otherwise trim() below would throw NullPointerException
    // instead of IllegalArgumentException.
    checkNotNull(name, value);

    // A string of only whitespace, such as "  ", counts as empty.
    if (value.trim().length() == 0) {
      throw new IllegalArgumentException("Argument '" + name + "' is empty!");
    }
  }

  /**
   * Checks argument, if an object is not null and not empty array (in size).
   * 
   * @param name Name of the argument to be validated/checked (debug information).
   * @param array An array to be checked.
   * @throws IllegalArgumentException If the array is null or empty.
   */
  public static <T> void checkArrayNotEmpty(String name, T[] array) throws IllegalArgumentException {
    if (array == null || array.length == 0) {
      throw new IllegalArgumentException("Argument '" + name + "' is null or empty!");
    }
  }

  /**
   * Return an argument of the given args or a default value.
   * 
   * @param args The argument value array.
   * @param index Index of an argument to be returned.
   * @param defaultOption A default value that is returned if no such an option exits.
   * @return an argument of the given args or a default value.
   */
  public static boolean getBoolean(Object[] args, int index, boolean defaultOption) {
    try {
      // The element must itself be a Boolean. A null element fails the unboxing and gives the
      // default, as does the String "true".
      return (args.length > index) ? (boolean) (Boolean) args[index] : defaultOption;

    } catch (Exception ex) { // not a boolean object
      return defaultOption;
    }
  }

}
