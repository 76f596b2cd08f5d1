package com.quanoria.uv;

import java.util.Map;

/**
 * Receives the outcome of a call to the server: its result, or its status (error) object.
 */
public class Responder
{
  /**
   * Called with the result of a successful call.
   *
   * @param result the value the server returned
   */
  public void onResult(final Object result)
  {
  }

  /**
   * Called when the call failed.
   *
   * @param status the information object the server sent
   */
  public void onStatus(final Map<String, Object> status)
  {
  }
}
