/*
 * Describes one media track: an id, a type among AUDIO, VIDEO, DATA and STREAM, a codec id from
 * the codec constant classes, optional codec configuration bytes and a start time. Duration and
 * frame count stay mutable so they can be filled in after construction. Static helpers turn codec
 * and type codes into short names for toString. Equality covers every field except tag, while the
 * hash uses only id.
 */
package com.quanoria.uv.media.core;

import rtmp.AudioFormats;
import rtmp.VideoCodecs;

import java.util.Arrays;

public class MediaTrackInfo {

    public static final class TimeInterval {

        public final long start;

        public final long duration;

        public TimeInterval(long start, long duration) {
            this.start = start;
            this.duration = duration;
        }

    }

    public static final int           AUDIO        = 0;

    public static final int           VIDEO        = 1;

    public static final int           DATA         = 2;

    public static final int           STREAM       = 3;

    public static final int           UNKNOWN      = -1;

    public static final long          UNKNOWN_DURATION = -1;

    // predefined
    public static final MediaTrackInfo ALL_TRACKS   = null;

    /**
     * Free slot for caller data; equals, hashCode and toString ignore it.
     */
    public Object                        tag          = null;

    public final int                  id;

    public final int                  type;

    public final int                  codec;

    public final byte[]               codecConfig;

    public final long                 start;

    /**
     * UNKNOWN_DURATION (-1) marks an unknown value, and toString prints duration and frames only
     * when duration is zero or more.
     */
    public long                       duration;

    public long                       frames;
                                                                      
    public MediaTrackInfo(int id, int type, int codec, byte[] codecConfig) {
        this(id, type, codec, codecConfig, 0);
    }

    public MediaTrackInfo(int id, int type, int codec, byte[] codecConfig,
            long start) {
        // Duration and frames both start as UNKNOWN_DURATION, so toString omits them until
        // setDurationAndFrames supplies values.
        this(id, type, codec, codecConfig, start, UNKNOWN_DURATION,
                UNKNOWN_DURATION);
    }

    public MediaTrackInfo(int id, int type, int codec, byte[] codecConfig,
            long start, long duration, long frames) {
        super();
        this.id = id;
        this.type = type;
        this.codec = codec;
        this.codecConfig = codecConfig;
        this.start = start;
        this.duration = duration;
        this.frames = frames;
    }

    /**
     * Tries the video name lookup, then the audio one, and only then the data and stream ids
     * below, so a value named by an earlier lookup never reaches the switch. Stream ids not
     * listed, such as StreamCodec.AAC, give "Unknown" unless a lookup above names them.
     */
    public static String getCodecDescription(int codec) {
        String s;
        if((s = VideoCodecs.getCodecName(codec)) != null) {
            return s;
        }
        if((s = AudioFormats.getCodecName(codec)) != null) {
            return s;
        }
        switch(codec) {
            case DataCodec.AMF:
                return "AMF";
            case StreamCodec.ASF:
                return "ASF";
            case StreamCodec.FLV:
                return "FLV";
            case StreamCodec.MPEG_TS:
                return "MPEGTS";
            case StreamCodec.WEBM:
                return "WEBM";
            default:
                return "Unknown";
        }
    }

    public static String getTrackTypeDescription(int code) {
        switch(code) {
            case AUDIO:
                return "audio";
            case VIDEO:
                return "video";
            case DATA:
                return "data";
            case STREAM:
                return "stream";
            default:
                return "unknown";
        }
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        }
        if(obj == null) {
            return false;
        }
        if(!(obj instanceof MediaTrackInfo)) {
            return false;
        }
        MediaTrackInfo info = (MediaTrackInfo) obj;
        if(id != info.id) {
            return false;
        }
        if(type != info.type) {
            return false;
        }
        if(codec != info.codec) {
            return false;
        }
        // Compares contents, so separate but equal config arrays count as equal, as do two null
        // configs.
        if(!java.util.Arrays.equals(codecConfig, info.codecConfig)) {
            return false;
        }
        if(start != info.start) {
            return false;
        }
        if(duration != info.duration) {
            return false;
        }
        if(frames != info.frames) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Equal tracks always share an id, so this agrees with equals, and the hash stays the same
        // when duration or frames change while the object sits in a hash set.
        return id;
    }

    public void setDurationAndFrames(long duration, long frames) {
        this.duration = duration;
        this.frames = frames;
    }

    @Override
    public String toString() {
        return "MediaTrackInfo [id=" + id + //
                ",type=" + getTrackTypeDescription(type) + //
                ",codec=" + getCodecDescription(codec) + //
                (duration >= 0 ? ",duration=" + duration + ",frames=" + frames
                        : "") +
                "]";
    }

}
