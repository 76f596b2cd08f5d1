/*
 * Packs and unpacks the one-byte audio tag header: four bits of codec format, two of rate code,
 * one of sample size and one of channel count. It also estimates a frame's playing time in
 * milliseconds from that header, plus the first payload bytes for AAC. buildHeader and the four
 * getters are inverses, and the HEADER_ constants are produced by buildHeader at class load.
 * getDuration and isSupportedFormat both switch on getFormat.
 */
package rtmp;

public final class AudioCodecs {

    /** Raw. */
    public static final int FORMAT_PCM = 0x00;
    public static final int FORMAT_ADPCM = 0x01;
    public static final int FORMAT_MP3 = 0x02;
    public static final int FORMAT_PCM_LITTLE_ENDIAN = 0x03;
    public static final int FORMAT_NELLYMOSER_16K = 0x04;
    public static final int FORMAT_NELLYMOSER_8K = 0x05;
    public static final int FORMAT_NELLYMOSER = 0x06;

    /** G.711 A-law. */
    public static final int FORMAT_G711_A = 0x07;

    /** G.711 mu-law. */
    public static final int FORMAT_G711_MU = 0x08;

    public static final int FORMAT_AAC = 0x0a;

    public static final int FORMAT_SPEEX = 0x0b;

    /** MP3 8 kHz. */
    public static final int FORMAT_MP3_8K = 0x0e;

    /** Device-specific sound. */
    public static final int FORMAT_DEVICE_SPECIFIC = 0x0f;

    public static final int SAMPLE_RATE_5K = 0;
    public static final int SAMPLE_RATE_11K = 1;
    public static final int SAMPLE_RATE_22K = 2;
    public static final int SAMPLE_RATE_44K = 3;

    public static final int SAMPLE_SIZE_8BIT = 0;
    public static final int SAMPLE_SIZE_16BIT = 1;

    public static final int CHANNELS_MONO = 0;
    public static final int CHANNELS_STEREO = 1;

    /**
     * Worked value: format 0x0A shifted gives 0xA0, rate 3 gives 0x0C, size 1 gives 0x02 and
     * stereo gives 0x01, for a sum of 0xAF, which is -81 as a signed byte.
     */
    public static final byte HEADER_AAC = (byte) AudioCodecs.buildHeader(AudioCodecs.FORMAT_AAC, AudioCodecs.SAMPLE_RATE_44K,
            AudioCodecs.SAMPLE_SIZE_16BIT, AudioCodecs.CHANNELS_STEREO);

    public static final byte HEADER_NELLYMOSER_8K = (byte) AudioCodecs.buildHeader(AudioCodecs.FORMAT_NELLYMOSER_8K, AudioCodecs.SAMPLE_RATE_5K,
            AudioCodecs.SAMPLE_SIZE_16BIT, AudioCodecs.CHANNELS_MONO);

    public static final byte HEADER_SPEEX = (byte) AudioCodecs.buildHeader(AudioCodecs.FORMAT_SPEEX, AudioCodecs.SAMPLE_RATE_11K,
            AudioCodecs.SAMPLE_SIZE_16BIT, AudioCodecs.CHANNELS_MONO);

    public static final byte HEADER_G711_A = (byte) AudioCodecs.buildHeader(AudioCodecs.FORMAT_G711_A, AudioCodecs.SAMPLE_RATE_5K,
            AudioCodecs.SAMPLE_SIZE_16BIT, AudioCodecs.CHANNELS_MONO);

    public static final byte HEADER_G711_MU = (byte) AudioCodecs.buildHeader(AudioCodecs.FORMAT_G711_MU, AudioCodecs.SAMPLE_RATE_5K,
            AudioCodecs.SAMPLE_SIZE_16BIT, AudioCodecs.CHANNELS_MONO);

    /** AAC audio sample rates indexed by the sampling frequency index. */
    private static final int[] SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000 };

    /**
     * The final mask keeps the result in 0..15 even for a sign-extended byte argument: (-81 >> 4)
     * & 0x0F still gives 0x0A.
     */
    public static int getFormat(int header) {
        return (header >> 4) & 0x0F;
    }

    public static int getRate(int header) {
        return (header >> 2) & 0x03;
    }

    public static int getSampleSize(int header) {
        return (header >> 1) & 0x01;
    }

    public static int getChannels(int header) {
        return header & 0x01;
    }

    /**
     * Each argument is masked to its field width before shifting, so fields never overlap and the
     * additions act like a bitwise OR; an out-of-range argument is truncated, not rejected.
     */
    public static int buildHeader(int format, int rate, int sampleSize, int channels) {
        return ((format & 0x0F) << 4) + ((rate & 0x03) << 2) + ((sampleSize & 0x01) << 1) + ((channels & 0x01) << 0);
    }

    /**
     * Returns milliseconds per frame chosen by format; payload and offset are read only in the AAC
     * branch.
     */
    public static int getDuration(int header, byte[] payload, int offset) {

        final int format = getFormat(header);
        switch (format) {
        case FORMAT_AAC:
            final int bits = ((payload[offset] & 0xFF) << 8) + ((payload[offset + 1] & 0xFF) << 0);
            // Two payload bytes are read big-endian from offset; bits 7 to 10 index SAMPLE_RATES
            // and bits 3 to 5 give the multiplier of 1024 samples.
            final int index = bits >> 7 & 0x0F;
            final int adts = bits >> 3 & 0x07;

            // Example: index 4 (44100) with multiplier 2 gives 1000 * 2 * 1024 / 44100 = 2048000 /
            // 44100 = 46 after integer division.
            final int samples = 1000 * adts * 1024;
            return samples / SAMPLE_RATES[index];
        case FORMAT_NELLYMOSER:
            return 32;
        case FORMAT_MP3: {

            final int rate = AudioCodecs.getRate(header);
            final int channels = AudioCodecs.getChannels(header) + 1;

            // Stereo doubles the result: at the 44 kHz code, mono yields 4608000 / 44100 = 104 and
            // stereo yields 208.
            switch (rate) {
            case AudioCodecs.SAMPLE_RATE_44K:
                return channels * 4608000 / 44100;
            case AudioCodecs.SAMPLE_RATE_22K:
                return channels * 2304000 / 22050;
            case AudioCodecs.SAMPLE_RATE_11K:
                return channels * 4608000 / 11025;
            case AudioCodecs.SAMPLE_RATE_5K:
                return channels * 4608000 / 5512;
            }

            break;
        }
        case FORMAT_SPEEX:
            return 20;
        }

        // Formats with no case above, including the Nellymoser 8 kHz and 16 kHz variants and MP3 8
        // kHz, yield -1.
        return -1;
    }

    /**
     * Decides on the 4-bit format field alone, accepting seven codes; rate, size and channel bits
     * are ignored, and PCM, ADPCM, G.711 and device-specific codes return false.
     */
    public static boolean isSupportedFormat(int header) {

        switch (getFormat(header)) {
        case FORMAT_AAC:
        case FORMAT_SPEEX:
        case FORMAT_MP3:
        case FORMAT_MP3_8K:
        case FORMAT_NELLYMOSER:
        case FORMAT_NELLYMOSER_8K:
        case FORMAT_NELLYMOSER_16K:
            return true;
        }

        return false;
    }

    /** Must not be instantiated */
    private AudioCodecs() {
    }

}
