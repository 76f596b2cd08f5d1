/*
 * Names integer identifiers for video codecs and offers static helpers that pass ByteArray or byte
 * array data to rtmp.VideoCodecs routines and return their result. getInfo prints a packed width
 * and height. Two helpers rewrite H.264 data in place between 4-byte start-code framing and 4-byte
 * big-endian length framing, working from the ByteArray's offset for its length and returning the
 * same object.
 */
package com.quanoria.uv.media.core;

import rtmp.ByteUtils;
import rtmp.VideoCodecs;

import com.quanoria.io.ByteArray;

public final class VideoCodec {

    public static final int UNKNOWN    = -1;

    public static final int H261           = 0x11F6EB5;

    public static final int H262           = 0x11F6EB6; // "share" with MPEG2

    // same as MPEG2
    public static final int MPEG2          = 0x11F6EB6;

    public static final int H263           = 0x11F6EB7;

    public static final int MJPEG          = 0x130F1B0;

    public static final int MPEG1          = 0x1030F1B5;

    public static final int MPEG4          = 0x130F1B8;

    public static final int MRLE           = 0x13112C4;

    public static final int QRLE           = 0x14112C4;

    public static final int SCREEN_VIDEO_1 = 0x14950B5;

    public static final int SCREEN_VIDEO_2 = 0x14950B6;

    public static final int TSCC           = 0x14D2082;

    public static final int VP6            = 0x154FF06;

    public static final int VP8            = 0x154FF08;

    public static final int VP9            = 0x154FF09;

    public static final int YCBCR          = 0x1999999;

    public static final int H263_SORENSON  = 0x14B6EB7;

    public static final int H264           = 0x11F6EB8;

    public static final int H265           = 0x11F6EB9;

    private VideoCodec() {
    }

    public static int getH263SorensonInfo(ByteArray bs) {
        return VideoCodecs.parseVideoDimensions(bs);
    }

    public static int getH263SorensonInfo(byte[] bs) {
        return VideoCodecs.parseVideoDimensions(bs);
    }

    public static byte[] getH264CodecConfig(ByteArray sps, ByteArray pps) {
        return VideoCodecs.buildAvcDecoderConfig(sps, pps);
    }

    public static int getH264Info(ByteArray codecConfig) {
        return VideoCodecs.parseAvcDimensions(codecConfig);
    }

    public static int getH264Info(byte[] codecConfig) {
        return VideoCodecs.parseAvcDimensions(codecConfig);
    }

    /**
     * Returns H.264 PPS.
     */
    public static ByteArray getH264Pps(ByteArray codecConfig) {
        return VideoCodecs.sliceSecondUnit(codecConfig);
    }

    /**
     * Returns H.264 PPS.
     */
    public static ByteArray getH264Pps(byte[] codecConfig) {
        return VideoCodecs.sliceSecondUnit(codecConfig);
    }

    /**
     * Returns H.264 SPS.
     */
    public static ByteArray getH264Sps(ByteArray codecConfig) {
        return VideoCodecs.sliceFirstUnit(codecConfig);
    }

    /**
     * Returns H.264 SPS.
     */
    public static ByteArray getH264Sps(byte[] codecConfig) {
        return VideoCodecs.sliceFirstUnit(codecConfig);
    }

    public static int getH265Info(ByteArray codecConfig) {
        return 0;
    }

    public static int getH265Info(byte[] codecConfig) {
        return 0;
    }

    /**
     * Width comes from the high 16 bits and height from the low 16, with masking after the shift.
     * For example (1280 << 16) | 720 gives "1280x720".
     */
    public static String getInfo(int videoInfo) {
        int width = (videoInfo >> 16) & 0xFFFF;
        int height = videoInfo & 0xFFFF;
        return width + "x" + height;
    }

    public static int getVp8Info(ByteArray bs) {
        return VideoCodecs.parseVp8Dimensions(bs);
    }

    public static int getVp8Info(byte[] bs) {
        return VideoCodecs.parseVp8Dimensions(bs);
    }

    public static int getVp9Info(ByteArray bs) {
        return 0;
    }

    public static int getVp9Info(byte[] bs) {
        return 0;
    }

    /**
     * Overwrites each start code with the big-endian size of the unit after it, measured up to the
     * next start code or the end of the range. Every start code must be the 4-byte form, since the
     * size fills exactly four bytes. With offset 0, length 20 and start codes at 0 and 10, it
     * writes 6 at both. With no start code, nothing changes.
     */
    public static ByteArray replaceH26400000001WithNalSize(ByteArray bs) {
        int start = VideoCodecs.findStartCode(bs.array, bs.offset, bs.length);
        while(start >= 0) {
            // Searched from past the start code's zeros, so its own tail is not found again.
            int next = VideoCodecs.findStartCode(bs.array, start + 3, //
                    bs.offset + bs.length - (start + 3));
            if(next < 0) {
                ByteUtils.putInt32Be(bs.array, start, bs.offset + bs.length - start - 4);
                break;
            } else {
                ByteUtils.putInt32Be(bs.array, start, next - start - 4);
                start = next;
            }
        }
        return bs;
    }

    /**
     * Replaces each 4-byte size with 00 00 00 01 and steps past the size and its unit; the size is
     * read before it is overwritten. The walk stops at fewer than 4 remaining bytes, or at a size
     * that is negative or runs past the range, leaving the rest unchanged. With length 16 and
     * sizes of 4 at 0 and 8, both prefixes are replaced.
     */
    public static ByteArray replaceH264NalSizeWith00000001(ByteArray bs) {
        int len;
        for(int i = 0; i < bs.length; i += len) {
            if(bs.length - i < 4) {
                break;
            }
            int off = bs.offset + i;

            len = ByteUtils.getInt32Be(bs.array, off);
            if(len < 0 || len > bs.length - i - 4) {
                break;
            }
            bs.array[off + 0] = 0;
            bs.array[off + 1] = 0;
            bs.array[off + 2] = 0;
            bs.array[off + 3] = 1;
            len += 4;
        }
        return bs;
    }

}
