/*
 * Names integer identifiers for audio codecs and offers static helpers that hand a ByteArray or
 * byte array to an rtmp.AudioFormats routine and return its int result unchanged. getInfo turns
 * such a packed int into text, and the class has no state or instances.
 */
package com.quanoria.uv.media.core;

import rtmp.AudioFormats;

import com.quanoria.io.ByteArray;

public final class AudioCodec {

    public static final int UNKNOWN         = -1;

    public static final int MPGA            = 0x30F180;

    // same as MPGA
    public static final int MP3             = MPGA;

    public static final int PCMU            = 0x3C2314; // g711u

    public static final int PCMA            = 0x3C2301; // g711a

    public static final int MP4A            = 0x30FE00; // can be AAC

    // same as MP4A
    public static final int AAC             = MP4A;

    public static final int AC3             = 0x002DC0;

    public static final int G726            = 0x01C460;

    public static final int OPUS            = 0x3C2223;

    public static final int VORBIS          = 0x48F118;

    public static final int SPEEX           = 0x48F117;

    public static final int NELLYMOSER_ASAO = 0x3442D2;

    private AudioCodec() {
    }

    public static int getG711aInfo(ByteArray bs) {
        return AudioFormats.readFourCC(bs);
    }

    public static int getG711muInfo(ByteArray bs) {
        return AudioFormats.readFourCC(bs);
    }

    public static int getG726Info(ByteArray bs) {
        return AudioFormats.readFourCC(bs);
    }

    /**
     * Reads bits 24 to 31 as sample size and the low 24 bits as sample rate; the masks drop any
     * sign bits from the shift. For example (16 << 24) | 44100 gives "16x44100".
     */
    public static String getInfo(int audioInfo) {
        int sampleSizeInBits = (audioInfo >> 24) & 0xFF;
        int sampleRate = audioInfo & 0xFFFFFF;
        return sampleSizeInBits + "x" + sampleRate;
    }

    public static int getMp3Info(ByteArray bs) {
        return AudioFormats.parseAdtsHeader(bs);
    }

    public static int getMp3Info(byte[] bs) {
        return AudioFormats.parseAdtsHeader(bs);
    }

    public static int getMp4aInfo(ByteArray bs) {
        // Defaults usePacketTypeFilter to true, as the byte[] overload does.
        return getMp4aInfo(bs, true);
    }

    public static int getMp4aInfo(ByteArray bs, boolean usePacketTypeFilter) {
        return AudioFormats.parseAudioFormat(bs, usePacketTypeFilter);
    }

    public static int getMp4aInfo(byte[] bs) {
        return getMp4aInfo(bs, true);
    }

    public static int getMp4aInfo(byte[] bs, boolean usePacketTypeFilter) {
        return AudioFormats.parseAudioFormat(bs, usePacketTypeFilter);
    }

}
