package com.akamai.media.decoder;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Track format found by TSExtractor, turned into the framework's MediaFormat for MediaCodec.
 */
public class MediaFormat {
	private static final int NO_VALUE = -1;

	private final String _mimeType;
	private final int _maxInputSize;
	private final int _width;
	private final int _height;
	private final int _channelCount;
	private final int _sampleRate;
	private final List<byte[]> _initializationData;

	private MediaFormat(String mimeType, int maxInputSize, int width, int height, int channelCount, int sampleRate,
			List<byte[]> initializationData) {
		_mimeType = mimeType;
		_maxInputSize = maxInputSize;
		_width = width;
		_height = height;
		_channelCount = channelCount;
		_sampleRate = sampleRate;
		_initializationData = initializationData;
	}

	public static MediaFormat createVideoFormat(String mimeType, int maxInputSize, int width, int height,
			List<byte[]> initializationData) {
		return new MediaFormat(mimeType, maxInputSize, width, height, NO_VALUE, NO_VALUE, initializationData);
	}

	public static MediaFormat createAudioFormat(String mimeType, int maxInputSize, int channelCount, int sampleRate,
			List<byte[]> initializationData) {
		return new MediaFormat(mimeType, maxInputSize, NO_VALUE, NO_VALUE, channelCount, sampleRate, initializationData);
	}

	public android.media.MediaFormat getFrameworkMediaFormatV16() {
		android.media.MediaFormat format = new android.media.MediaFormat();
		format.setString(android.media.MediaFormat.KEY_MIME, _mimeType);
		setInteger(format, android.media.MediaFormat.KEY_MAX_INPUT_SIZE, _maxInputSize);
		setInteger(format, android.media.MediaFormat.KEY_WIDTH, _width);
		setInteger(format, android.media.MediaFormat.KEY_HEIGHT, _height);
		setInteger(format, android.media.MediaFormat.KEY_CHANNEL_COUNT, _channelCount);
		setInteger(format, android.media.MediaFormat.KEY_SAMPLE_RATE, _sampleRate);
		if (_initializationData != null) {
			for (int i = 0; i < _initializationData.size(); i++) {
				format.setByteBuffer("csd-" + i, ByteBuffer.wrap(_initializationData.get(i)));
			}
		}
		return format;
	}

	private static void setInteger(android.media.MediaFormat format, String key, int value) {
		if (value != NO_VALUE) {
			format.setInteger(key, value);
		}
	}
}
