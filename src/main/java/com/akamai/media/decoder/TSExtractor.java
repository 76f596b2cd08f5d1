/*
 * Splits an in-memory MPEG transport stream, or a raw AAC buffer with ADTS headers and optional
 * ID3 tags, into access units of one selected track for Android decoding. setDataSource detects
 * the container; for a transport stream it makes a first pass over the packets to read PAT and
 * PMT, the audio and video PIDs and each stream's first PTS, then rewinds to just after the first
 * PMT. selectTrack calls advance until a MediaFormat is built from an ADTS header or from SPS/PPS.
 * Callers then alternate readSampleData and advance, while _lastFrame, _lastFrameBufferOffset and
 * _pendingAACData carry bytes between calls. Times are kept in milliseconds derived from the 90
 * kHz PTS clock and returned in microseconds.
 */
package com.akamai.media.decoder;

import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TSExtractor {
	private String TAG = "TSExtractor";

	/**
	 * Initial capacity of the audio and video accumulation streams; ByteArrayOutputStream grows
	 * past it when a PES is larger.
	 */
	private final int FRAMES_BUFFERS_SIZE = 50 * 1024; // 50K
	/**
	 * Indexed by the 4-bit ADTS sampling-frequency index; indexes past the table's end make
	 * parseAACFrame use the raw index as the rate.
	 */
	private final static int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
        22050, 16000, 12000, 11025, 8000, 7350};
	
	/**
	 * Parallel to SAMPLE_RATES; the entry for the stream's index is added to _lastPTS for each raw
	 * AAC frame, and the last entry is used when the index is past the table's end.
	 */
	private final static int[] INCREMENT_TIME = {11, 12, 16, 21,23, 32, 43,46, 64, 85, 93, 128, 139}; 
	
	private final byte MPEGTS_SYNC = 0x47;
	/**
	 * Packet body without the sync byte, which the scanning loops consume before copying these
	 * bytes.
	 */
	private final int MPEGTS_PACKET_SIZE = 187;
	
	private final int AUDIO_TYPE_ADTS_AAC = 1;
	private final int AUDIO_TYPE_MP3 = 2;
	private final int AUDIO_TYPE_ADTS_UNKNOWN = 3;
	
	private final int CONTAINER_UNKNOWN = 0;
	private final int CONTAINER_MPEG_TS = 1;
	private final int CONTAINER_RAW_AAC = 2;
	
	public static final int TRACK_NONE = 0;
	public static final byte TRACK_VIDEO = 0x1;
	public static final int TRACK_AUDIO = 0x2;
	
	/**
	 * Holds one packet body; processTSPacket and parsePES read it through its shared position
	 * cursor.
	 */
	private ExtractorByteBuffer _packet;
	
	/**
	 * Sample currently offered to readSampleData; null means advance must produce the next one.
	 */
	private byte[] _lastFrame = null;
	/**
	 * Trailing bytes of an incomplete ADTS frame cut off by readSampleData; processTSPacket
	 * prepends them to the next audio PES.
	 */
	private byte[] _pendingAACData = null;
	/**
	 * End of the part of _lastFrame that readSampleData returns, or -1. For video it is where the
	 * carried-over last NAL unit starts; after an oversized frame it is the split point that
	 * advance keeps from.
	 */
	private int _lastFrameBufferOffset = -1;
	
	/**
	 * Millisecond time of the current frame; getSampleTime measures it against _initialSampleTime,
	 * and _baseSampleTime holds the smaller first PTS of audio and video.
	 */
	private long _lastSampleTime = 0;
	private long _baseSampleTime = -1;
	private long _initialSampleTime = -1;
	
	private byte[] _dataBuffer = null;
	private int _dataOffset = 0;
	/**
	 * Position just after the first PMT packet; sample reading and seekTo start here.
	 */
	private int _dataOffsetAfterParsingPMT = 0;
	
	/**
	 * Stays -1 until a PMT lists a stream of that kind.
	 */
	private int _videoPID = -1;
	private int _audioPID = -1;
	private int _audioFormat = AUDIO_TYPE_ADTS_UNKNOWN;
	
	private int _containerType = CONTAINER_UNKNOWN;
	
	/**
	 * Accumulates the payloads of the current PES until the next payload-start packet closes it.
	 */
	ByteArrayOutputStream _audioBuffer = null;
	ByteArrayOutputStream _videoBuffer = null;
	
	private int _numChannels;
	private int _pmtId;
	private int _sampleRate;
	
	private long _initialVideoPTS = -1;
	private long _initialAudioPTS = -1;
	
	/**
	 * PTS of the PES being accumulated, in 90 kHz ticks for a transport stream; for raw AAC it is
	 * a running sum of INCREMENT_TIME steps.
	 */
	private long _lastPTS = 0;
	
	private boolean _programTableParsed = false;
	
	private int _selectedTrack = TRACK_NONE;
	
	private NALSPSParser _nalSPSParser = new NALSPSParser();
	
	private int _audioIncrementTime = 0;
	
	MediaFormat _audioMediaFormat = null;
	MediaFormat _videoMediaFormat = null;
	
	/**
	 * Lowers _baseSampleTime to _initialSampleTime when it is larger, and returns
	 * _initialSampleTime.
	 */
	public long getBaseSampleTime() {
		if(_baseSampleTime > _initialSampleTime) {
			_baseSampleTime = _initialSampleTime;
		}
		
		return _initialSampleTime;
	}
	
	/**
	 * The first call latches the current time as origin. Example: _lastSampleTime 1500 ms with
	 * origin 1000 ms gives 500000 µs.
	 */
	public long getSampleTime() {
		if(_initialSampleTime == -1) {
			_initialSampleTime = _lastSampleTime;
		}
		
		return (_lastSampleTime - _initialSampleTime)*1000;
	}
	
	public TSExtractor() {
		_packet = new ExtractorByteBuffer(MPEGTS_PACKET_SIZE);
	}
	
	/**
	 * Resets parsing state for the new buffer but keeps the PIDs, the first PTS values, the
	 * selected track and the video buffer.
	 */
	public void setDataSource( byte[] data) {
		_dataBuffer = data;
		_dataOffset = 0;
		_programTableParsed = false;
		_audioMediaFormat = null;
		_containerType = CONTAINER_UNKNOWN;
		_lastFrameBufferOffset = -1;
		_pendingAACData = null;
		
		if(_audioBuffer != null) {
			_audioBuffer.reset();
		}

		// Container detection and the first pass run here, so track information is ready when this
		// returns.
		initializeTracks();
	}
	
	public boolean isRawAAC() {
		return _containerType == CONTAINER_RAW_AAC;
	}
	
	public boolean hasAudioTrack() {
		
		return _audioPID != -1 || _containerType  == CONTAINER_RAW_AAC;
	}
	
	public boolean hasVideoTrack() {
		return _videoPID != -1;
	}
	
	public void resetTime() {
		_lastSampleTime = 0;
		_lastPTS = 0;
	}
	
	public void resetBaseTime() {
		_initialSampleTime = -1;
	}
	
	/**
	 * Detects the container and, for a transport stream, reads the program tables and first
	 * timestamps, leaving _dataOffset where sample reading should begin.
	 */
	private void initializeTracks() {
		if(_dataBuffer == null) {
			return;
		}
		
		// Bytes are skipped one at a time until a sync byte or a two-byte ID3/ADTS marker is
		// found; the sync test runs first, so a 0x47 byte ahead of an AAC header selects MPEG-TS.
		while(_dataOffset < _dataBuffer.length) {
			if( ((_dataBuffer[_dataOffset] & 0xFF) == MPEGTS_SYNC )) {
				_containerType = CONTAINER_MPEG_TS;
				break;
			}
			
			// The marker test needs at least 4 bytes left.
			if( (_dataBuffer.length - _dataOffset >= 4)) {
				int firstTwoHeaderBytes = ((_dataBuffer[_dataOffset] & 0xFF) << 8) |
						(_dataBuffer[_dataOffset + 1] & 0xFF);
				
				// ID3 tag or ADTS sync word
				if(firstTwoHeaderBytes == 0x4944 || (firstTwoHeaderBytes & 0xFFf6) == 0xFFF0) {
					_containerType = CONTAINER_RAW_AAC;
					_dataOffsetAfterParsingPMT = 0;
					
					break;
				}
			}
			
			_dataOffset++;
		}
		
		// Neither marker was found, so no tracks exist and advance returns without producing
		// frames.
		if(_containerType == CONTAINER_UNKNOWN) {
			return;
		}
		
		// Each sync byte followed by at least 187 bytes becomes a packet; any other byte is
		// skipped singly.
		while(_dataOffset < _dataBuffer.length && _containerType == CONTAINER_MPEG_TS) {
			byte b = (byte)(_dataBuffer[_dataOffset] & 0xFF);
			_dataOffset += 1;
			
			if (b == MPEGTS_SYNC && 
				(_dataBuffer.length - _dataOffset >= MPEGTS_PACKET_SIZE)) {
					
				// create buffer packet
				_packet.clear();
				_packet.put(_dataBuffer, _dataOffset, MPEGTS_PACKET_SIZE);
				_dataOffset += MPEGTS_PACKET_SIZE;
				
				processTSPacket(true);
				
				// Stops once a PMT is seen and both first PTS values are known; a stream missing
				// either track is therefore read to its end.
				if(_programTableParsed && _initialAudioPTS != -1 && _initialVideoPTS != -1) {
					if(_baseSampleTime == -1) {
						_baseSampleTime = Math.min(_initialAudioPTS, _initialVideoPTS);
					}
					break;
				}
			}
		}
		
		// The second pass re-reads media packets from after the first PMT; without a PMT,
		// _dataOffset stays at the end.
		if(_containerType == CONTAINER_MPEG_TS && _programTableParsed) {
			_dataOffset = _dataOffsetAfterParsingPMT;
		} else if (_containerType == CONTAINER_RAW_AAC) {
			// Raw AAC restarts at offset 0, and negative times (parsePES can return them) are
			// clamped to 0.
			_dataOffset = 0;
			
			_lastPTS = _lastPTS < 0 ? 0 : _lastPTS;			
			_initialAudioPTS = _initialAudioPTS < 0 ? 0 : _initialAudioPTS;	
		}
	}
	
	/**
	 * Walks ADTS frames from the start of _lastFrame and returns where the first frame that runs
	 * past the end begins, or data.length when all fit. Example: 1000 bytes with frames of 400 and
	 * 400, and a third header at 800 declaring 300 bytes: 800 + 300 > 1000, so 800 is returned.
	 */
	private int getPositionOfLastAACFrame(byte[] data) {
		int position = data.length;
		
		int posInput = 0;
		int frameData[] = new int[2];

		int n;

		while(true) {
			// fill_format false leaves the track format untouched and makes a tail of 7 bytes or
			// fewer report -1, which also ends the walk.
			parseAACFrame(_lastFrame, posInput, frameData, false);
			n = frameData[0];
			int framePos = frameData[1];
			
			if(n == 0) {
				break;
			}
			
			if(n == -1){
				position = posInput;
				break;
			}
			
			if(framePos + n > data.length) {
				position = posInput;
				break;
			}  else {	
				posInput = framePos + n;
			}
		}

		return position;
	}
	
	/**
	 * Copies the current frame into byteBuf and returns the byte count, or -1 when no frame is
	 * loaded.
	 */
	public int readSampleData(ByteBuffer byteBuf, int offset) {
		int last_position = -1;

		if(_lastFrame != null) {
			int lastFrmLen = _lastFrame.length;
			last_position = lastFrmLen;

			if(lastFrmLen > 0) {
				int remaining = byteBuf.capacity() - offset;

				// Strict comparison: a frame exactly as large as the free space takes the split
				// branch.
				if(lastFrmLen < remaining) {
					if(this._selectedTrack == TRACK_AUDIO) {
						// Only complete ADTS frames are returned; the incomplete tail is kept and
						// joined with the next PES.
						int lastPos = getPositionOfLastAACFrame(_lastFrame);
												
						if(lastPos < _lastFrame.length) { 
							Log.d(TAG, "TSExtractor - ReadSampleData Split. Partial AAC frame detected. Returning last full one and storing the rest as pending AAC frame");
							_pendingAACData = new byte[_lastFrame.length - lastPos];
	
							Log.d(TAG, "TSExtractor - ReadSampleData Split. Last complete AAC pos=" + lastPos + ",Pending=" + (_lastFrame.length - lastPos));
	
							System.arraycopy(_lastFrame, lastPos, _pendingAACData, 0, (_pendingAACData.length));
							
							last_position = lastPos;
						}
					}

					// Nothing is written, yet the frame is still cleared below.
					if(last_position == 0) {
						Log.d(TAG, "TSExtractor - ReadSampleDate Split - Data is 0???");
					} else if(_selectedTrack == TRACK_VIDEO && this._lastFrameBufferOffset > 0) {
						last_position = this._lastFrameBufferOffset;
						byteBuf.put(_lastFrame, offset, this._lastFrameBufferOffset);
						_lastFrameBufferOffset = -1;
					} else {
						byteBuf.put(_lastFrame, offset, last_position);
					}
				} else {
					// Writes one byte less than the free space and returns early, leaving
					// _lastFrame so advance keeps the unreturned rest.
					byteBuf.put(_lastFrame, offset, remaining - 1);								
					// we are gonna keep data for the lastFrame for rest of data so that next ReadSample
					// call uses that data
					_lastFrameBufferOffset = remaining - 1;
					last_position = remaining - 1;
									
					return last_position;
				}
			}

			// Clearing the frame makes the next advance read new data.
			_lastFrameBufferOffset = -1;
			_lastFrame = null;
		}
		return last_position;
	} 
	
	/**
	 * At the end of the buffer no further payload start will close the last audio PES, so it is
	 * emitted here; only the audio track is handled.
	 */
	private void flush() {
		if(_selectedTrack == TRACK_AUDIO) {
			if (_audioBuffer != null && _audioBuffer.size() > 0) {
				// 90 kHz ticks to milliseconds: 900000 ticks give 10000 ms.
				_lastSampleTime = Math.round(_lastPTS / 90);
				_lastFrame = _audioBuffer.toByteArray();
				_audioBuffer.reset();

				if(this._audioFormat == AUDIO_TYPE_ADTS_AAC && _audioMediaFormat == null) {
					parseAACFrame(_lastFrame, 0,null, true);
				}
			}
		} 
	}

	/**
	 * Loads the next frame into _lastFrame. After an oversized split it only keeps the unreturned
	 * tail; otherwise it reads from the buffer.
	 */
	public void advance() {
		if(_lastFrame != null && _lastFrameBufferOffset > 0) {
			byte[] nextDataArray = new byte[_lastFrame.length - _lastFrameBufferOffset];
			System.arraycopy(_lastFrame, _lastFrameBufferOffset, nextDataArray, 0, nextDataArray.length);
			_lastFrame = nextDataArray;
			_lastFrameBufferOffset = -1;
		} else {
			_lastFrame = null;
			_lastFrameBufferOffset = -1;
			
			// The loop ends as soon as processTSPacket closes a frame of the selected PID.
			if(_containerType == CONTAINER_MPEG_TS) {
				// read next MPEGTS packets
				// if another Access Unit comes, that means the previous has finished so we have to break
				// and continue on next AdvanceData
				while( _dataOffset < _dataBuffer.length) {
					byte b = (byte)(_dataBuffer[_dataOffset] & 0xFF);
					_dataOffset += 1;
					
					if (b == MPEGTS_SYNC && 
							(_dataBuffer.length - _dataOffset >= MPEGTS_PACKET_SIZE)) {
						// create buffer packet
						_packet.clear();
						_packet.put(_dataBuffer, _dataOffset, MPEGTS_PACKET_SIZE);
						_dataOffset += MPEGTS_PACKET_SIZE;
						
						processTSPacket(false);
						
						if(_lastFrame != null) {
							break;
						}
					}
					
					// are we at the end yet?
					if( _dataOffset >= _dataBuffer.length) {
						break;
					}
				}

				// Is this the last frame that we have?
				// flush the last data that exists
				if(_lastFrame == null && _dataOffset >= _dataBuffer.length) {
					flush();
				}
			} else if(_containerType == CONTAINER_RAW_AAC) {
				// Raw AAC: finds the next ADTS header, copies the whole frame including its
				// header, and moves _dataOffset past it.
				int aacFrameSize[] = new int[2];
				
				while(_dataOffset < _dataBuffer.length) {
					// fill_format true rebuilds the format and the time step whenever the sample
					// rate or channels change.
					parseAACFrame(_dataBuffer, _dataOffset, aacFrameSize, true);

					int frameSize = aacFrameSize[0];
					int nextPos = aacFrameSize[1];

					if(frameSize > 0) {
						_lastFrame = new byte[frameSize];
						System.arraycopy(_dataBuffer, nextPos, _lastFrame, 0, frameSize);
						_dataOffset = nextPos + frameSize;
						
						// Time advances by a fixed table step per frame, not from a PTS.
						_lastPTS += _audioIncrementTime;
						_lastSampleTime = _lastPTS;
						
						break;
					}
					
					// frameSize 0 means no header remains, so stepping one byte at a time runs the
					// loop to the buffer's end.
					_dataOffset++;
				}
			}
		} 
	}
	
	/**
	 * Parses the 4-byte packet header (the sync byte was already consumed), skips any adaptation
	 * field, handles PAT and PMT, and routes payloads of the selected PID. On the first pass only
	 * the first PTS per stream is recorded.
	 */
	private void processTSPacket(boolean firstPass) {
		int firstByte = _packet.readUnsignedByte();
		boolean payloadStart = ((firstByte & 0x40) >> 6) != 0;
		// 13-bit PID: header bytes 0x41 0x00 give payloadStart true and PID 0x100 = 256.
		int pid = ((firstByte & 0x1F) << 8) | (_packet.readUnsignedByte());

		int cc = _packet.readUnsignedByte();
		// Adaptation field control: 1 is payload only, 2 is adaptation field only, 3 is both.
		int adaptationField  = (cc & 0x30) >> 4;

		// Adaptation Field exists
		if(adaptationField  > 1) {
			int adaptationLength = _packet.readUnsignedByte();

			if(adaptationLength > 0) {
				_packet.position += adaptationLength;		
			}

			// An adaptation field longer than the packet leaves nothing to parse.
			if(_packet.position > _packet.length()) {
				return;
			}
		}

		// only packets carrying a payload are processed
		if( (adaptationField  == 1 || adaptationField  == 3)) {
			// PAT: takes the PMT PID of its program entry.
			if(pid == 0) {
				if(payloadStart) {
					int pointerField = _packet.readUnsignedByte();
					_packet.position += pointerField; // skip bytes so we don't read past this
				}

				// Skips table_id.
				_packet.position += 1;
				int sectionLength = _packet.readUnsignedShort() & 0x03FF;

				// A section length of 13 holds exactly one program entry plus CRC; larger tables
				// are ignored and the earlier _pmtId kept.
				if(sectionLength > 13) {
					return;
				}

				// Skips transport_stream_id, version and section numbers, and program_number to
				// reach the PMT PID.
				_packet.position += 7;

				_pmtId = (short)(_packet.readUnsignedShort() & 0x1FFF);

			} else if(pid == _pmtId) {
				if(payloadStart) {
					int pointerField = (_packet.readUnsignedByte() & 0xFF);	
					_packet.position += pointerField; // skip bytes so we don't read past this
				}

				// Skips table_id; after section_length, 7 bytes cover program number, version,
				// section numbers and PCR PID.
				_packet.position += 1;
				int sectionLength = _packet.readUnsignedShort() & 0x3FF;

				_packet.position += 7;
				int programInfoLength = (_packet.readUnsignedShort() & 0x3FF);

				_packet.position += programInfoLength;

				// 13 counts the 9 fixed bytes after section_length plus the 4-byte CRC, so the
				// loop stops before the CRC.
				int bytesRead = programInfoLength + 13;

				// TODO:: verify CRC

				while(bytesRead < sectionLength && _packet.position + 5 <= _packet.length()) {                
					int streamType = (_packet.readUnsignedByte() & 0xFF);
					int elementaryPID = _packet.readUnsignedShort() & 0x1FFF;

					// 0x0F is ADTS AAC, 0x1B is H.264 and 0x03/0x04 are MPEG audio; a later entry
					// of the same kind replaces an earlier one.
					if(streamType == 0x0F) {
						_audioPID = elementaryPID;
						_audioFormat = AUDIO_TYPE_ADTS_AAC;
					} else if(streamType == 0x1B) {
						_videoPID = elementaryPID;
					} else if(streamType == 0x03 || streamType == 0x04) {
						_audioPID = elementaryPID;
						_audioFormat = AUDIO_TYPE_MP3;
					}

					int esInfoLength = _packet.readUnsignedShort() & 0xFFF;
					_packet.position += esInfoLength;
					bytesRead += (5 + esInfoLength);
				}
				
				// Samples are read from the first PMT on; the repeated tables do not move that start.
				if (!_programTableParsed) {
					// _dataOffset is already past this PMT packet.
					_dataOffsetAfterParsingPMT = _dataOffset;
				}
				_programTableParsed = true;
			}

			if(pid == _videoPID && (_selectedTrack == TRACK_VIDEO || firstPass)) {
				if (firstPass) {
					// if this is video, read fist PTS if available
					if(payloadStart && _initialVideoPTS == -1) {
						// Read initial video PTS for video/audio sync
						long videoPts = parsePES();
						// Milliseconds, for the base-time choice in initializeTracks.
						_initialVideoPTS = Math.round(videoPts / 90);
					}

					return;
				}

				if(_videoBuffer == null) {
					_videoBuffer = new ByteArrayOutputStream(FRAMES_BUFFERS_SIZE);
				}

				long pts = 0;
				if (payloadStart) {
					pts = parsePES();
				}

				// The position may pass the end after header skips; then no bytes are appended.
				if(_packet.position <= _packet.length()) {
					_videoBuffer.write(_packet.getData(), _packet.position, (_packet.length() - _packet.position));
				}

				// A new PES start closes the previous access unit; this packet's payload is
				// already in the buffer.
				if (payloadStart) {  
					_lastSampleTime = Math.round(_lastPTS / 90);
					
					byte[] videoStreamBufferBytes = _videoBuffer.toByteArray();

	                int startIndex = 9;
	                // The last NAL start code marks the data carried over into the next frame.
	                int lastNALUnit = CodecSpecificUtil.findLastNalUnit(videoStreamBufferBytes, startIndex, 0);
					
					//TODO: verify if we need to make sure to have the entire Access Unit

					if (lastNALUnit > 0) { 
					    _lastFrame = videoStreamBufferBytes;
					    _videoBuffer.reset();
					    _videoBuffer.write(_lastFrame, lastNALUnit, _lastFrame.length - lastNALUnit);
					    _lastFrameBufferOffset = lastNALUnit;
					    
					    // The format is built from the first frame holding both SPS and PPS.
					    if (this._videoMediaFormat == null) {
							parseAVCFrame();
						}
					}
					
					_lastPTS = pts;
				}   
			} else if (pid == _audioPID && (_selectedTrack == TRACK_AUDIO || firstPass)) {
				if (firstPass) {
					if(payloadStart && _initialAudioPTS == -1) {
						// Read initial audio PTS for video/audio sync
						long audioPts = parsePES();
						
						_initialAudioPTS = Math.round(audioPts / 90);  
					}

					return;
				}

				// Audio: a payload start emits the previous PES as a frame, prefixed by any
				// pending partial ADTS data.
				if (payloadStart) {
					// if last PES is in the buffer we need to flush it off
					if(_audioBuffer != null) {
						_lastSampleTime = Math.round(_lastPTS / 90);

						if(_pendingAACData != null) {
							byte[] last_frame_tmp = _audioBuffer.toByteArray();
							_lastFrame = new byte[last_frame_tmp.length + _pendingAACData.length];

							System.arraycopy(_pendingAACData, 0, _lastFrame, 0, _pendingAACData.length);
							System.arraycopy(last_frame_tmp, 0, _lastFrame, _pendingAACData.length, last_frame_tmp.length);

							_pendingAACData = null;
						} else {
							_lastFrame = _audioBuffer.toByteArray();
						}

						_audioBuffer.reset();

						if(this._audioFormat == AUDIO_TYPE_ADTS_AAC && _audioMediaFormat == null) {
							parseAACFrame(_lastFrame, 0,null, true);
						}

					} else {
						// still create a new buffer byte stream
						_audioBuffer = new ByteArrayOutputStream(FRAMES_BUFFERS_SIZE);
					}


					// PES header + buffer
					long pts = parsePES();
					// Becomes the time of this PES when the next payload start emits it.
					_lastPTS = pts;
				}

				// Appends the payload that follows the PES header.
				if(_audioBuffer != null && _packet.position <= _packet.length()) {
					_audioBuffer.write(_packet.getData(), _packet.position, (_packet.length() - _packet.position));
				}
			}
		}
	}
	
	/**
	 * Builds the video format only when both SPS and PPS are found in _lastFrame; width and height
	 * come from the SPS, and the init data is SPS followed by PPS.
	 */
	private void parseAVCFrame() {
		Pair<byte[], byte[]> SPSAndPPS = CodecSpecificUtil.getSPSAndPPSNALUnits(this._lastFrame);
		List<byte[]> result = new ArrayList<byte[]>();
		
		if(SPSAndPPS.first != null) {
			Log.d(TAG, "TSExtractor - SPS Found!");
		}
		
		if(SPSAndPPS.second != null) {
			Log.d(TAG, "TSExtractor - PPS Found!");
		}
		
		if(SPSAndPPS.first != null && SPSAndPPS.second != null) {					
			_nalSPSParser.parse(SPSAndPPS.first, SPSAndPPS.first.length);
			
			result.add(SPSAndPPS.first);
			result.add(SPSAndPPS.second);  
			
			_videoMediaFormat = MediaFormat.createVideoFormat("video/avc", -1, _nalSPSParser.getWidth(), _nalSPSParser.getHeight(), result);
		} 
	}

	/**
	 * Scans from offset for an ADTS header, skipping ID3 tags and stray bytes. aacFrameSize
	 * receives the frame length including header and the header position, 0 and 0 when none is
	 * found, or -1 and offset when fill_format is false and 7 bytes or fewer remain.
	 */
	private void parseAACFrame(byte[] audioStreamBufferBytes, int offset, int[] aacFrameSize, boolean fill_format) {
		if(aacFrameSize != null) {
			aacFrameSize[0] = 0;
			aacFrameSize[1] = 0;
		}

        if(!fill_format &&  audioStreamBufferBytes.length - offset <= 7) {
        	if(aacFrameSize != null) {
        		aacFrameSize[0] = -1;
        		aacFrameSize[1] = offset;
        	}
            return;
        }

        int frameSize = 0;

        while (true) {
        	// A full 7-byte header plus one more byte must remain.
        	if ((audioStreamBufferBytes.length - offset) > 7) {
        		int bytes = ((audioStreamBufferBytes[offset] & 0xFF) << 8) | (audioStreamBufferBytes[offset + 1] & 0xFF);

        		if(bytes == 0x4944) {
        			// ID3 Tag. skip ID3 frames
        			Log.d(TAG, "TSExtractor - Possible ID3 tag found");

        			if((audioStreamBufferBytes[offset + 2] & 0xFF) != 0x33) {
        				Log.d(TAG, "TSExtractor - Not an id3 tag");
        			} else {
        				Log.d(TAG, "TSExtractor - ID3 tag found!");

        				if((audioStreamBufferBytes.length - offset) > 10) {
        					// find length of ID3 (syncsafe integer, without the 10 byte header)
        					int id3_tag_length = ((audioStreamBufferBytes[offset + 6] & 0xFF) << 21) |
        							((audioStreamBufferBytes[offset + 7] & 0xFF) << 14) |
        							((audioStreamBufferBytes[offset + 8] & 0xFF) << 7) |
        							((audioStreamBufferBytes[offset + 9] & 0xFF));

        					Log.d(TAG, "TSExtractor - ID3 - Skipping: " + id3_tag_length + " bytes");

        					// A tag running past the buffer falls through to a one-byte skip.
        					if(audioStreamBufferBytes.length - offset > id3_tag_length + 10) {
        						offset += 10; // 10 more for the header
        						offset += id3_tag_length;
        						continue;
        					}
        				}
        			}

        			offset += 1;
        			continue; 
        		}

        		int sr = 0,cc;
        		// Example: 0xFFF1 & 0xFFF6 = 0xFFF0 is accepted; the mask ignores the
        		// protection-absent bit.
        		if((bytes & 0xFFF6) == 0xFFF0) { //12 bit sync word all 1s, layer bits should always be 00
        			// 2 bits profile, next 4 bits sample rate index
        			if(fill_format) {
        				// Example: third byte 0x50 gives (0x50 & 0x3C) >> 2 = 4, i.e. 44100 Hz;
        				// channels take 1 bit from this byte and 2 from the next.
        				sr = ((audioStreamBufferBytes[offset + 2] & 0x3C) >> 2);
        				cc = ((audioStreamBufferBytes[offset + 2] & 0x01) << 2) |
        						((audioStreamBufferBytes[offset + 3] & 0xC0) >> 6);

        				int streamSampleRate = sr < SAMPLE_RATES.length ? SAMPLE_RATES[sr] : sr;

        				// The format is only recreated on its first use or when rate or channels
        				// change.
        				if(_audioMediaFormat == null || _sampleRate != streamSampleRate || cc != _numChannels) {
        				     
        					if(sr < SAMPLE_RATES.length) {
        						_sampleRate = SAMPLE_RATES[sr];
        						_audioIncrementTime = INCREMENT_TIME[sr]; 
        					} else {
        						_sampleRate = sr;
        						_audioIncrementTime = INCREMENT_TIME[INCREMENT_TIME.length - 1];
        					}


        					_numChannels = cc;

        					Log.d(TAG, "TSExtractor - Sample Rate: " + _sampleRate);
        					Log.d(TAG, "TSExtractor - channelConfig: " + _numChannels);

        					// Create the format when missing or when the config changed
        					List<byte[]> initData = Collections.singletonList(CodecSpecificUtil.buildAudioSpecificConfig(_sampleRate, _numChannels));
        					_audioMediaFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", -1, _numChannels,
        							_sampleRate, initData);
        				}
        			}

        			// get length
        			frameSize = ((audioStreamBufferBytes[offset + 3] & 0x03) << 11) |
        					((audioStreamBufferBytes[offset + 4] & 0xFF) << 3) |
        					(((audioStreamBufferBytes[offset + 5] & 0xE0) >> 5) & 0xFFFF);

        			break;
        		}

        		Log.d(TAG, "TSExtractor - ADTS Header not found");

        		offset += 1; // try next byte on next cycle
        		continue;
        	}

        	// not enough data left for a header
        	frameSize = 0;
        	// Offset 0 is reported when no header was found.
        	offset = 0;
        	break;
        }

       	if(aacFrameSize != null) {
       		aacFrameSize[0] = frameSize;
       		aacFrameSize[1] = offset;
       	}
    }
	
	/**
	 * Expects the packet position at a PES start; returns the PTS in 90 kHz ticks, or 0 without
	 * one, and leaves the position at the payload.
	 */
	private long parsePES() {
		long presentationTimeUs = 0;
		
		//skip the startCode and streamDI and PES length
        _packet.position += 7;  // startCode = 3 bytes, streamID = 1 byte, PES length = 2 bytes, first flags byte = 1 byte

        // read flags
        int pts_dts_flags = (_packet.readUnsignedByte() & 0xC0) >> 6;
        int pes_header_length = _packet.readUnsignedByte();

        if( pts_dts_flags == 0x03 || pts_dts_flags == 0x02) {
            // 33-bit PTS from 5 bytes with the marker bits masked out.
            long presentationTime = ((long)(_packet.readUnsignedByte() & 0x06) << 29) | 
            		((long)(_packet.readUnsignedShort() & 0xFFFE) << 14) | 
                    ((long)(_packet.readUnsignedShort() & 0xFFFE) >> 1);
            
            // Values above 32 bits are reduced by 2^33, making them negative.
            if(presentationTime > 0xFFFFFFFFL) {
                presentationTime -= (1L<<33);
            }

            // The 5 PTS bytes are part of the header length, so the remaining skip lands on the
            // payload.
            pes_header_length -= 5;

            // if both PTS and DTS exists, we only care about PTS so skip dts
            if(pts_dts_flags == 0x03)  {
                // DTS is read only to move past it.
                long decodeTime =  ((long)(_packet.readUnsignedByte() & 0x06) << 29) | 
                		((long)(_packet.readUnsignedShort() & 0xFFFE) << 14) | 
                        ((long)(_packet.readUnsignedShort() & 0xFFFE) >> 1);
                
                pes_header_length -= 5; 
            } 
             
            presentationTimeUs = presentationTime;
        }
        
        // skip PES header data
        _packet.position += pes_header_length;

        return presentationTimeUs;
	}
	
	/**
	 * Drops the accumulation buffers and rewinds to offset 0, not to after the PMT; PIDs,
	 * container type and table state are kept.
	 */
	public void reset() {
		if(_audioBuffer != null) {
			_audioBuffer.reset();
			_audioBuffer = null;
		}
		
		if(_videoBuffer != null) {
			_videoBuffer.reset();
			_videoBuffer = null;
		}
		
		_dataOffset = 0;
		
		_initialSampleTime = -1;
	}
	
	public void release() {
		if(_dataBuffer != null) {
			_dataBuffer = null;
		}
		
		_packet.clear();
	}
	
	/**
	 * Counts PIDs found in the PMT; raw AAC has none, so it counts 0 although hasAudioTrack is
	 * true.
	 */
	public int getTrackCount() {
		int numTracks = 0;

		if(_videoPID > 0) {
			numTracks++;
		}
		
		if(_audioPID > 0) {
			numTracks++;
		}

		return numTracks;
	}
	
	public int getSampleTrackIndex() {
		return 0;
	}
	
	/**
	 * A video frame is a keyframe when it holds an IDR NAL unit; every audio frame counts as one.
	 */
	public boolean hasKeyframe() {
		if(_selectedTrack == TRACK_VIDEO && _lastFrame != null) {
			return CodecSpecificUtil.getIDRNALUnitPosition(this._lastFrame, 0) >= 0;
		} else if (_selectedTrack == TRACK_AUDIO && _lastFrame != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Scans frame by frame from after the PMT, remembering the offset of the last keyframe before
	 * timeUs, then positions by mode.
	 */
	public void seekTo(long timeUs, int mode) {
		_dataOffset = _dataOffsetAfterParsingPMT;
		int previousOffset = _dataOffsetAfterParsingPMT;
		long previousSampleTime = -1;

		Log.d(TAG, "TSExtractor - Seek to: " + timeUs);
		
		while (_dataOffset < _dataBuffer.length - 1 ) {
			// Offset before the advance; rewinding here and calling advance reloads this frame.
			int currentOffset = _dataOffset;
			advance();
			
			// The origin is lowered to the smallest time seen.
			if(_initialSampleTime == -1 || _initialSampleTime > _lastSampleTime) {
				_initialSampleTime = _lastSampleTime;
			}

			// Example: 7000 ms with origin 2000 ms is 5000000 µs.
			long current_time = (_lastSampleTime - _initialSampleTime)*1000;

			// TODO:: modiy for multi track
			if(hasKeyframe()) {
				// this is a key frame
				if(current_time < timeUs) {					
					previousSampleTime = current_time;
					previousOffset = currentOffset;
				} else {
					// seek to nearest keyframe based on direction
					if(mode == android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC) {
						// No keyframe lies before the target, so the current one stays loaded.
						if(previousSampleTime == -1) {
							// didnt find a previous sample
							return;
						}

						_dataOffset = previousOffset;
						advance();

						Log.d(TAG, "Seek - Seeking to sample time: " + previousSampleTime);
						return;
					} else if (mode == android.media.MediaExtractor.SEEK_TO_NEXT_SYNC) {
						// The first keyframe at or past the target is already loaded.
						return;
					} else if(mode == android.media.MediaExtractor.SEEK_TO_CLOSEST_SYNC) {
						// this is where we should compare timeUs
						long previousDiffTime = previousSampleTime >= 0 ? timeUs - previousSampleTime : -1;
						long currentDiffTime = current_time - timeUs;
						
						// we found current keyframe first so go for it
						if(previousDiffTime == -1) {
							return;
						}
						
						if(currentDiffTime < previousDiffTime) {
							return;
						}
						
						_dataOffset = previousOffset;
						advance();
						return;
					}
				}
			}
		}

		// reset item in case we didnt read anything
		if(previousSampleTime == -1) {
			_dataOffset = _dataOffsetAfterParsingPMT;
		} else {
			_dataOffset = previousOffset;
		}
	}


	/**
	 * Clears both formats and advances until the selected track's format is built; the frame that
	 * built it stays in _lastFrame for the first read.
	 */
	public android.media.MediaFormat selectTrack(int trackToSelect) {

		_selectedTrack = trackToSelect;
		_audioMediaFormat = null;
		_videoMediaFormat = null;

		if(_selectedTrack == TRACK_VIDEO) {
			_initialSampleTime = -1;
			
			// If going to video, clean video read buffers
			if(_videoBuffer != null) {
				_lastFrame = null;
				_lastFrameBufferOffset = -1;
				_videoBuffer.reset();
			}
		}

		while(_dataOffset < _dataBuffer.length) {
			advance();
			
			if(_audioMediaFormat != null || _videoMediaFormat != null) {
				break;
			}
		}

		return getTrackFormat(trackToSelect);
	}


	/**
	 * Returns null until the track's format is built; audio is marked is-adts because samples keep
	 * their ADTS headers.
	 */
	public android.media.MediaFormat getTrackFormat(int track) {
		android.media.MediaFormat retMediaFormat = null; 

		if(track == TRACK_AUDIO && _audioMediaFormat != null ) {
			retMediaFormat = _audioMediaFormat.getFrameworkMediaFormatV16();	
			retMediaFormat.setInteger("is-adts", 1);
		}

		if(track == TRACK_VIDEO && _videoMediaFormat != null) {
			retMediaFormat = _videoMediaFormat.getFrameworkMediaFormatV16();
		}

		return retMediaFormat;
	}
}
