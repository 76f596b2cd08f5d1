// Stand-in for ExoPlayer r1's AudioCapabilitiesReceiver.
package com.google.android.exoplayer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/** Watches the HDMI audio plug broadcast and tells its listener when the capabilities change. */
public final class AudioCapabilitiesReceiver {

  /** Hears of changed capabilities on the main thread. */
  public interface Listener {
    void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
  }

  private final Context context;
  private final Listener listener;
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      AudioCapabilities newCapabilities = AudioCapabilities.getCapabilities(intent);
      if (!newCapabilities.equals(audioCapabilities)) {
        audioCapabilities = newCapabilities;
        listener.onAudioCapabilitiesChanged(newCapabilities);
      }
    }
  };
  private AudioCapabilities audioCapabilities;

  public AudioCapabilitiesReceiver(Context context, Listener listener) {
    this.context = context;
    this.listener = listener;
  }

  /** Registers the receiver and returns the current capabilities. */
  public AudioCapabilities register() {
    // Always registers; r1 registers only on API 21 and up, else returning the default.
    Intent sticky = context.registerReceiver(receiver,
        new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
    audioCapabilities = AudioCapabilities.getCapabilities(sticky);
    return audioCapabilities;
  }

  public void unregister() {
    context.unregisterReceiver(receiver);
  }
}
