package com.akamai.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * The software player's audio output: InitializeAudioInterface opens a streaming 16-bit stereo
 * AudioTrack at 44.1 kHz and starts it.
 */
public class AudioController {
	private AudioTrack mAudioTrack = null;

	public void InitializeAudioInterface() {
		if (mAudioTrack != null) {
			return;
		}
		int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		mAudioTrack.play();
	}
}
