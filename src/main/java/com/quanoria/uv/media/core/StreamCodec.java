/*
 * Integer identifiers for container and stream formats, kept apart from the audio and video codec
 * ids; MediaTrackInfo's description switch names FLV, ASF, MPEG_TS and WEBM.
 */
package com.quanoria.uv.media.core;

public final class StreamCodec {

    public static final int UNKNOWN = -1;

    public static final int AC3     = 0x3001002;

    public static final int AAC     = 0x3001001;

    public static final int MP3     = 0x3001006;

    public static final int FLV     = 0x3001004;

    public static final int WEBM    = 0x3001008;

    public static final int MPEG_TS = 0x3001007;

    public static final int ASF     = 0x3001003;

    public static final int H264    = 0x3001005;

    private StreamCodec() {
    }

}
