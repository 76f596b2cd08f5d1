/*
 * Encodes and decodes RTMP chunk headers, splits outgoing messages into chunks, and turns message
 * bodies into typed objects and back. On the receive side, readChunkHeader parses one header from
 * a byte array, filling in absent fields from the previous header of the same channel. dispatchTag
 * then decodes a reassembled ChunkStream by its message type and passes the result to an
 * RtmpListener callback. On the send side, the write and encode helpers serialize commands, shared
 * object events and user control events into a buffer, and writeChunked, writeChunkedBuffered or
 * writeChunks cut a ChunkStream into header-prefixed chunks, changing the messageLength and format
 * of the header they are given. The AmfContext passed through the readers and writers is shared
 * state, and each entry point clears a fixed set of its numbered slots before use.
 */
package rtmp;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.stream.MediaData;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RtmpCodec {
    /**
     * Every member is static; the private constructor keeps the class from being instantiated.
     */
    private RtmpCodec() {
    }

    /**
     * The size includes the one basic-header byte, matching what writeHeader emits for a channel
     * id below 64: format 0 is 1+3+3+1+4 = 12, format 1 is 1+3+3+1 = 8, format 2 is 1+3 = 4, and
     * format 3 is the basic byte alone. Any other format value gives 0, so only the channel id
     * bytes are counted.
     */
    public static final int chunkHeaderSize(int format) {
        switch (format) {
            case 0:
                return 12;
            case 1:
                return 8;
            case 2:
                return 4;
            case 3:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Accepts either the raw 6-bit id from the first byte, where 0 and 1 are escapes meaning one
     * or two more id bytes follow, or a full channel id, where 64-319 needs one extra byte and 320
     * and up need two. Raw ids 2-63 add nothing. Example: format 0 with full id 100 gives 12+1 =
     * 13; format 3 with raw id 1 gives 1+2 = 3.
     */
    public static final int messageHeaderLength(int format, int channelId) {
        int len = chunkHeaderSize(format);
        if (channelId < 64) {
            switch (channelId) {
                case 0:
                    len += 1;
                    break;
                case 1:
                    len += 2;
                    break;
            }
        } else if (channelId < 320) {
            len += 1;
        } else {
            len += 2;
        }
        return len;
    }

    /**
     * The timestamp is compared as an unsigned 32-bit value, so the 4 extra bytes are counted
     * exactly when writeHeader would append an extended timestamp. Example: format 1, channel 5,
     * timestamp 20000000 gives 8+4 = 12.
     */
    public static final int headerLength(ChunkStream.ChunkHeader header) {
        int len = messageHeaderLength(header.format, header.channelId);
        int time = header.timestamp;
        if ((time & 0xFFFFFFFFL) >= 16777215L) {
            len += 4;
        }
        return len;
    }

    /**
     * Example: a 300-byte message with chunk size 128 gives 128 for the first chunk; a 50-byte
     * message gives 50.
     */
    public static final int limitToLength(ChunkStream.ChunkHeader header, int chunkSize) {
        return Math.min(header.messageLength, chunkSize);
    }

    /**
     * channelId is the raw 6-bit value from the basic header; 0 and 1 mean the real id follows as
     * one byte or as a little-endian 16-bit value, both offset by 64. Example: raw 0 followed by
     * the byte 36 yields channel 100.
     */
    public static int readChannelId(InputStream inStr, int channelId) throws IOException {
        switch (channelId) {
            case 0:
                return inStr.read() + 64;
            case 1:
                return DataCodec.readUint16Le(inStr) + 64;
            default:
                return channelId;
        }
    }

    /**
     * Writes the basic header, the fields the format carries, and an extended timestamp when
     * needed, and returns the number of header bytes written. Example: format 0, channel 3,
     * timestamp 1000 writes 12 bytes; the same header on channel 100 writes 13.
     */
    public static int writeHeader(OutputStream out,
                                  ChunkStream.ChunkHeader header) throws IOException {
        int format = header.format;
        int channelId = header.channelId;
        int timestamp = header.timestamp;
        // Larger timestamps cannot fit the 3-byte slot, so the slot gets the 0xFFFFFF marker and
        // the full value is appended after the fixed fields.
        if (header.timestamp > 0x00FFFFFF) timestamp = 0xFFFFFF;
        int hf;
        // The top two bits hold the format; the low six bits hold either the channel id itself or
        // one of the escape values 0 and 1 used below.
        if (channelId < 64) {
            /// format, 6 bits channelId
            hf = (format << 6) + channelId;
            out.write(hf);
        } else if (channelId >= 320) {
            /// 16 bits channelId
            hf = (format << 6) + 1;
            out.write(hf);
            // Escape 1 stores id minus 64 as 16 bits, low byte first: channel 400 gives 336 =
            // 0x150, written as 0x50 then 0x01.
            DataCodec.writeUint16Le(out, channelId - 64);
        } else {
            /// 8 bits channelId
            hf = (format << 6) + 0;
            out.write(hf);
            // Escape 0 stores id minus 64 in one byte, covering channels 64 through 319.
            out.write(channelId - 64);
        }
        if (format < 3) {
            /// timestamp
            DataCodec.writeUint24Be(out, timestamp);
        }
        // Each lower format adds fields on top of the next one up, so these three tests nest:
        // format 0 writes all of them, format 3 none.
        if (format < 2) {
            // Formats 0 and 1 write messageLength in the 24-bit length slot and messageType in the
            // type slot. The chunk writers set messageLength to the payload size first.
            DataCodec.writeUint24Be(out, header.messageLength);
            out.write(header.messageType);
        }
        if (format < 1) {
            /// stream id
            DataCodec.writeInt32Le(out, header.messageStreamId);
        }
        // Computed from the full channel id, so the count includes the one or two escape bytes
        // written above.
        int headerLen = messageHeaderLength(format, channelId);
        /// extended timestamp
        if (timestamp == 0x00FFFFFF) {
            DataCodec.writeInt32Be(out, header.timestamp);
            headerLen += 4;
        }
        return headerLen;
    }

    /**
     * Writes at most maxChunks chunks starting at offset and returns where to resume, or -1 once
     * the whole message is out, so a caller can spread one message over several calls. Example:
     * 300 bytes, chunk size 128, maxChunks 2 writes 128+128 bytes and returns 256; the next call
     * writes 44 bytes and returns -1.
     */
    public static int writeChunks(OutputStream out,
                                  ChunkStream cs, int offset, int maxChunks, int chunkSize) throws IOException {
        int len = cs.getSize();
        ChunkStream.ChunkHeader header = cs.header;
        // Formats 0 and 1 carry the whole message size, not the chunk size, so this must be set
        // before the first header is written.
        cs.header.messageLength = len;
        int chunkCount = 0;
        while (offset < len && chunkCount < maxChunks) {
            int chunkLen = Math.min(len - offset, chunkSize);
            writeHeader(out, header);
            cs.writeTo(out, offset, chunkLen);
            // After the first chunk the header is switched to the no-header format so later chunks
            // carry only the basic header. A resumed call with offset above zero relies on this
            // change having stayed in cs.header from the earlier call.
            if (offset == 0) header.format = ChunkStream.ChunkHeader.FMT_NO_HEADER;
            // Advances by the full chunk size even after a short last chunk, so offset can pass
            // len; the return test below uses >= for that reason.
            offset += chunkSize;
            chunkCount++;
        }
        out.flush();
        return offset >= len ? -1 : offset;
    }

    /**
     * A null value gives 0; a value that is not a Number throws ClassCastException.
     */
    private static int toInt(Object obj) {
        return (obj == null) ? 0 : ((Number) obj).intValue();
    }

    /** Reset slots 0-3 of the given codec, if any, and return it. */
    public static AmfContext setupBaseTypes(AmfContext codec) {
        if (codec != null) {
            codec.clear(0);
            codec.clear(1);
            codec.clear(2);
            codec.clear(3);
        }
        return codec;
    }

    /**
     * Parses one chunk header from data at offset and returns null whenever available is too small
     * for it, so the caller can retry once more bytes arrive. The table is only read, but for
     * format 3 the returned object can be the table's own header with its format changed.
     */
    public static ChunkStream.ChunkHeader readChunkHeader(byte[] data, int offset, int available,
                                                            ChunkBuffer chunkHeaderTable) {
        if (available < 1) return null;
        int header0 = data[offset++] & 0xFF;
        // The top two bits give the format and the low six bits the channel id or an escape value.
        int format = (header0 >> 6) & 0xFF;
        int channelId = header0 & 0x3F;
        // Computed from the raw id so the escape bytes are counted before they are read.
        int hdrLen = messageHeaderLength(format, channelId);
        if (available < hdrLen) return null;
        switch (channelId) {
            case 0:
                channelId = (data[offset++] & 0xFF) + 64;
                break;
            case 1: {
                int b0 = (data[offset++] & 0xFF) + 64;
                int b1 = (data[offset++] & 0xFF);
                // b0 already includes the offset of 64: bytes 0x50, 0x01 give (1 << 8) + 80 + 64 =
                // 400.
                channelId = (b1 << 8) + b0;
                break;
            }
        }
        // Formats 1 to 3 omit fields, and the header from getTail for this channel is where they
        // come from.
        ChunkStream.ChunkHeader prevHdr = chunkHeaderTable.getTail(channelId);
        // Format 3 carries no fields at all, so the result depends entirely on the previous
        // header.
        if (format == ChunkStream.ChunkHeader.FMT_NO_HEADER) {
            if (prevHdr == null) {
                // With no earlier header on this channel, the result holds only the channel id.
                return new ChunkStream.ChunkHeader(channelId);
            }
            // When the previous timestamp needed the extended field, a format 3 chunk repeats
            // those 4 bytes; they are compared here without moving offset.
            if ((prevHdr.timestamp & 0xFFFFFFFFL) >= 16777215L) {
                if (available < hdrLen + 4) return null;
                int tmStamp = ((data[offset] & 0xFF) << 24)
                        + ((data[offset + 1] & 0xFF) << 16)
                        + ((data[offset + 2] & 0xFF) << 8)
                        + ((data[offset + 3] & 0xFF) << 0);
                // An equal value reuses the previous header itself; a different value builds a new
                // header from the channel id and the previous one.
                if (prevHdr.timestamp == tmStamp) {
                    prevHdr.format = format;
                    return prevHdr;
                }
                return new ChunkStream.ChunkHeader(channelId, prevHdr);
            }
            // Changes the format of the header object from the table and returns that same object.
            prevHdr.format = format;
            return prevHdr;
        }
        ChunkStream.ChunkHeader header;
        // Formats 0 to 2 all start with a 3-byte big-endian timestamp.
        int tmStamp = ((data[offset++] & 0xFF) << 16)
                + ((data[offset++] & 0xFF) << 8)
                + ((data[offset++] & 0xFF) << 0);
        if (format == ChunkStream.ChunkHeader.FMT_TIMESTAMP_ONLY) {
            if (prevHdr == null) {
                header = new ChunkStream.ChunkHeader(channelId, tmStamp);
            } else {
                header = new ChunkStream.ChunkHeader(channelId, tmStamp, prevHdr);
            }
        } else {
            // Formats 0 and 1 go on with a 3-byte big-endian message length and a one-byte message
            // type.
            int frmtLen = ((data[offset++] & 0xFF) << 16)
                    + ((data[offset++] & 0xFF) << 8)
                    + ((data[offset++] & 0xFF) << 0);
            byte rawDataType = (byte) (data[offset++] & 0xFF);
            if (format == ChunkStream.ChunkHeader.FMT_NO_STREAM_ID) {
                if (prevHdr == null) {
                    header = new ChunkStream.ChunkHeader(channelId, tmStamp, frmtLen, rawDataType);
                } else {
                    header = new ChunkStream.ChunkHeader(channelId, tmStamp, frmtLen, rawDataType, prevHdr);
                }
            } else {
                // The stream id is the one little-endian field: bytes 01 00 00 00 give stream 1.
                int streamId = ((data[offset++] & 0xFF) << 0)
                        + ((data[offset++] & 0xFF) << 8)
                        + ((data[offset++] & 0xFF) << 16)
                        + ((data[offset++] & 0xFF) << 24);
                // Format 0 carries every field, so the previous header is not used.
                header = new ChunkStream.ChunkHeader(channelId, tmStamp, frmtLen, rawDataType, streamId);
            }
        }
        // The marker value means the real timestamp follows in 4 more bytes, which the earlier
        // length check did not cover, so availability is tested again here.
        if (header.timestamp == 16777215) {
            hdrLen += 4;
            if (available < hdrLen) return null;
            int extended = ((data[offset++] & 0xFF) << 24)
                    + ((data[offset++] & 0xFF) << 16)
                    + ((data[offset++] & 0xFF) << 8)
                    + ((data[offset] & 0xFF) << 0);
            header.timestamp = extended;
        }
        return header;
    }

    /** Encode a CommandMessage to a ByteArray, choosing AMF0 or AMF3 based on obenc. */
    public static ByteArray encodeCommandFor(ByteArray buffer, CommandMessage cmd, ObjectEncoding obenc,
                                             AmfContext codec, IObjectCreator objectCreator) throws IOException {
        // The stream writes into the caller's buffer, and the returned ByteArray shares
        // buffer.array, spanning from buffer.offset over the bytes written.
        com.quanoria.io.ByteArrayOutputStream baos = new com.quanoria.io.ByteArrayOutputStream(buffer);
        // AMF0 writes the plain body with slot 4 cleared; any other encoding writes the
        // zero-prefixed body with slots 4 to 7 cleared.
        if (obenc == ObjectEncoding.AMF0) {
            RtmpCodec.writeCommandBody(baos, cmd, RtmpCodec.setupTypeFour(codec), objectCreator);
        } else {
            RtmpCodec.writeCommandPrefixed(baos, cmd, RtmpCodec.setupTypesFiveToSeven(RtmpCodec.setupTypeFour(codec)), objectCreator);
        }
        return new ByteArray(buffer.array, buffer.offset, baos.getWritten());
    }

    /** Encode a CommandMessage to a ByteArray with a leading zero byte. */
    public static ByteArray encodeCommand(ByteArray buffer, CommandMessage cmd,
                                          AmfContext codec, IObjectCreator objectCreator) throws IOException {
        com.quanoria.io.ByteArrayOutputStream baos = new com.quanoria.io.ByteArrayOutputStream(buffer);
        // Only slots 5-7 are cleared here; the output has no transaction id, unlike
        // encodeCommandFor.
        RtmpCodec.writeCommandPlain(baos, cmd, RtmpCodec.setupTypesFiveToSeven(codec), objectCreator);
        return new ByteArray(buffer.array, buffer.offset, baos.getWritten());
    }

    /** Encode a SharedObjectMessage to a ByteArray, choosing AMF0 or AMF3 based on obenc. */
    public static ByteArray encodeData(ByteArray buffer, SharedObjectMessage event, ObjectEncoding obenc,
                                       AmfContext codec, IObjectCreator objectCreator) throws IOException {
        com.quanoria.io.ByteArrayOutputStream baos = new com.quanoria.io.ByteArrayOutputStream(buffer);
        // The AMF0 branch clears slot 4; the other branch clears slots 5-7 and its output starts
        // with a 0x00 byte.
        if (obenc == ObjectEncoding.AMF0) {
            RtmpCodec.writeAmf0Data(baos, event, RtmpCodec.setupTypeFour(codec), objectCreator);
        } else {
            RtmpCodec.writeAmf3Data(baos, event, RtmpCodec.setupTypesFiveToSeven(codec), objectCreator);
        }
        return new ByteArray(buffer.array, buffer.offset, baos.getWritten());
    }

    /**
     * Media bodies are not decoded; the chunk stream is wrapped as is, and a non-null filter may
     * return a different MediaData in its place.
     */
    private static MediaData wrapMedia(ChunkStream chunkStream, MediaBufferWriter mediaFilter) throws IOException {
        MediaData media = new ChunkMediaData(chunkStream);
        return (mediaFilter != null) ? mediaFilter.writeToBuffer(media) : media;
    }

    /**
     * Dispatch an incoming RTMP message to an RtmpListener callback.
     */
    public static Object dispatchTag(ChunkStream chunkStream, RtmpHandler.RtmpListener handler,
                                     AmfContext codec, IObjectCreator objectCreator, MediaBufferWriter mediaFilter) throws IOException {
        // Runs before any decoding, so every message is read with slots 0-3 of the context
        // cleared.
        RtmpCodec.setupBaseTypes(codec);
        ChunkStream.ChunkHeader header = chunkStream.header;
        int streamId = header.messageStreamId;
        // Only the user control case uses the size, to know how many parameters the body holds.
        int dataSize = chunkStream.getSize();
        InputStream inStr = chunkStream.openStream();
        // Dispatch is keyed on messageType, which readChunkHeader fills from the message type
        // byte. Unlisted types return null without calling the handler.
        switch (header.messageType) {
            case 1:
                int chunkSize = DataCodec.readInt32Be(inStr);
                handler.onSetChunkSize(header.timestamp, chunkSize);
                // Each case returns the same value it passed to the handler, so callers can act on
                // it as well.
                return Integer.valueOf(chunkSize);
            case 2:
                int chunkStreamId = DataCodec.readInt32Be(inStr);
                handler.onAbort(header.timestamp, chunkStreamId);
                return Integer.valueOf(chunkStreamId);
            case 3:
                int bytesRead = DataCodec.readInt32Be(inStr);
                // Masking makes the count unsigned: a raw value of -1 becomes 4294967295.
                handler.onAcknowledgement(header.timestamp, bytesRead & 0xFFFFFFFFL);
                return Long.valueOf(bytesRead & 0xFFFFFFFFL);
            case 4:
                UserControlMessage ucMsg = readUserControl(inStr, dataSize);
                handler.onUserControl(header.timestamp, ucMsg);
                return ucMsg;
            case 5:
                int windowSize = DataCodec.readInt32Be(inStr);
                handler.onWindowAckSize(header.timestamp, windowSize);
                return Integer.valueOf(windowSize);
            case 6:
                int bandwidth = DataCodec.readInt32Be(inStr);
                handler.onPeerBandwidth(header.timestamp, bandwidth);
                return Integer.valueOf(bandwidth);
            case 8:
                // Audio, video and aggregate cases leave inStr unread; the payload stays in the
                // chunk stream behind the MediaData.
                MediaData sndData = wrapMedia(chunkStream, mediaFilter);
                handler.onAudio(header.timestamp, streamId, sndData);
                return sndData;
            case 9:
                MediaData dataEcho = wrapMedia(chunkStream, mediaFilter);
                handler.onVideo(header.timestamp, streamId, dataEcho);
                return dataEcho;
            case 15:
                // This body starts with a marker byte, then a name, one value and any further
                // arguments, with no transaction index.
                CommandMessage respCmd = readNamedCommand(inStr, codec, objectCreator);
                handler.onAmf3Data(header.timestamp, streamId, respCmd);
                return respCmd;
            case 16:
                // One prefix byte is skipped and the rest has the same layout as type 19.
                SharedObjectMessage echo = readPrefixedData(inStr, codec, objectCreator);
                handler.onAmf3SharedObject(header.timestamp, echo);
                return echo;
            case 17:
                // One marker byte is skipped and the rest has the same layout as type 20.
                CommandMessage command = readAmf3Command(inStr, codec, objectCreator);
                handler.onAmf3Command(header.timestamp, header.messageStreamId, command);
                return command;
            case 18:
                // The name here is optional: a body whose first value is not a string gets an
                // empty name.
                CommandMessage bufferCmd = readCommand(inStr, codec, objectCreator);
                handler.onData(header.timestamp, streamId, bufferCmd);
                return bufferCmd;
            case 19:
                SharedObjectMessage event = readDataMessage(inStr, codec, objectCreator);
                handler.onSharedObject(header.timestamp, event);
                return event;
            case 20:
                // The body is a name, a numeric index, a command object and any further arguments.
                CommandMessage indexedCmd = readIndexedCommand(inStr, codec, objectCreator);
                handler.onCommand(header.timestamp, streamId, indexedCmd);
                return indexedCmd;
            case 22:
                MediaData vidData = wrapMedia(chunkStream, mediaFilter);
                handler.onAggregate(header.timestamp, streamId, vidData);
                return vidData;
            default:
                return null;
        }
    }

    /** Write an AMF0 shared object message. */
    public static void writeAmf0Data(final ByteArrayOutputStream out,
                                     final SharedObjectMessage event,
                                     final AmfContext codec,
                                     final IObjectCreator objectCreator) throws IOException {
        // Writes the name, the version, a persistence flag of 2 or 0 and four zero bytes, then
        // each event as a type byte, a 4-byte big-endian length and a body; readDataMessageFrom
        // parses this layout.
        AmfWriter.writeString(out, event.name);
        out.writeInt(event.version);
        out.writeInt((event.persistent) ? 2 : 0);
        out.writeInt(0);
        // With no events the message is just the name and the three header ints.
        if (event.events.isEmpty()) {
            return;
        }
        for (SharedObjectMessage.Event evt : event.events) {
            switch (evt.type) {
                case 1:
                case 2:
                case 8:
                case 11:
                    // These types have no body, so only a zero length follows; the reader turns a
                    // zero length into an event with just its code.
                    out.write(evt.type);
                    out.writeInt(0);
                    continue;
                case 3:
                case 4:
                    // With a null key the value must be a Map, and each entry becomes its own
                    // event of the same type: a map of two entries under type 4 writes two type 4
                    // events.
                    if (evt.key == null) {
                        final Map map = (Map) evt.value;
                        Set<Map.Entry> entries = map.entrySet();
                        for (final Map.Entry<String, Object> entry : entries) {
                            out.write(evt.type);
                            writeWithLength(out, new BinaryWritable() {
                                @Override
                                public void writeTo(OutputStream stream) throws IOException {
                                    AmfWriter.writeString(out, entry.getKey());
                                    AmfWriter.writeValue(out, entry.getValue(), codec, objectCreator);
                                }
                            });
                        }
                        continue;
                    } else {
                        out.write(evt.type);
                        writeWithLength(out, new BinaryWritable() {
                            @Override
                            public void writeTo(OutputStream stream) throws IOException {
                                AmfWriter.writeString(out, evt.key);
                                AmfWriter.writeValue(out, evt.value, codec, objectCreator);
                            }
                        });
                        continue;
                    }
                case 5:
                case 9:
                case 10:
                    // Types 5, 9 and 10 carry only a key.
                    out.write(evt.type);
                    writeWithLength(out, new BinaryWritable() {
                        @Override
                        public void writeTo(OutputStream stream) throws IOException {
                            AmfWriter.writeString(out, evt.key);
                        }
                    });
                    continue;
                case 6:
                    // The key is written as a typed AMF value rather than a bare string, then each
                    // element of the value, which must be an Object[].
                    out.write(evt.type);
                    writeWithLength(out, new BinaryWritable() {
                        @Override
                        public void writeTo(OutputStream stream) throws IOException {
                            AmfWriter.writeValue(out, evt.key, codec, objectCreator);
                            for (Object o : (Object[]) evt.value) {
                                AmfWriter.writeValue(out, o, codec, objectCreator);
                            }
                        }
                    });
                    continue;
                case 7:
                    // Both the key and the value are written as strings; a value that is not a
                    // String throws ClassCastException.
                    out.write(evt.type);
                    writeWithLength(out, new BinaryWritable() {
                        @Override
                        public void writeTo(OutputStream stream) throws IOException {
                            AmfWriter.writeString(out, evt.key);
                            AmfWriter.writeString(out, (String) evt.value);
                        }
                    });
                    continue;
            }
            // Any type code not listed above falls through to a key plus one AMF value.
            out.write(evt.type);
            writeWithLength(out, new BinaryWritable() {
                @Override
                public void writeTo(OutputStream stream) throws IOException {
                    AmfWriter.writeString(out, evt.key);
                    AmfWriter.writeValue(out, evt.value, codec, objectCreator);
                }
            });
        }
    }

    /** Write a length-prefixed section to a ByteArrayOutputStream. */
    public static void writeWithLength(ByteArrayOutputStream out, final BinaryWritable handler) throws IOException {
        // Remembers where the 4-byte placeholder starts so it can be patched once the body size is
        // known.
        final int lengthOffset = out.getWritten();
        out.writeInt(0);
        handler.writeTo(out);
        ByteArray buffer = out.getArray();
        // The patched length excludes the 4 length bytes: a placeholder at 20 followed by a
        // 10-byte body leaves 34 written, and 34 - 20 - 4 = 10.
        DataCodec.putInt32Be(buffer.array, buffer.offset + lengthOffset, out.getWritten() - lengthOffset - 4);
    }

    /** Write a command body: name, transaction ID, command object, and arguments. */
    public static void writeCommandBody(DataOutput out, CommandMessage cmd, AmfContext codec, IObjectCreator objectCreator) throws IOException {
        AmfWriter.writeValue(out, cmd.name, codec, objectCreator);
        // The transaction id is boxed so it is written as an AMF number.
        AmfWriter.writeValue(out, Integer.valueOf(cmd.transactionId), codec, objectCreator);
        AmfWriter.writeValue(out, cmd.commandObject, codec, objectCreator);
        // Null arguments write nothing, an Object[] writes each element as its own value, and
        // anything else is written as one value.
        if (cmd.arguments != null) {
            if (cmd.arguments instanceof Object[]) {
                for (Object o : (Object[]) cmd.arguments) {
                    AmfWriter.writeValue(out, o, codec, objectCreator);
                }
            } else {
                AmfWriter.writeValue(out, cmd.arguments, codec, objectCreator);
            }
        }
    }

    /** Write a message as a series of chunks. */
    public static void writeChunked(OutputStream out,
                                    ChunkStream cs, int chunkSize) throws IOException {
        // The same loop as writeChunks without a chunk limit: a 300-byte message with chunk size
        // 128 goes out as 128, 128 and 44 bytes, only the first with a full header. The header is
        // left in the no-header format afterwards.
        int len = cs.getSize();
        ChunkStream.ChunkHeader header = cs.header;
        cs.header.messageLength = len;
        int offset = 0;
        while (offset < len) {
            int chunkLen = Math.min(len - offset, chunkSize);
            writeHeader(out, header);
            cs.writeTo(out, offset, chunkLen);
            if (offset == 0) header.format = ChunkStream.ChunkHeader.FMT_NO_HEADER;
            offset += chunkSize;
        }
        out.flush();
    }

    /** Write chunked data with a ByteArrayOutputStream buffer, flushing when full. */
    public static void writeChunkedBuffered(OutputStream out,
                                            ChunkStream cs, int chunkSize, byte[] buffer) throws IOException {
        int len = cs.getSize();
        ChunkStream.ChunkHeader header = cs.header;
        cs.header.messageLength = len;
        int offset = 0;
        // The sink fills buffer from index 0, which is why the flushes below send buffer from 0 up
        // to getWritten().
        ByteArrayOutputStream sink = new ByteArrayOutputStream(buffer);
        while (offset < len) {
            int chunkLen = Math.min(len - offset, chunkSize);
            writeHeader(sink, header);
            cs.writeTo(sink, offset, chunkLen);
            if (offset == 0) header.format = ChunkStream.ChunkHeader.FMT_NO_HEADER;
            offset += chunkSize;
            // Checked only after each chunk, so the buffer must hold the first header and chunk on
            // its own. Example: with a 4096-byte buffer and chunk size 128, a flush happens once
            // more than 3840 bytes are buffered.
            if (sink.getWritten() + chunkSize * 2 > buffer.length) {
                out.write(buffer, 0, sink.getWritten());
                out.flush();
                // After a flush the next chunk is written from the start of the same buffer again.
                sink = new ByteArrayOutputStream(buffer);
            }
        }
        // Sends the chunks still buffered when the loop ends.
        if (sink.getWritten() > 0) {
            out.write(buffer, 0, sink.getWritten());
        }
        out.flush();
    }

    /** Write a UserControlMessage as a 2-byte event type followed by its parameters. */
    public static void writeUserControl(OutputStream out, UserControlMessage event) throws IOException {
        // The event type is always a 2-byte big-endian value.
        DataCodec.writeUint16Be(out, event.eventType);
        switch (event.eventType) {
            case UserControlMessage.TYPE_SWF_VERIFY:
                // Only the low 8 bits of param1 are written, as one byte.
                out.write(event.param1);
                break;
            case UserControlMessage.TYPE_SWF_VERIFY_RESPONSE:
                // The data bytes go out with no length; readUserControl takes their count from the
                // message size minus 2.
                if (event.data != null) out.write((byte[]) event.data);
                break;
            default:
                DataCodec.writeInt32Be(out, event.param1);
                // -1 marks an unused parameter and ends the list, giving bodies of 6, 10 or 14
                // bytes, the sizes readUserControl tests.
                if (event.param2 == -1) return;
                DataCodec.writeInt32Be(out, event.param2);
                if (event.param3 == -1) return;
                DataCodec.writeInt32Be(out, event.param3);
                break;
        }
    }

    private static AmfContext setupTypeFour(AmfContext codec) {
        if (codec != null) {
            codec.clear(4);
        }
        return codec;
    }

    public static CommandMessage readCommand(InputStream inStr, AmfContext codec, IObjectCreator objectCreator) throws IOException {
        // An InputStream that is already a DataInput is used directly; otherwise it is wrapped.
        // The end of the body is found through inStr.available(), so that stream must report the
        // bytes left in the message.
        return readCommandFrom(inStr, inStr instanceof DataInput ? (DataInput) inStr : new DataInputStream(inStr), codec, objectCreator);
    }

    public static CommandMessage readCommandFrom(InputStream inStr, DataInput dataInput, AmfContext codec, IObjectCreator objectCreator) throws IOException {
        // If the first value is a String it becomes the name and the next value the result;
        // otherwise the name stays empty and the first value itself is the result.
        Object commandName = AmfReader.readTypedValue(dataInput, codec, objectCreator);
        String name = "";
        Object result = commandName;
        if (commandName instanceof String) {
            name = (String) commandName;
            // A body holding only a name gets a null result instead of reading past its end.
            if (inStr.available() > 0) {
                result = AmfReader.readTypedValue(dataInput, codec, objectCreator);
            } else {
                result = null;
            }
        }
        if (inStr.available() == 0) {
            return new CommandMessage(name, result, (Object) null);
        }
        List args = new ArrayList(4);
        while (inStr.available() > 0) {
            args.add(AmfReader.readTypedValue(dataInput, codec, objectCreator));
        }
        // A single trailing value is returned unwrapped, several as an Object[]: values "play",
        // null, "a", 0 give result null and arguments ["a", 0].
        Object argsObj = (args.size() == 1) ? args.get(0) : args.toArray();
        return new CommandMessage(name, result, argsObj);
    }

    public static ByteArray encodeAmf3Command(ByteArray buffer, CommandMessage cmd,
                                              AmfContext codec, IObjectCreator objectCreator) throws IOException {
        com.quanoria.io.ByteArrayOutputStream baos = new com.quanoria.io.ByteArrayOutputStream(buffer);
        // The output has neither a leading zero byte nor a transaction id, and slot 4 is cleared
        // first.
        RtmpCodec.writeAmf3Command(baos, cmd, RtmpCodec.setupTypeFour(codec), objectCreator);
        return new ByteArray(buffer.array, buffer.offset, baos.getWritten());
    }

    /** Write an AMF3 shared object message (with a leading 0x00 byte). */
    public static void writeAmf3Data(final ByteArrayOutputStream out,
                                     final SharedObjectMessage event,
                                     final AmfContext codec,
                                     final IObjectCreator objectCreator) throws IOException {
        // The zero byte comes first; the rest follows writeAmf0Data, except that event values go
        // through ObjectSerializer while keys and type 7 strings still go through AmfWriter.
        out.write(0x00);
        AmfWriter.writeString(out, event.name);
        out.writeInt(event.version);
        out.writeInt((event.persistent) ? 2 : 0);
        out.writeInt(0);
        if (event.events.isEmpty()) {
            return;
        }
        for (SharedObjectMessage.Event evt : event.events) {
            switch (evt.type) {
                case 1:
                case 2:
                case 8:
                case 11:
                    out.write(evt.type);
                    out.writeInt(0);
                    continue;
                case 3:
                case 4:
                    if (evt.key == null) {
                        final Map map = (Map) evt.value;
                        Set<Map.Entry> entries = map.entrySet();
                        for (final Map.Entry<String, Object> entry : entries) {
                            out.write(evt.type);
                            writeWithLength(out, new BinaryWritable() {
                                @Override
                                public void writeTo(OutputStream stream) throws IOException {
                                    AmfWriter.writeString(out, entry.getKey());
                                    ObjectSerializer.writeValue(out, entry.getValue(), codec, objectCreator);
                                }
                            });
                        }
                        continue;
                    } else {
                        out.write(evt.type);
                        writeWithLength(out, new BinaryWritable() {
                            @Override
                            public void writeTo(OutputStream stream) throws IOException {
                                AmfWriter.writeString(out, evt.key);
                                ObjectSerializer.writeValue(out, evt.value, codec, objectCreator);
                            }
                        });
                        continue;
                    }
                case 5:
                case 9:
                case 10:
                    out.write(evt.type);
                    writeWithLength(out, new BinaryWritable() {
                        @Override
                        public void writeTo(OutputStream stream) throws IOException {
                            AmfWriter.writeString(out, evt.key);
                        }
                    });
                    continue;
                case 6:
                    out.write(evt.type);
                    writeWithLength(out, new BinaryWritable() {
                        @Override
                        public void writeTo(OutputStream stream) throws IOException {
                            AmfWriter.writeValue(out, evt.key, codec, objectCreator);
                            // The key is still written with AmfWriter; only the elements use
                            // ObjectSerializer.
                            for (Object o : (Object[]) evt.value) {
                                ObjectSerializer.writeValue(out, o, codec, objectCreator);
                            }
                        }
                    });
                    continue;
                case 7:
                    out.write(evt.type);
                    writeWithLength(out, new BinaryWritable() {
                        @Override
                        public void writeTo(OutputStream stream) throws IOException {
                            AmfWriter.writeString(out, evt.key);
                            AmfWriter.writeString(out, (String) evt.value);
                        }
                    });
                    continue;
            }
            out.write(evt.type);
            writeWithLength(out, new BinaryWritable() {
                @Override
                public void writeTo(OutputStream stream) throws IOException {
                    AmfWriter.writeString(out, evt.key);
                    ObjectSerializer.writeValue(out, evt.value, codec, objectCreator);
                }
            });
        }
    }

    /** Write a command body: name, command object, and arguments. */
    public static void writeAmf3Command(DataOutput output, CommandMessage cmd, AmfContext codec, IObjectCreator objectCreator) throws IOException {
        // Name, command object, then arguments in the same form as writeCommandBody, with no
        // transaction id.
        AmfWriter.writeValue(output, cmd.name, codec, objectCreator);
        AmfWriter.writeValue(output, cmd.commandObject, codec, objectCreator);
        if (cmd.arguments != null) {
            if (cmd.arguments instanceof Object[]) {
                for (Object o : (Object[]) cmd.arguments) {
                    AmfWriter.writeValue(output, o, codec, objectCreator);
                }
            } else {
                AmfWriter.writeValue(output, cmd.arguments, codec, objectCreator);
            }
        }
    }

    public static CommandMessage readIndexedCommand(InputStream inStr, AmfContext codec, IObjectCreator objectCreator) throws IOException {
        // Same stream handling as readCommand; the end of the body is detected with
        // inStr.available().
        return readIndexedCommandFrom(inStr, inStr instanceof DataInput ? (DataInput) inStr : new DataInputStream(inStr), codec, objectCreator);
    }

    public static CommandMessage readIndexedCommandFrom(InputStream inStr, DataInput dataInput, AmfContext codec, IObjectCreator objectCreator) throws IOException {
        Object commandName = AmfReader.readTypedValue(dataInput, codec, objectCreator);
        // The first value becomes the name through toString, so a null first value throws
        // NullPointerException.
        String name = commandName.toString();
        // The second value must be a Number or null; null gives index 0 and any other type throws
        // ClassCastException.
        Number index = (Number) AmfReader.readTypedValue(dataInput, codec, objectCreator);
        int cmdIndex = toInt(index);
        Object result = AmfReader.readTypedValue(dataInput, codec, objectCreator);
        if (inStr.available() == 0) {
            return new CommandMessage(cmdIndex, name, result, (Object) null);
        }
        List args = new ArrayList();
        while (inStr.available() > 0) {
            args.add(AmfReader.readTypedValue(dataInput, codec, objectCreator));
        }
        // One trailing value is returned unwrapped, several as an Object[].
        Object argsObj = (args.size() == 1) ? args.get(0) : args.toArray();
        return new CommandMessage(cmdIndex, name, result, argsObj);
    }

    public static UserControlMessage readUserControl(InputStream inStr, int dataSize) throws IOException {
        // The parameter count follows from dataSize, which includes these 2 type bytes.
        int eventType = DataCodec.readUint16Be(inStr);
        switch (eventType) {
            case UserControlMessage.TYPE_SWF_VERIFY_RESPONSE:
                // A size under 2 cannot even hold the event type that was just read.
                if (dataSize < 2) {
                    throw new IOException("Invalid user control message size: " + dataSize);
                }
                // Everything after the event type is the data payload.
                byte[] data = new byte[dataSize - 2];
                inStr.read(data);
                UserControlMessage msg = new UserControlMessage(eventType, -1);
                msg.data = data;
                return msg;
            case UserControlMessage.TYPE_SWF_VERIFY:
                // This event has a single one-byte parameter.
                int param1 = inStr.read();
                return new UserControlMessage(eventType, param1);
            default:
                param1 = DataCodec.readInt32Be(inStr);
                // 6 bytes means type plus one int; 10 means two ints; any other size is read as
                // three ints.
                if (dataSize == 6) {
                    return new UserControlMessage(eventType, param1);
                }
                int param2 = DataCodec.readInt32Be(inStr);
                if (dataSize == 10) {
                    return new UserControlMessage(eventType, param1, param2);
                }
                int param3 = DataCodec.readInt32Be(inStr);
                return new UserControlMessage(eventType, param1, param2, param3);
        }
    }

    /**
     * Clears slots 5, 6 and 7 and passes a null codec through unchanged.
     */
    private static AmfContext setupTypesFiveToSeven(AmfContext codec) {
        if (codec != null) {
            codec.clear(5);
            codec.clear(6);
            codec.clear(7);
        }
        return codec;
    }

    public static SharedObjectMessage readDataMessage(InputStream inStr, AmfContext codec, IObjectCreator objectCreator) throws IOException {
        return readDataMessageFrom(inStr, inStr instanceof DataInput ? (DataInput) inStr : new DataInputStream(inStr), codec, objectCreator);
    }

    public static SharedObjectMessage readDataMessageFrom(InputStream inStr, DataInput dataInput, AmfContext codec, IObjectCreator objectCreator) throws IOException {
        // The header is the name, the version, a persistence int where only 2 means persistent,
        // and 4 skipped bytes.
        String sharedObjectName = AmfReader.readKey(dataInput);
        int version = dataInput.readInt();
        boolean persistent = dataInput.readInt() == 0x00000002;
        dataInput.skipBytes(4);
        SharedObjectMessage event = new SharedObjectMessage(sharedObjectName, version, persistent);
        // Events are read until inStr reports nothing left in the message.
        while (inStr.available() > 0) {
            int eventCode = dataInput.readByte() & 0xFF;
            // An unknown event code ends parsing: the remaining bytes are skipped and the events
            // read so far are returned.
            if (eventCode < 1 || eventCode > 11) {
                dataInput.skipBytes(inStr.available());
                break;
            }
            int length = dataInput.readInt();
            // A zero length means an event with only its code, matching what the writers emit for
            // types 1, 2, 8 and 11.
            if (length == 0) {
                event.events.add(new SharedObjectMessage.Event(eventCode));
                continue;
            }
            // Reads for this event body go through lis, and the loops below stop when
            // lis.available() reaches zero.
            LimitedInputStream lis = new LimitedInputStream(inStr, length);
            String key = null;
            Object data = null;
            switch (eventCode) {
                case 3:
                case 4:
                    String name = Amf3Reader.readString(lis);
                    // A non-empty name means a single key and value.
                    if (name != null && name.length() != 0) {
                        data = Amf3Reader.readValue(lis, codec, objectCreator);
                        key = name;
                    } else {
                        // without a name the body is a sequence of key/value pairs
                        Map map = new HashMap();
                        while (lis.available() > 0) {
                            // One byte before each key/value pair is read and dropped.
                            lis.read();
                            String mapKey = Amf3Reader.readString(lis);
                            Object mapValue = Amf3Reader.readValue(lis, codec, objectCreator);
                            map.put(mapKey, mapValue);
                        }
                        data = map;
                    }
                    break;
                case 5:
                case 9:
                case 10:
                    key = Amf3Reader.readString(lis);
                    data = null;
                    break;
                case 7:
                    // Both strings are read with readKey from dataInput instead of through lis.
                    key = AmfReader.readKey(dataInput);
                    data = AmfReader.readKey(dataInput);
                    break;
                case 6:
                    // The first value is the key and must be a String; the remaining values of the
                    // body become an Object[].
                    key = (String) Amf3Reader.readValue(lis, codec, objectCreator);
                    List dataList = new ArrayList(8);
                    while (lis.available() > 0) {
                        dataList.add(Amf3Reader.readValue(lis, codec, objectCreator));
                    }
                    data = dataList.toArray();
                    break;
                default:
                    // Other codes carry a key and, if body bytes remain, one value.
                    key = Amf3Reader.readString(lis);
                    if (lis.available() > 0) {
                        data = Amf3Reader.readValue(lis, codec, objectCreator);
                    }
                    break;
            }
            event.events.add(new SharedObjectMessage.Event(eventCode, key, data));
        }
        return event;
    }

    public static void writeCommandPrefixed(DataOutput output, CommandMessage cmd, AmfContext codec, IObjectCreator objectCreator) throws IOException {
        // The zero byte comes first; name, transaction id and command object are written with
        // AmfWriter, and the arguments with ObjectSerializer.
        output.write(0x00);
        AmfWriter.writeValue(output, cmd.name, codec, objectCreator);
        AmfWriter.writeValue(output, Integer.valueOf(cmd.transactionId), codec, objectCreator);
        AmfWriter.writeValue(output, cmd.commandObject, codec, objectCreator);
        if (cmd.arguments != null) {
            if (cmd.arguments instanceof Object[]) {
                for (Object o : (Object[]) cmd.arguments) {
                    ObjectSerializer.writeValue(output, o, codec, objectCreator);
                }
            } else {
                ObjectSerializer.writeValue(output, cmd.arguments, codec, objectCreator);
            }
        }
    }

    /** Read an indexed command that starts with a marker byte. */
    public static CommandMessage readAmf3Command(InputStream inStr, AmfContext codec, IObjectCreator objectCreator) throws IOException {
        return readAmf3CommandFrom(inStr, inStr instanceof DataInput ? (DataInput) inStr : new DataInputStream(inStr), codec, objectCreator);
    }

    /** Read an indexed command from a DataInput, using the InputStream for the availability check. */
    public static CommandMessage readAmf3CommandFrom(InputStream inStr, DataInput dataInput, AmfContext codec, IObjectCreator objectCreator) throws IOException {
        // The first byte is discarded whatever its value; the rest follows readIndexedCommandFrom.
        dataInput.readByte(); // skip marker byte
        Object commandName = AmfReader.readTypedValue(dataInput, codec, objectCreator);
        String name = commandName.toString();
        Number index = (Number) AmfReader.readTypedValue(dataInput, codec, objectCreator);
        int cmdIndex = toInt(index);
        Object result = AmfReader.readTypedValue(dataInput, codec, objectCreator);
        if (inStr.available() == 0) {
            return new CommandMessage(cmdIndex, name, result, (Object) null);
        }
        List args = new ArrayList(8);
        while (inStr.available() > 0) {
            args.add(AmfReader.readTypedValue(dataInput, codec, objectCreator));
        }
        Object argsObj = (args.size() == 1) ? args.get(0) : args.toArray();
        return new CommandMessage(cmdIndex, name, result, argsObj);
    }

    /** Write a command with a leading zero byte: name, optional command object, then arguments. */
    public static void writeCommandPlain(DataOutput output, CommandMessage cmd, AmfContext codec, IObjectCreator objectCreator) throws IOException {
        // The command object is omitted entirely when null, while the arguments are always written
        // as one value, even when null or an array.
        output.write(0x00);
        AmfWriter.writeValue(output, cmd.name, codec, objectCreator);
        if (cmd.commandObject != null) {
            ObjectSerializer.writeValue(output, cmd.commandObject, codec, objectCreator);
        }
        ObjectSerializer.writeValue(output, cmd.arguments, codec, objectCreator);
    }

    public static SharedObjectMessage readPrefixedData(InputStream inStr, AmfContext codec, IObjectCreator objectCreator) throws IOException {
        return readPrefixedDataFrom(inStr, inStr instanceof DataInput ? (DataInput) inStr : new DataInputStream(inStr), codec, objectCreator);
    }

    public static SharedObjectMessage readPrefixedDataFrom(InputStream inStr, DataInput dataInput, AmfContext codec, IObjectCreator objectCreator) throws IOException {
        // One byte is dropped before the shared object layout read by readDataMessageFrom.
        inStr.read(); // skip prefix byte
        return readDataMessageFrom(inStr, dataInput, codec, objectCreator);
    }

    /** Read a command without transaction id that starts with a marker byte. */
    public static CommandMessage readNamedCommand(InputStream inStr, AmfContext codec, IObjectCreator objectCreator) throws IOException {
        return readNamedCommandFrom(inStr, inStr instanceof DataInput ? (DataInput) inStr : new DataInputStream(inStr), codec, objectCreator);
    }

    /** Read a command without transaction id from a DataInput, using the InputStream for the availability check. */
    public static CommandMessage readNamedCommandFrom(InputStream inStr, DataInput dataInput, AmfContext codec, IObjectCreator objectCreator) throws IOException {
        // After the marker byte comes the name, one result value and any further arguments, with
        // no numeric index; a null first value throws NullPointerException at toString.
        dataInput.readByte(); // skip marker byte
        Object commandName = AmfReader.readTypedValue(dataInput, codec, objectCreator);
        String name = commandName.toString();
        Object result = AmfReader.readTypedValue(dataInput, codec, objectCreator);
        if (inStr.available() == 0) {
            return new CommandMessage(name, result, (Object) null);
        }
        List args = new ArrayList(8);
        while (inStr.available() > 0) {
            args.add(AmfReader.readTypedValue(dataInput, codec, objectCreator));
        }
        // One trailing value is returned unwrapped, several as an Object[].
        Object argsObj = (args.size() == 1) ? args.get(0) : args.toArray();
        return new CommandMessage(name, result, argsObj);
    }

} // end of class RtmpCodec
