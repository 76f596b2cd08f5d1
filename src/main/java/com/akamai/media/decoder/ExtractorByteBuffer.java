package com.akamai.media.decoder;

/**
 * Byte buffer that TSExtractor fills with one transport packet at a time and reads
 * big-endian values from, at the public read position.
 */
public class ExtractorByteBuffer {
	public int position = 0;

	private byte[] _data;
	private int _length = 0;

	public ExtractorByteBuffer(int capacity) {
		_data = new byte[capacity];
	}

	public void clear() {
		position = 0;
		_length = 0;
	}

	// Appends len bytes of src, growing the storage when needed
	public void put(byte[] src, int offset, int len) {
		if (_length + len > _data.length) {
			byte[] grown = new byte[_length + len];
			System.arraycopy(_data, 0, grown, 0, _length);
			_data = grown;
		}
		System.arraycopy(src, offset, _data, _length, len);
		_length += len;
	}

	public int readUnsignedByte() {
		return _data[position++] & 0xFF;
	}

	public int readUnsignedShort() {
		return (readUnsignedByte() << 8) | readUnsignedByte();
	}

	// Number of bytes put since the last clear
	public int length() {
		return _length;
	}

	public byte[] getData() {
		return _data;
	}
}
