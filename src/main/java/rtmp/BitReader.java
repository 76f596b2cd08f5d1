/*
 * Reads big-endian bit fields from a byte range, most significant bit first, tracking a byte index
 * and a bit offset within that byte. currentByte caches the byte under the cursor. readBit,
 * readBits and readByte advance through nextByte, which yields 0 past the range, so reads beyond
 * the end return zero bits instead of throwing. peekBits reads the array directly and leaves the
 * position unchanged, while skipBits and rewindBits move both counters and reload the cached byte.
 */
package rtmp;

import com.quanoria.io.ByteArray;

/** A random-access reader (source) of bits. */
public final class BitReader implements SeekableBitSource {

    private final byte[] value;

    private final int start;

    /**
     * A byte count, not an end index: the range ends at start + limit, capped so it stays inside
     * the array.
     */
    private final int limit;

    private int bytePosition;

    /**
     * Counts bits already consumed from currentByte, starting at its most significant bit.
     */
    private byte bitPosition; // [0, 7]

    private byte currentByte;

    public BitReader(final ByteArray byteArray) {
        this(byteArray.array, byteArray.offset, byteArray.length);
    }

    public BitReader(final byte[] value) {
        this(value, 0, value.length);
    }

    public BitReader(final byte[] value, final int offset, final int length) {
        this.value = value;
        start = offset;
        limit = Math.min(length, value.length - offset);

        bytePosition = start;
        bitPosition = 0;

        // Read eagerly, so offset must lie inside the array even when the range is empty.
        currentByte = value[bytePosition];
    }

    /** Moves to the next byte; past the end there is none, and 0 stands in for it. */
    private byte nextByte() {
        return ++bytePosition < start + limit ? this.value[bytePosition] : 0;
    }

    @Override
    public int bitsLeft() {
        // Example: limit 2 from start 0, at byte 1 and bit offset 3, gives (1 << 3) - 3 = 5 bits.
        return ((limit + start - bytePosition) << 3) - bitPosition;
    }

    @Override
    public int peekBits(int numBits) {
        final int b0i = bitPosition;
        int b0j = bytePosition;

        int b = 0;

        // Each 8-bit step advances exactly one byte, so the bit offset b0i stays the same
        // throughout and only b0j moves.
        while (numBits > 8) {
            int next;
            if (b0i == 0) {
                next = this.value[b0j];
            } else {
                // read the trailing bits of the byte
                final int down = this.value[b0j] & ((1 << (8 - b0i)) - 1);
                // read the leading bits of the next byte
                final int up = (this.value[b0j + 1] >> (8 - b0i)) & ((1 << b0i) - 1);
                next = up + (down << b0i);
            }
            b = (b << 8) + (next & 0xff);
            numBits -= 8;
            b0j++;
        }

        // bits of the byte b0j left over after the read
        final int r = 8 - (b0i + numBits);

        final int low;
        if (r == 0) {
            low = ((1 << numBits) - 1) & this.value[b0j];
        } else if (r < 0) {
            final int down = this.value[b0j] & ((1 << (8 - b0i)) - 1);
            low = (down << -r) + (((1 << -r) - 1) & (this.value[b0j + 1] >> (r + 8)));
        } else {
            low = ((1 << numBits) - 1) & (this.value[b0j] >> r);
        }
        return (b << numBits) + low;
    }

    @Override
    public boolean isByteAligned() {
        return bitPosition == 0;
    }

    @Override
    public int readBits(int numBits) {
        int b = 0;

        // Whole 8-bit groups are taken first, joining the tail of the current byte with the head
        // of the next when unaligned.
        while (numBits > 8) {
            final int shifted = b << 8;
            numBits -= 8;
            if (bitPosition == 0) {
                b = shifted + (currentByte & 0xff);
                currentByte = nextByte();
                continue;
            }
            // read the trailing bits of the byte
            final int down = currentByte & ((1 << (8 - bitPosition)) - 1);
            final int head = shifted + (down << bitPosition);
            currentByte = nextByte();
            // read the leading bits of the next byte
            b = head + ((currentByte >> (8 - bitPosition)) & ((1 << bitPosition) - 1));
        }

        final int high = b << numBits;
        // bits of the byte bytePosition left over after the read
        final int r = 8 - (bitPosition + numBits);

        // Example: bit offset 5 and 6 bits give r = -3, so the low 3 bits of this byte are shifted
        // up by 3 and joined with the top 3 bits of the next, ending at offset 3.
        int result;
        if (r == 0) {
            result = high + (((1 << numBits) - 1) & currentByte);
            bitPosition = 0;
            currentByte = nextByte();
        } else if (r > 0) {
            result = high + ((currentByte >> r) & ((1 << numBits) - 1));
            bitPosition += numBits;
        } else {
            // r < 0, therefore -r > 0
            final int down = currentByte & ((1 << (8 - bitPosition)) - 1);
            bitPosition = (byte) ((bitPosition + numBits) & 7);
            currentByte = nextByte();
            result = high + (down << -r) + ((currentByte >> (r + 8)) & ((1 << -r) - 1));
        }

        return result;
    }

    @Override
    public int peekBit() {
        return (this.currentByte >> (7 - bitPosition)) & 1;
    }

    @Override
    public void skipBits(final int numBits) {
        // Whole bytes and leftover bits are added separately, with a carry when the offset passes
        // 7; offset 6 plus 11 bits gives offset 1, two bytes on.
        bitPosition += numBits & 7;
        bytePosition += numBits >> 3;
        if (bitPosition > 7) {
            bitPosition -= 8;
            bytePosition++;
        }
        // Reads the array directly, so unlike the read methods there is no 0 beyond the range.
        currentByte = this.value[bytePosition];
    }

    @Override
    public void alignToByte() {
        if (bitPosition == 0) {
            return;
        }
        bitPosition = 0;
        if (++bytePosition < this.value.length) {
            currentByte = this.value[bytePosition];
        }
    }

    @Override
    public void rewindBits(final int numBits) {
        // Mirrors skipBits, borrowing a byte when the bit offset drops below 0.
        bitPosition -= numBits & 7;
        bytePosition -= numBits >> 3;
        if (bitPosition < 0) {
            bitPosition += 8;
            bytePosition--;
        }
        currentByte = this.value[bytePosition];
    }

    @Override
    public int readBit() {
        final int result = (this.currentByte >> (7 - bitPosition)) & 1;
        if (++bitPosition > 7) {
            bitPosition = 0;
            this.currentByte = nextByte();
        }
        return result;
    }

    @Override
    public int readByte() {
        int result;
        if (bitPosition == 0) {
            result = (this.currentByte & 0xff);
            this.currentByte = nextByte();
        } else {
            // read the trailing bits of the byte
            result = (this.currentByte & ((1 << (8 - bitPosition)) - 1)) << bitPosition;
            this.currentByte = nextByte();
            // read the leading bits of the next byte
            result += ((this.currentByte & 0xff) >> (8 - bitPosition)) & 0xff;
        }
        return result & 0xff;
    }
}
