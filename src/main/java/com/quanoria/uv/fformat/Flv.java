/*
 * Reads and writes the FLV container. The layout is a 9-byte file header followed by a 4-byte zero
 * previous-tag size, then tags. Each tag is an 11-byte header (type, 24-bit body size, 24-bit
 * timestamp, upper timestamp byte, 24-bit stream id), the body, and a 4-byte trailer holding body
 * size plus 11. Script data is AMF-encoded as name/value pairs. Readers hand each tag to an
 * ITagProcessor with a body stream limited to that tag, while writers emit the same layout to a
 * stream or into an array at an offset. The codec methods translate FLV codec ids into other
 * integer codes.
 */
package com.quanoria.uv.fformat;

import rtmp.DataCodec;
import rtmp.LimitedInputStream;
import rtmp.AmfReader;
import rtmp.AmfWriter;
import rtmp.ReferenceTables;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Flv {

    public final static class Header {

        public final int     version;

        public final boolean audio;

        public final boolean video;

        /**
         * Byte offset of the first tag from the start of the file; 9 for the plain header.
         */
        public final long    dataOffset;

        public Header(final int version, final boolean audio, final boolean video, final long dataOffset) {
            this.version    = version;
            this.audio      = audio;
            this.video      = video;
            this.dataOffset = dataOffset;
        }

        /**
         * Defaults to version 1 and a data offset of 9, the header's own size.
         */
        public Header(final boolean audio, final boolean video) {
            this(1, audio, video, 9);
        }

    }

    public interface ITagProcessor {

        /**
         * Called once per tag with a stream that yields at most dataSize bytes; readTag skips
         * whatever it leaves unread.
         */
        void onTag(int tagType, int dataSize, long tagTimestamp, int streamId, InputStream body) throws IOException;

        /**
         * Receives the 4-byte previous-tag-size trailer read after the body.
         */
        void onTagSize(int tagSize);

    }

    /**
     * No-op implementation, so subclasses override only the callback they need.
     */
    public static class TagProcessorAdapter implements ITagProcessor {

        public TagProcessorAdapter() {}

        @Override
        public void onTag(int tagType, int dataSize, long tagTimestamp, int streamId, InputStream body) throws IOException {}

        @Override
        public void onTagSize(int tagSize) {}

    }

    public final static class Tag {

        public static final byte TYPE_AUDIO = 0x08;

        public static final byte TYPE_VIDEO = 0x09;

        public static final byte TYPE_DATA  = 0x12;



        public final byte type;

        public final int  dataSize;

        public final long timestamp;

        /**
         * Only the low byte of type is kept.
         */
        public Tag(final int type, final int dataSize, final long tms) {
            this.type      = (byte) type;
            this.dataSize  = dataSize;
            this.timestamp = tms;
        }

    }

    /**
     * One name/value pair of script data; Map values returned by readScriptData are
     * insertion-ordered copies.
     */
    public static class ScriptData {

        public final String name;

        public final Object value;

        public ScriptData(final String name, final Object value) {
            this.name  = name;
            this.value = value;
        }

    }

    private Flv() {}

    /**
     * Checks only the three signature bytes, not the version or flags.
     */
    public static void checkHeader(final byte[] array, final int offset) {
        if (array[offset + 0] != 'F' || array[offset + 1] != 'L' || array[offset + 2] != 'V') {
            throw new IllegalArgumentException("Unknown FLV file header!");
        }
    }

    /**
     * Codes without a case are returned unchanged; ids 2 and 14 share one result.
     */
    public static int getAudioCodecByFlvTagCodec(int code) {
        switch (code) {
            case 2:
            case 14: {
                code = 3207552;
                break;
            }
            case 6: {
                code = 3424978;
                break;
            }
            case 7: {
                code = 3941121;
                break;
            }
            case 8: {
                code = 3941140;
                break;
            }
            case 10: {
                code = 3210752;
                break;
            }
            case 11: {
                code = 4780311;
                break;
            }
        }
        return code;
    }

    /**
     * Unlisted ids are returned unchanged; ids 4 and 5 share one result.
     */
    public static int getVideoCodecByFlvTagCodec(int code) {
        switch (code) {
            case 2: {
                code = 21720759;
                break;
            }
            case 3: {
                code = 21582005;
                break;
            }
            case 4:
            case 5: {
                code = 22347526;
                break;
            }
            case 6: {
                code = 21582006;
                break;
            }
            case 7: {
                code = 18837176;
                break;
            }
        }
        return code;
    }

    /**
     * Consumes the 9 header bytes, then skips to the first tag. The skip is dataOffset - 9 plus
     * the 4-byte zero trailer, so the usual offset of 9 skips exactly 4.
     */
    public static Header readHeader(final InputStream inputStream) throws IOException {
        final byte[] array = new byte[9];
        new DataInputStream(inputStream).readFully(array);

        final Header header = readHeader(array, 0);

        long skip = header.dataOffset - 9 + 4;       // 4=sizeof(prev_tag_size)
        if (skip > 0) {
            inputStream.skip(skip);
        }

        return header;
    }

    public static Header readHeader(final byte[] array, final int offset) {
        checkHeader(array, offset);

        final int     version = array[offset + 3] & 0xff;
        // In the flag byte, bit value 4 marks audio and bit value 1 marks video; e.g. 5 sets both.
        final boolean audio   = ((array[offset + 4]) & 4) != 0; // 00000100
        final boolean video   = ((array[offset + 4]) & 1) != 0; // 00000001

        // Big-endian 32-bit offset from bytes 5 to 8, with each byte masked so values above 127
        // stay positive.
        final long    dataOffset =   ((((long) array[offset + 5]) & 0xff) << 24)
                                   + ((((long) array[offset + 6]) & 0xff) << 16)
                                   + ((((long) array[offset + 7]) & 0xff) << 8)
                                   + (((((long) array[offset + 8]) & 0xff) << 0));

        return new Header(version, audio, video, dataOffset);
    }

    /**
     * Reads exactly size bytes, then decodes AMF name/value pairs until the buffer is used up or
     * an empty name ends the loop.
     */
    public static ScriptData[] readScriptData(final InputStream inputStream, final int size) throws IOException {
        final ByteArray       array       = new ByteArray(size);
        new DataInputStream(inputStream).readFully(array.array);
        final List<ScriptData> scriptDatas = new ArrayList<ScriptData>(4);

        final ByteArrayInputStream bais = new ByteArrayInputStream(array);
        while (bais.available() > 0) {
            // A fresh reference table per pair means AMF references are not shared across pairs.
            final ReferenceTables refTables = new ReferenceTables();
            final String          name      = (String) AmfReader.readTypedValue(bais, refTables, null);
            if (name.length() == 0) {
                break;
            }
            Object value = AmfReader.readTypedValue(bais, refTables, null);
            if (value instanceof Map) {
                @SuppressWarnings("unchecked") // safe
                final
                Map<String, ?> oldMap = (Map<String, ?>) value;
                // Map values are copied into a LinkedHashMap, so callers always receive that map
                // type.
                final Map<String, Object> map = new LinkedHashMap<String, Object>(oldMap);
                value = map;
            }
            scriptDatas.add(new ScriptData(name, value));
        }

        return scriptDatas.toArray(new ScriptData[scriptDatas.size()]);
    }

    /**
     * Returns -1 when the stream reports nothing available. Otherwise it returns the tag type,
     * after the processor has run and the trailer has been passed to onTagSize.
     */
    public static int readTag(final InputStream is, final ITagProcessor tp) throws IOException {
        if (is.available() == 0) {
            return -1;
        }

        final int  type     = is.read();
        final int   dataSize = DataCodec.readUint24Be(is);
        // The 24-bit field holds the low bits and the following byte supplies bits 24 to 31; e.g.
        // bytes 00 00 05 01 give 0x01000005.
        final long tms      =  DataCodec.readUint24Be(is)
                                   + ((long) is.read() << 24);
        final int  streamId = DataCodec.readUint24Be(is);

        final LimitedInputStream body = new LimitedInputStream(is, dataSize);

        tp.onTag(type, dataSize, tms, streamId, body);

        // Leaves the stream at the trailer however much the processor read, so the next readTag
        // starts at a tag header.
        body.skip(body.available()); // skip whatever the processor did not read

        tp.onTagSize(DataCodec.readInt32Be(is));

        return type;
    }

    /**
     * Writes the header and the zero first previous-tag size into the array and returns the 13
     * bytes written.
     */
    public static int writeHeader(final byte[] array, final int offset, final Header header) {
        array[offset + 0] = 'F';
        array[offset + 1] = 'L';
        array[offset + 2] = 'V';

        array[offset + 3] = (byte) (header.version);
        array[offset + 4] = (byte) (((header.audio)
                                       ?     4
                                       :     0)
                                       +((header.video)
                                       ?     1
                                       :     0));

        // Bytes 5 to 7 are written as zero, and byte 8 takes the low byte of dataOffset, which
        // holds the default of 9.
        array[offset + 5] = 0;
        array[offset + 6] = 0;
        array[offset + 7] = 0;
        array[offset + 8] = (byte) (header.dataOffset);

        DataCodec.putInt32Be(array, offset + 9, 0);

        return 9 + 4;
    }

    public static void writeHeader(final OutputStream os, final Header header) throws IOException {
        os.write(new byte[] {
                'F', 'L', 'V', (byte) header.version, (byte) (((header.audio)
                                                                  ?     4
                                                                  :     0)
                                                                  +((header.video)
                                                                  ?     1
                                                                  :     0)), 0, 0, 0, (byte) header.dataOffset
        });

        DataCodec.writeInt32Be(os, 0);
    }

    /**
     * Uses one ReferenceTables instance for all pairs, while readScriptData uses a fresh one per
     * pair.
     */
    public static void writeScriptData(final OutputStream outputStream, final ScriptData[] scriptDatas) throws IOException {
        final ReferenceTables refTables = new ReferenceTables();

        final DataOutputStream dos = new DataOutputStream(outputStream);
        for (final ScriptData scriptData : scriptDatas) {
            AmfWriter.writeValue(dos, scriptData.name, refTables, null);
            AmfWriter.writeValue(dos, scriptData.value, refTables, null);
        }
    }

    /**
     * Writes header, body and trailer, and returns size + 15 for the 11 header bytes and 4 trailer
     * bytes around the body; e.g. 115 for a 100-byte body.
     */
    public static int writeTag(
    		final OutputStream outputStream, final int type, final long tms, final byte[] data, final int offset, final int size
    		) throws IOException {
        writeTagHeader(outputStream, type, tms, size);
        outputStream.write(data, offset, size);
        writeTagTrailer(outputStream, size);

        return size + 15;
    }

    public static int writeTagHeader(final OutputStream outputStream, final int type, final long tms, final int size) throws IOException {
        outputStream.write(type);
        DataCodec.writeUint24Be(outputStream, size);
        // Splits the timestamp into the low 24 bits and an extended upper byte, the inverse of
        // readTag; the three zero bytes that follow are the stream id.
        DataCodec.writeUint24Be(outputStream, (int) ((0xffffff & tms)));
        outputStream.write((int) ((tms >> 24) & 0xff));
        outputStream.write(0);
        outputStream.write(0);
        outputStream.write(0);

        return 11;
    }

    /**
     * Same layout as the stream version, written into the array at offset; returns 11.
     */
    public static int writeTagHeader(final byte[] array, final int offset, final int type, final long tms, final int size) {
        array[offset + 0] = (byte) type;
        DataCodec.putUint24Be(array, offset + 1, size);
        DataCodec.putUint24Be(array, offset + 4, (int) ((0xffffff & tms)));
        array[offset + 7] = (byte) ((tms >> 24) & 0xff);
        array[offset + 8] = 0;
        array[offset + 9] = 0;
        array[offset + 10] = 0;

        return 11;
    }

    /**
     * The trailer is the full tag size excluding the trailer itself: a 100-byte body gives 111.
     */
    public static int writeTagTrailer(final OutputStream outputStream, final int size) throws IOException {
        DataCodec.writeInt32Be(outputStream, size + 11); // header size is 11
        return 4;
    }

    /**
     * Array form of the trailer, written big-endian at offset; returns 4.
     */
    public static int writeTagTrailer(final byte[] array, final int offset, final int size) {
        DataCodec.putInt32Be(array, offset, size + 11); // header size is 11
        return 4;
    }

}
