// Stand-in for ExoPlayer r1's AudioCapabilities.
package com.google.android.exoplayer.audio;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;

import java.util.Arrays;

/** The encodings and channel count that the audio output accepts. */
public final class AudioCapabilities {

  /** Capabilities of the built-in output: 16-bit PCM, stereo. */
  static final AudioCapabilities DEFAULT =
      new AudioCapabilities(new int[] {AudioFormat.ENCODING_PCM_16BIT}, 2);

  /**
   * Unlike r1's class, there is no supportsEncoding() or getMaxChannelCount() to read these.
   */
  private final int[] supportedEncodings;
  private final int maxChannelCount;

  AudioCapabilities(int[] supportedEncodings, int maxChannelCount) {
    this.supportedEncodings = supportedEncodings == null ? new int[0] : supportedEncodings.clone();
    Arrays.sort(this.supportedEncodings);
    this.maxChannelCount = maxChannelCount;
  }

  /** Reads an {@link AudioManager#ACTION_HDMI_AUDIO_PLUG} intent; null or unplugged gives the default. */
  static AudioCapabilities getCapabilities(Intent intent) {
    if (intent == null || intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 0) {
      return DEFAULT;
    }
    return new AudioCapabilities(intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS),
        intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 0));
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof AudioCapabilities
        && Arrays.equals(supportedEncodings, ((AudioCapabilities) other).supportedEncodings)
        && maxChannelCount == ((AudioCapabilities) other).maxChannelCount;
  }

  @Override
  public int hashCode() {
    return 31 * Arrays.hashCode(supportedEncodings) + maxChannelCount;
  }

  @Override
  public String toString() {
    return "AudioCapabilities[maxChannelCount=" + maxChannelCount
        + ", supportedEncodings=" + Arrays.toString(supportedEncodings) + "]";
  }
}
