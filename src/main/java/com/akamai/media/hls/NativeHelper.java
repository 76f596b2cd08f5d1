/*
 * Thin Java binding to a native player library: the constructor loads the library, and every other
 * method is a native call into it for the local server, segment processing and playback state.
 */
package com.akamai.media.hls;

public class NativeHelper {
  public NativeHelper() {
    try {
      System.loadLibrary("android_player");
    } catch (UnsatisfiedLinkError ex) {
      // A load failure is only printed, so the object is still built and any later native call
      // would throw UnsatisfiedLinkError.
      ex.printStackTrace();
    }
  }
  
  public native void setLogPath(String logPath);

  public native int startServer(int currentPort, long durationSeconds);
  public native int stopServer();

  public native long getLastPTS();
  public native int getBuffersInQueue();

  public native int processSegment(String segmentName, byte[] data, boolean isSeekPending);
  public native int getCurrentPosition(PlayingSegmentInfo psi);
  public native void forcePause();
  public native void forceResume();
  public native boolean isPlaybackFinished();
}
