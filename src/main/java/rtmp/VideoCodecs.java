/*
 * Pulls picture sizes out of several video layouts and packs them into one int, width in the high
 * 16 bits and height in the low 16. parseVideoDimensions and parseAvcDimensions walk bit fields
 * with BitReader, while the Flash, VP8 and Sorenson parsers read fixed byte positions through
 * DataCodec. buildAvcDecoderConfig writes a record holding one length-prefixed SPS and one PPS,
 * and sliceFirstUnit and sliceSecondUnit read that layout back. findStartCode scans for a zero-run
 * start code, and getCodecName maps the int constants to display names.
 */
package rtmp;

import com.quanoria.io.ByteArray;

/* Static helpers for finding out the characteristics of video data */
public final class VideoCodecs {
    private VideoCodecs() {
    }

    public static final int UNKNOWN    = -1;

    public static final int FLAG_1        = 1;
    public static final int FLAG_2        = 2;
    public static final int FLAG_4        = 4;
    public static final int FLAG_16       = 0x10;

    // video data types
    /** H261 multimedia stream */
    public static final int H261       = 18837173;
    /** MPEG2 multimedia stream */
    public static final int MPEG2      = 18837174;
    /** H263 multimedia stream */
    public static final int H263       = 18837175;
    /** H263 Sorenson multimedia stream */
    public static final int H263_SORENSON = 21720759;
    /** H264 multimedia stream */
    public static final int H264       = 18837176;
    /** H265 multimedia stream */
    public static final int H265       = 18837177;
    /** MJPEG multimedia stream */
    public static final int MJPEG      = 19984816;
    /** MPEG1 multimedia stream */
    public static final int MPEG1      = 271643061;
    /** MPEG4 Part 2 multimedia stream */
    public static final int MPEG4_PART2  = 19984824;
    /** Microsoft RLE multimedia stream */
    public static final int MICROSOFT_RLE = 19993284;
    /** QuickTime RLE multimedia stream */
    public static final int QUICKTIME_RLE = 21041860;
    /** Flash Screen Video 1 multimedia stream */
    public static final int FLASH_SV1      = 21582005;
    /** Flash Screen Video 2 multimedia stream */
    public static final int FLASH_SV2      = 21582006;
    /** Theora multimedia stream */
    public static final int THEORA      = 21786894;
    /** Techsmith Screen Capture Codec multimedia stream */
    public static final int TECHSMITH  = 21831810;
    /** VP Variant multimedia stream */
    public static final int VP_VARIANT   = 22347526;
    /** VP8 multimedia stream */
    public static final int VP8  = 22347528;
    /** VP9 multimedia stream */
    public static final int VP9  = 22347529;
    /** Unnamed codec multimedia stream */
    public static final int CODEC_26843545       = 26843545;

    /**
     * Example: 640 by 480 packs to (640 << 16) + 480 = 41943520; each part keeps only its low 16
     * bits.
     */
    private static int packDimensions(final int hi, final int lo) {
        return ((hi & 0xffff) << 16) + (lo & 0xffff);
    }

    /**
     * Counts zero bits up to the first 1, then reads that many bits: value = 2^n - 1 + bits.
     * Example: 0 0 1 0 1 gives n = 2 and bits 01, so 3 + 1 = 4; a leading 1 gives 0.
     */
    private static int readExpGolomb(final BitReader reader) {
        int leadingZeros = 0;
        while (reader.readBit() == 0) {
            ++leadingZeros;
        }
        return leadingZeros != 0 ? (1 << leadingZeros) - 1
                + reader.readBits(leadingZeros) : 0;
    }

