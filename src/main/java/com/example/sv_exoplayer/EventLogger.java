package com.example.sv_exoplayer;

import android.os.SystemClock;
import android.util.Log;

import com.example.sv_exoplayer.player.DemoPlayer;

/**
 * Logs a player session and its loads, with times from the session start.
 */
public class EventLogger implements DemoPlayer.InfoListener {

  private static final String TAG = "EventLogger";

  private long sessionStartTimeMs;

  public void startSession() {
    sessionStartTimeMs = SystemClock.elapsedRealtime();
    Log.d(TAG, "start [0]");
  }

  public void endSession() {
    Log.d(TAG, "end [" + getSessionTimeString() + "]");
  }

  // DemoPlayer.InfoListener

  @Override
  public void onLoadStarted(int sourceId, String uri) {
    Log.v(TAG, "loadStart [" + getSessionTimeString() + ", " + sourceId + ", " + uri + "]");
  }

  @Override
  public void onLoadCompleted(int sourceId, long bytesLoaded, long loadDurationMs) {
    Log.v(TAG, "loadEnd [" + getSessionTimeString() + ", " + sourceId + ", " + bytesLoaded
        + " bytes, " + loadDurationMs + " ms]");
  }

  private String getSessionTimeString() {
    return String.format("%.2f", (SystemClock.elapsedRealtime() - sessionStartTimeMs) / 1000f);
  }

}
