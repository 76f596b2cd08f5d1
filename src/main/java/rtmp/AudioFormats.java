/*
 * Reads audio parameters from raw bytes and packs them into one int, with the channel count in the
 * top byte and the sample rate in the low 24 bits. parseAudioFormat walks a bit-level
 * configuration through BitReader, parseAdtsHeader picks fields out of one 32-bit big-endian word,
 * and createHeader writes a packed value back out. getCodecName maps the int constants to display
 * names.
 */
package rtmp;

import com.quanoria.io.ByteArray;

/* Static helpers for finding out the characteristics of audio data */
public final class AudioFormats {
    private AudioFormats() {
    }

    public static final int UNKNOWN = -1;

    // multimedia data types
    /** AAC multimedia stream */
    public static final int AAC     = 3210752;
    /** AC-3 multimedia stream */
    public static final int AC3     = 11712;
    /** AMR multimedia stream */
    public static final int AMR     = 50240;
    /** G726 multimedia stream */
    public static final int G726    = 115808;
    /** MP3 multimedia stream */
    public static final int MP3     = 3207552;
    /** Same value as MP3 */
    public static final int MP3_ALT = 3207552;
    /** Same value as AAC */
    public static final int AAC_ALT = 3210752;
    /** Nellymoser multimedia stream */
    public static final int NELLYMOSER   = 3424978;
    /** Opus multimedia stream */
    public static final int OPUS    = 3940899;
    /** PCM multimedia stream */
    public static final int PCM     = 3941120;
    /** PCM A-law multimedia stream */
    public static final int PCM_ALAW   = 3941121;
    /** PCM mu-law multimedia stream */
    public static final int PCM_MULAW  = 3941140;
    /** Speex multimedia stream */
    public static final int SPEEX   = 4780311;
    /** Vorbis multimedia stream */
    public static final int VORBIS  = 4780312;

    /**
     * Example: packFormat(2, 44100) gives (2 << 24) + 44100 = 33598532; higher bits of either part
     * are dropped.
     */
    private static int packFormat(final int hi, final int lo) {
        return ((hi & 0xff) << 24) + (lo & 0xffffff);
    }

    private static int readAudioObjectType(final BitReader reader) {
        int objectType = reader.readBits(5);
        // A 5-bit value of 31 escapes to 6 more bits plus 32, so an escape followed by 10 gives
        // 42.
        if (objectType == 0x1f) {
            objectType = reader.readBits(6) + 32;
        }
        return objectType;
    }

    private static final int[][] SAMPLE_RATE_TABLE = new int[][] {
            new int[] { 22050, 24000, 16000, 1 },
            new int[] { 44100, 48000, 32000, 1 },
            new int[] { 11025, 12000, 8000, 1 }
    };

    // 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
    private static final int[] SAMPLE_RATES =
            new int[] { 0x17700, 0x15888, 0xfa00, 0xbb80, 0xac44, 0x7d00, 0x5dc0, 0x5622, 0x3e80, 0x2ee0, 0x2b11, 0x1f40, 0x1cb7 };

    public static int readFourCC(final ByteArray audioData) {
        return DataCodec.getInt32Be(audioData.array, audioData.offset);
    }