    public static int parseVideoDimensions(final ByteArray videoData) {
        // Fields start 8 bytes into the data; the next three reads skip 30 bits before the 3-bit
        // size code.
        final BitReader reader = new BitReader(videoData.array, videoData.offset + 8, videoData.length - 8);
        int width = 0, height = 0;
        reader.readBits(17);
        reader.readBits(5);
        reader.readBits(8);
        final int dimType = reader.readBits(3);
        // Code 0 reads one byte each for width and height, code 1 two big-endian bytes each, codes
        // 2 to 6 give fixed sizes, and 7 leaves 0 by 0; after 33 bits readByte copes with the
        // cursor 1 bit into a byte.
        switch (dimType) {
        case 0:
            width = reader.readByte();
            height = reader.readByte();
            break;
        case 1:
            final int b0 = reader.readByte();
            final int b1 = reader.readByte();
            final int b2 = reader.readByte();
            final int b3 = reader.readByte();
            width = b1 + (b0 << 8);
            height = (b2 << 8) + b3;
            break;
        case 2:
            width = 352;
            height = 288;
            break;
        case 3:
            width = 176;
            height = 144;
            break;
        case 4:
            width = 128;
            height = 96;
            break;
        case 5:
            width = 320;
            height = 240;
            break;
        case 6:
            width = 160;
            height = 120;
            break;
        }
        return packDimensions(width, height);
    }

    public static int parseVideoDimensions(final byte[] video) {
        return parseVideoDimensions(new ByteArray(video));
    }

    public static byte[] buildAvcDecoderConfig(final ByteArray sps,
            final ByteArray pps) {
        // Layout: 8 header bytes ending in the 16-bit SPS length, the SPS, a count byte, a 16-bit
        // PPS length and the PPS. Example: a 10-byte SPS and 4-byte PPS give 25 bytes, with the
        // count at 18, the length at 19 and the PPS from 21.
        final byte[] avcc =
                new byte[8 + sps.length + 1 + 2 + pps.length];
        avcc[0] = 1; // version
        // SPS bytes 1 to 3, after its one header byte, become profile, compatibility and level.
        avcc[1] = sps.array[sps.offset + 1]; // profile
        avcc[2] = sps.array[sps.offset + 2]; // profile compat
        avcc[3] = sps.array[sps.offset + 3]; // level
        avcc[4] = (byte) 0xff; // 6 bits reserved (111111) + 2 bits NAL size-1
        avcc[5] = (byte) 0xe1; // 3 bits reserved (111) + 5 bits #SPS (00001)
        // Lengths are stored in 16 bits, so only units under 65536 bytes round-trip through the
        // slice methods.
        avcc[6] = (byte) (sps.length >> 8);
        avcc[7] = (byte) (sps.length & 0xff);
        System.arraycopy(sps.array, sps.offset, avcc, 8, sps.length);
        avcc[8 + sps.length] = 1; // number of PPS
        avcc[8 + sps.length + 1] = (byte) (pps.length >> 8);
        avcc[8 + sps.length + 2] = (byte) (pps.length & 0xff);
        System.arraycopy(pps.array, pps.offset, avcc, 8 + sps.length + 3,
                pps.length);
        return avcc;
    }

    public static byte[] buildAvcDecoderConfig(final byte[] sps,
            final byte[] pps) {
        return buildAvcDecoderConfig(new ByteArray(sps), new ByteArray(pps));
    }

    public static int findStartCode(final byte[] stream, final int offset,
            final int limit) {
        int zeroes = 0;
        // zeroes counts the current run of 0 bytes. A 1 ending a run of two or more returns the
        // run start, counting at most three zeros, and a 1 after a shorter run falls through to
        // reset the count.
        for (int i = 0; i < limit; i++) {
            switch (stream[offset + i]) {
            case 0:
                ++zeroes;
                break;
            case 1:
                if (zeroes >= 2) {
                    // Example: from offset 0, bytes 05 00 00 01 return 1; with four zeros before
                    // the 1, the result is the second zero.
                    return offset + i - Math.min(zeroes, 3);
                }
            default:
                zeroes = 0;
            }
        }
        return -1;
    }

