/*
 * Tests MediaDataFactory, which wraps a byte region as MediaData and prepends header bytes. Tag,
 * size, timestamp and hex output are checked for each result.
 */
package com.quanoria.uv.stream;

import static org.junit.Assert.assertEquals;

import com.quanoria.io.ByteArray;

import org.junit.Test;

public class MediaDataFactoryTest {

    @Test
    public void wrapsAndJoinsPayloads() {
        byte[] body = new byte[4];
        // The region starts at offset 1 and is 3 bytes long.
        MediaData frame = MediaDataFactory.create(40, 1000L, new ByteArray(body, 1, 3));
        // The tag is the first payload byte, read when asked for: the payload is filled later.
        body[1] = (byte) 0xAF;
        body[2] = 1;
        body[3] = 2;
        assertEquals(0xAF, frame.tag());
        assertEquals(3, frame.size());

        // Prepending 2 bytes to the 3-byte frame gives 5 bytes and keeps the frame's timestamp.
        MediaData joined = MediaDataFactory.create(0x17, new ByteArray(new byte[] { 0x17, 0 }), frame);
        assertEquals(0x17, joined.tag());
        assertEquals(5, joined.size());
        assertEquals(1000L, joined.timestamp);
        assertEquals("1700af0102", MediaDataFactory.toHexString(joined));

        MediaData twice = MediaDataFactory.create(new ByteArray(new byte[] { 9 }), joined);
        // With no tag given, the inner tag 0x17 is kept even though the first byte is 9.
        assertEquals(0x17, twice.tag());
        assertEquals("091700af0102", MediaDataFactory.toHexString(twice));
        // Two lowercase digits per byte, so 10 gives "0a".
        assertEquals("0af0", MediaDataFactory.toHexString(new byte[] { 10, (byte) 0xF0 }));
    }
}