    public static int parseAudioFormat(final ByteArray audioData,
            final boolean aac) {
        int sampleRate = 0;
        int channels = 0;
        final BitReader reader = new BitReader(audioData);
        // Example: bytes 0x12 0x10 read as object type 2, rate index 4 (44100 in the listed rates)
        // and 2 channels; without the aac flag that pair is returned at once.
        final int objectType = readAudioObjectType(reader);
        sampleRate = readSampleRate(reader);
        channels = reader.readBits(4);
        if (!aac) {
            return packFormat(channels, sampleRate);
        }
        switch (objectType) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 6:
        case 7:
        case 17:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
            // These object types carry three more fields that are skipped: one bit, a flag, 14
            // bits when that flag is set, and one more bit.
            reader.readBit();
            if (reader.readBit() != 0) {
                reader.readBits(14);
            }
            reader.readBit();
            break;
        case 5:
        case 29:
            // Types 5 and 29 carry a second rate that replaces the first, then an inner object
            // type; only an inner type of 22 brings a new channel count.
            sampleRate = readSampleRate(reader);
            if (readAudioObjectType(reader) == 22) {
                channels = reader.readBits(4);
            }
            break;
        default:
            break;
        }
        // At least 16 bits must remain, enough for the 11-bit marker and a 5-bit object type;
        // types 5 and 29 already read their extra rate above.
        if ((reader.bitsLeft() >= 16) && (objectType != 5)
                && (objectType != 29)) {
            // Only a matching marker leads on; type 5 with its flag set replaces the rate, and
            // type 22 with its flag set replaces both rate and channels.
            if (reader.readBits(11) == 695) {
                final int extObjectType = readAudioObjectType(reader);
                switch (extObjectType) {
                case 5:
                    if (reader.readBit() != 0) {
                        sampleRate = readSampleRate(reader);
                        if ((reader.bitsLeft() >= 12)
                                && (reader.readBits(11) == 1352)) {
                            reader.readBit();
                        }
                    }
                    break;
                case 22:
                    if (reader.readBit() != 0) {
                        sampleRate = readSampleRate(reader);
                        channels = reader.readBits(4);
                    }
                    break;
                default:
                    break;
                }
            }
        }
        return packFormat(channels, sampleRate);
    }

    /**
     * Unlike the two-argument form, this overload returns only the first four bytes as a
     * big-endian int.
     */
    public static int parseAudioFormat(final byte[] buf) {
        return readFourCC(new ByteArray(buf));
    }

    public static int parseAudioFormat(final byte[] buf,
            final boolean aac) {
        return parseAudioFormat(new ByteArray(buf), aac);
    }

    /**
     * MP3_ALT and AAC_ALT equal MP3 and AAC, so they match here too; UNKNOWN and any other value
     * return null.
     */
    public static String getCodecName(final int fourCC) {
        switch (fourCC) {
            case AAC:
                return "AAC";
            case AC3:
                return "AC3";
            case AMR:
                return "AMR";
            case G726:
                return "G726";
            case MP3:
                return "MP3";
            case NELLYMOSER:
                return "Nellymoser Asao";
            case OPUS:
                return "Opus";
            case PCM:
                return "PCM";
            case PCM_ALAW:
                return "PCM A-law";
            case PCM_MULAW:
                return "PCM mu-law";
            case SPEEX:
                return "Speex";
            case VORBIS:
                return "Vorbis";
            default:
                return null;
        }
    }

    public static byte[] createHeader(final int length,
            final int channels, final int sampleRate) {
        final byte[] headerBytes = new byte[Math.max(4, length)];
        DataCodec.putInt32Be(headerBytes, 0, packFormat(channels, sampleRate));
        return headerBytes;
    }

    private static int readSampleRate(final BitReader reader) {
        int rate = reader.readBits(4);
        // A 4-bit index of 15 means an explicit 24-bit rate follows; other indexes must be 0 to 12
        // to stay inside the 13-entry table.
        if (rate == 0xf) {
            rate = reader.readBits(24);
        } else {
            rate = SAMPLE_RATES[rate];
        }
        return rate;
    }

    public static int parseAdtsHeader(final ByteArray audioData) {
        int word = DataCodec.getInt32Be(audioData.array, audioData.offset);
        // Shift binds tighter than &, so each field is (word >> n) & 3; bits 6 and 7 both set mean
        // one channel, any other value two.
        final int channels = (word >> 6 & 0x3) == 3 ? 1 : 2;
        final int sampleRateIndex = word >> 10 & 0x3;
        // version bits: 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
        final int version = word >> 19 & 0x3;
        // Example: version 3 and rate index 1 pick row 1, column 1, giving 48000; versions other
        // than 3 and 2 use row 2.
        return packFormat(channels, SAMPLE_RATE_TABLE[(version == 3) ? 1 : (version == 2) ? 0 : 2][sampleRateIndex]);
    }

    public static int parseAdtsHeader(final byte[] buf) {
        return parseAdtsHeader(new ByteArray(buf));
    }
}