    /**
     * UNKNOWN, VP_VARIANT, CODEC_26843545 and any other value return null.
     */
    public static String getCodecName(final int fourCC) {
        switch (fourCC) {
        case H261:
            return "H.261";
        case MPEG2:
            return "MPEG2 Part 2 (H.262)";
        case H263:
            return "H.263";
        case H264:
            return "H.264";
        case H265:
            return "H.265";
        case MJPEG:
            return "MJPEG";
        case MPEG1:
            return "MPEG1";
        case MPEG4_PART2:
            return "MPEG4 Part 2";
        case MICROSOFT_RLE:
            return "Microsoft RLE";
        case QUICKTIME_RLE:
            return "QuickTime RLE";
        case FLASH_SV1:
            return "Flash Screen Video 1";
        case FLASH_SV2:
            return "Flash Screen Video 2";
        case H263_SORENSON:
            return "H.263 Sorenson";
        case THEORA:
            return "Theora";
        case TECHSMITH:
            return "Techsmith Screen Capture Codec";
        case VP8:
            return "VP8";
        case VP9:
            return "VP9";
        }
        return null;
    }

    public static int parseAvcDimensions(final ByteArray videoData) {
        // Starts 9 bytes in, which in the layout from buildAvcDecoderConfig is SPS byte 1, the
        // profile byte.
        final BitReader reader = new BitReader(videoData.array, videoData.offset + 9, videoData.length - 9);
        final int profile = reader.readByte();
        reader.readByte();
        reader.readByte(); // compat and level
        readExpGolomb(reader); // seq_parameter_set_id
        // For these profile values, the chroma, bit-depth and scaling-matrix fields are consumed
        // before the common fields.
        if ((profile == 100) || (profile == 110) || (profile == 122)
                || (profile == 244) || (profile == 44) || (profile == 83)
                || (profile == 86)) {
            final int chromaFormatIdc = readExpGolomb(reader);
            if (chromaFormatIdc == 3) {
                reader.readBit();
            }
            readExpGolomb(reader); // bit_depth_luma_minus8
            readExpGolomb(reader); // bit_depth_chroma_minus8
            reader.readBit(); // qpprime_y_zero_transform_bypass_flag
            if (reader.readBit() != 0) { // seq_scaling_matrix_present_flag
                // There are 8 lists, or 12 when chromaFormatIdc is 3; the first 6 hold 16 entries
                // and the rest 64.
                for (int i = 0; i < ((chromaFormatIdc != 3) ? 8 : 12); ++i) {
                    if (reader.readBit() != 0) { // seq_scaling_list_present_flag
                        // delta_scale (signed) until next_scale is 0 or the list is full
                        for (int j = 0, scale = 8; j < ((i < 6) ? 16 : 64) && scale != 0; ++j) {
                            final int k = readExpGolomb(reader);
                            // Maps the unsigned code to a signed delta, odd k to (k + 1) / 2 and
                            // even k to -k / 2, so k = 3 adds 2 and k = 4 subtracts 2; the list
                            // ends early once scale wraps to 0.
                            scale = (scale + (((k & 1) != 0) ? (k + 1) / 2 : -k / 2) + 256) % 256;
                        }
                    }
                }
            }
        }
        readExpGolomb(reader); // log2_max_frame_num_minus4
        final int picOrderCntType = readExpGolomb(reader);
        // Type 0 has one field, type 1 a counted list, and any other type nothing more.
        switch (picOrderCntType) {
        case 0:
            readExpGolomb(reader); // log2_max_pic_order_cnt_lsb_minus4
            break;
        case 1:
            reader.readBit(); // delta_pic_order_always_zero_flag
            readExpGolomb(reader); // offset_for_non_ref_pic
            readExpGolomb(reader); // offset_for_top_to_bottom_field
            // num_ref_frames_in_pic_order_cnt_cycle
            final int numRefFrames = readExpGolomb(reader);
            for (int j = 0; j < numRefFrames; ++j) {
                readExpGolomb(reader); // offset_for_ref_frame[i]
            }
        }
        readExpGolomb(reader); // max_num_ref_frames
        reader.readBit(); // gaps_in_frame_num_value_allowed_flag
        final int picWidthInMbsMinus1 = readExpGolomb(reader);
        final int picHeightInMapUnitsMinus1 = readExpGolomb(reader);
        final int frameMbsOnlyFlag = reader.readBit();
        // Sizes are whole 16-pixel macroblocks, and height doubles when frameMbsOnlyFlag is 0.
        // Example: 39, 29 and flag 1 give 640 by 480.
        final int width = (picWidthInMbsMinus1 + 1) * 16;
        final int height = (2 - frameMbsOnlyFlag) * (picHeightInMapUnitsMinus1 + 1) * 16;
        return packDimensions(width, height);
    }

