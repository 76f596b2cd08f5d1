package com.akamai.media.decoder;

/**
 * One downloaded segment handed to the MediaEngine workers, with the flags and values that
 * MediaCodecHelper.enqueueBuffer passes on.
 */
public class MediaBuffer {
	public static final int MEDIA_BUFFER_TYPE_AUDIO = 1;
	public static final int MEDIA_BUFFER_TYPE_VIDEO = 2;
	public static final int MEDIA_BUFFER_TYPE_AUDIO_VIDEO = 3;
	public static final int MEDIA_BUFFER_TYPE_DATA = 4;

	private byte[] _data;
	private String _segmentUrl;
	private boolean _discontinuity;
	private boolean _formatChange;
	private boolean _lastSegment;
	private int _type;
	private int _segmentPosition;
	private int _bitrate;

	/**
	 * @param discontinuity first buffer after a segment change or a seek
	 * @param formatChange first buffer after a bitrate switch or a forced format change
	 * @param lastSegment last segment of the stream
	 * @param segmentPosition position of the segment in seconds
	 * @param bitrate bitrate of the variant the segment belongs to
	 * @param segmentOffset offset of the segment in seconds (not used by the workers)
	 */
	public MediaBuffer(byte[] data, String segmentUrl, boolean discontinuity, boolean formatChange, boolean lastSegment,
			int type, int segmentPosition, int bitrate, int segmentOffset) {
		_data = data;
		_segmentUrl = segmentUrl;
		_discontinuity = discontinuity;
		_formatChange = formatChange;
		_lastSegment = lastSegment;
		_type = type;
		_segmentPosition = segmentPosition;
		_bitrate = bitrate;
	}

	public byte[] getData() { return _data; }
	public String getSegmentUrl() { return _segmentUrl; }
	public int getType() { return _type; }
	public boolean isDiscontinuity() { return _discontinuity; }
	public boolean isFormatChange() { return _formatChange; }
	public boolean isLastSegment() { return _lastSegment; }
	public int getSegmentPosition() { return _segmentPosition; }
	public int getBitrateIndex() { return _bitrate; }
}
