package com.quanoria.android.uv.media;

import android.media.MediaFormat;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.AudioCodec;

import java.nio.ByteBuffer;

/**
 * Builds the MediaFormat that a MediaCodec decoder needs for a stream's codec and its config.
 */
public final class MediaFormatFactory {

    private MediaFormatFactory() {
    }

    /**
     * @param codec
     *            the codec id; AudioCodec.MP4A (AAC)
     * @param codecConfig
     *            the AudioSpecificConfig
     */
    public static MediaFormat createMediaFormat(int codec, ByteArray codecConfig) {
        // Only AAC is accepted; any other codec id throws before any work is done.
        if (codec != AudioCodec.MP4A) {
            throw new IllegalArgumentException("Unsupported codec: " + codec);
        }
        final int info = AudioCodec.getMp4aInfo(codecConfig);
        // getMp4aInfo packs the sample rate in the low 24 bits and the channel count in the top 8.
        // For example, (2 << 24) | 44100 gives 44100 Hz and 2 channels.
        final MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", info & 0xFFFFFF, info >>> 24);
        // The region is copied so that csd-0 holds exactly the config bytes, not the rest of the
        // backing array.
        final byte[] config = new byte[codecConfig.length];
        System.arraycopy(codecConfig.array, codecConfig.offset, config, 0, config.length);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(config));
        return format;
    }
}