    public static int parseAvcDimensions(final byte[] video) {
        return parseAvcDimensions(new ByteArray(video));
    }

    public static int readUnsignedExpGolomb(final ByteArray golomb) {
        return readExpGolomb(new BitReader(golomb));
    }

    public static int parseFlashDimensions(final byte[] video) {
        return parseFlashDimensions(new ByteArray(video));
    }

    public static int parseFlashDimensions(final ByteArray videoData) {
        // Two big-endian 16-bit words at offsets 0 and 2, each masked to its low 12 bits.
        final int width = DataCodec.getUint16Be(videoData.array, videoData.offset) & 0xfff;
        final int height = DataCodec.getUint16Be(videoData.array, videoData.offset + 2) & 0xfff;
        return packDimensions(width, height);
    }

    public static int parseVp8Dimensions(final byte[] video) {
        return parseVp8Dimensions(new ByteArray(video));
    }

    public static int parseVp8Dimensions(final ByteArray videoData) {
        // Little-endian 16-bit words at offsets 6 and 8, each masked to 14 bits.
        final int width = DataCodec.getUint16Le(videoData.array, videoData.offset + 6) & 0x3fff;
        final int height = DataCodec.getUint16Le(videoData.array, videoData.offset + 8) & 0x3fff;
        return packDimensions(width, height);
    }

    public static int parseSorensonDimensions(final byte[] video) {
        return parseSorensonDimensions(new ByteArray(video));
    }

    public static int parseSorensonDimensions(final ByteArray videoData) {
        // Big-endian 16-bit words at offsets 1 and 3, masked to 12 bits.
        final int width = DataCodec.getUint16Be(videoData.array, videoData.offset + 1) & 0xfff;
        final int height = DataCodec.getUint16Be(videoData.array, videoData.offset + 3) & 0xfff;
        return packDimensions(width, height);
    }

    public static ByteArray sliceFirstUnit(final ByteArray avcDecoderConfig) {
        // Reads the first unit's length from bytes 6 and 7 and wraps the range starting at byte 8.
        return new ByteArray(avcDecoderConfig.array, avcDecoderConfig.offset + 8, DataCodec.getUint16Be(avcDecoderConfig.array, avcDecoderConfig.offset + 6));
    }

    public static ByteArray sliceFirstUnit(final byte[] avcDecoderConfig) {
        return sliceFirstUnit(new ByteArray(avcDecoderConfig));
    }

    public static ByteArray sliceSecondUnit(final ByteArray avcDecoderConfig) {
        // Skips the 8 header bytes, the first unit and its count byte to land on the second length
        // field; with a 10-byte first unit that is offset 19, and the data starts at 21.
        final int secondOffset = avcDecoderConfig.offset + 9
                + DataCodec.getUint16Be(avcDecoderConfig.array, avcDecoderConfig.offset + 6);
        return new ByteArray(avcDecoderConfig.array, secondOffset + 2, DataCodec.getUint16Be(avcDecoderConfig.array, secondOffset));
    }

    public static ByteArray sliceSecondUnit(final byte[] avcDecoderConfig) {
        return sliceSecondUnit(new ByteArray(avcDecoderConfig));
    }
}
