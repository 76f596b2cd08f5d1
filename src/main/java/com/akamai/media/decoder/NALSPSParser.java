/*
 * Extracts the profile, level and cropped luma width and height from an H.264 sequence parameter
 * set held in a byte array. parse walks the syntax elements in order with one shared bit cursor,
 * reading fixed-width fields through nextBits and variable-length ones through the Exp-Golomb
 * readers, and skipping every field it does not keep. Results are read through the getters after
 * parse returns. Reads that would pass the given length yield zero and do not move the cursor, so
 * truncated input gives zero or partial values rather than an exception.
 */
package com.akamai.media.decoder;

/*

--
NAL SPS format:
--
| Size | Description |
|------|-------------------------------------------------------------------------------------------|
| 1    | Sequence parameter set/NAL unit header                                                    |
| 1    | Sequence profile                                                                          |
| 1    | Sequence parameter set profile compatibility                                              |
| 1    | Sequence parameter set level                                                              |
| var  | Parameters descriptors depending on profile.                                              |
| var  | Reserved for some specific profiles.                                                      |
| var  | Other parameters unknown, so assumed we can only access to resolution information before  |
| var  | Frame size parameters                                                                     |
| var  | Other parameters.                                                                         |
*/


public class NALSPSParser {

	private int m_profileID;
	private int m_levelID;
	/**
	 * Position of the next unread bit, counted from the start of the array; every reader advances
	 * it by the bits it consumes, and parse sets it before its first read.
	 */
	private int currentOperatedOffset = 0;
	
	private int m_picWidthSampleLuma;
	private int m_picHeightSampleLuma;

	public int getProfileId() {
		return m_profileID;
	}

	public int getLevelId() {
		return m_levelID;
	}

	public int getWidth() {
		return m_picWidthSampleLuma;
	}

	public int getHeight() {
		return m_picHeightSampleLuma;
	}

	/**
	 * Clears all results first, so one instance can parse several SPS buffers in turn; length is
	 * in bytes and bounds every read. The result is always true.
	 */
	public boolean parse(byte[] bytes, int length) {

		m_profileID = 0;
		m_levelID = 0;
		m_picWidthSampleLuma = 0;
		m_picHeightSampleLuma = 0;

		//Parse SPS/NAL
		int chroma_format_idc = 1;
		// Starts at bit 40, skipping the first five bytes, so the profile byte must be the sixth
		// byte of the array.
		currentOperatedOffset = 40; //0x67 SPS NAL unit

		m_profileID = nextBits(bytes, currentOperatedOffset, 8, length);
		// nextBits has already moved past the profile byte; this skips the following byte of
		// constraint flags so the level is read from the byte after it.
		currentOperatedOffset += 8; //constraint_set flags (profile compatibility)
		m_levelID = nextBits(bytes, currentOperatedOffset, 8, length);
		int seq_parameter_set_id = readUnsignedExpGolombCodedInt(bytes, length);

		// Only these profiles carry chroma format, bit depths and scaling matrices; others keep
		// the default chroma_format_idc of 1, which the crop units below depend on.
		if ((m_profileID==100) || 
				(m_profileID==110) ||
				(m_profileID==122) ||
				(m_profileID==244) ||
				(m_profileID==44) ||
				(m_profileID==83) ||
				(m_profileID==86) ||
				(m_profileID==118) ||
				(m_profileID==128) ||
				(m_profileID==138) ||
				(m_profileID==139) ||
				(m_profileID==134) ||
				(m_profileID==135) ||
				(m_profileID==144))
		{
			chroma_format_idc = readUnsignedExpGolombCodedInt(bytes, length);
			// Format 3 is followed by a one-bit separate colour plane flag, skipped here.
			if (chroma_format_idc == 3) {
				++currentOperatedOffset;
			}

			int bit_depth_luma_minus8 = readUnsignedExpGolombCodedInt(bytes, length);
			int bit_depth_chroma_minus8 = readUnsignedExpGolombCodedInt(bytes, length);

			//Skip qpprime_y_zero_transform_bypass_flag
			++currentOperatedOffset;

			boolean seq_scaling_matrix_present_flag = false;

			seq_scaling_matrix_present_flag = nextBits(bytes, currentOperatedOffset, 1, length) == 1;

			if (seq_scaling_matrix_present_flag) {
				int seq_scaling_list_present_flag[];
				// Eight scaling lists normally, twelve for 4:4:4; the first six are 4x4 lists of
				// 16 entries, the rest 8x8 lists of 64.
				int seq_scaling_list_count = (chroma_format_idc != 3) ? 8 : 12;
				seq_scaling_list_present_flag = new int[seq_scaling_list_count];
				for (int i=0; i<seq_scaling_list_count; ++i) {
					seq_scaling_list_present_flag[i] = nextBits(bytes, currentOperatedOffset, 1, length);
					if (seq_scaling_list_present_flag[i] == 1) {
						if (i<6) {
							skipScalingList(bytes, 16, length);
						} else {
							skipScalingList(bytes, 64, length);
						}
					}
				}
			}
		}

		int log2_max_frame_num_minus4 = readUnsignedExpGolombCodedInt(bytes, length);
		long pic_order_cnt_type = readUnsignedExpGolombCodedInt(bytes, length);
		if (pic_order_cnt_type == 0)  {
			int log2_max_pic_order_cnt_lsb_minus4 = readUnsignedExpGolombCodedInt(bytes, length);
		}  else if (pic_order_cnt_type == 1) {
			//Skip delta_pic_order_always_zero_flag
			++currentOperatedOffset;
			int offset_for_non_ref_pic = readSignedExpGolombCodedInt(bytes, length);
			int offset_for_top_to_bottom_field = readSignedExpGolombCodedInt(bytes, length);
			long num_ref_frames_in_pic_order_cnt_cycle = readUnsignedExpGolombCodedInt(bytes, length);
			for (int i=0; i<num_ref_frames_in_pic_order_cnt_cycle; ++i) {
				// Stops once the cursor reaches the end, since a large coded count would otherwise
				// keep looping over zero reads.
				if (currentOperatedOffset >= (length << 3)) {
					break;
				}
				int offset_for_ref_frame = readUnsignedExpGolombCodedInt(bytes, length);
			}
		}

		int max_num_ref_frames = readUnsignedExpGolombCodedInt(bytes, length);

		//Skip gaps_in_frame_num_value_allowed_flag
		++currentOperatedOffset;

		// Sizes are coded minus one in macroblocks; e.g. a coded 119 gives 120 macroblocks, which
		// becomes 1920 pixels wide below.
		int pic_width_in_mbs = readUnsignedExpGolombCodedInt(bytes, length) + 1;
		int pic_height_in_map_units = readUnsignedExpGolombCodedInt(bytes, length) + 1;

		boolean frame_mbs_only_flag = false;
		frame_mbs_only_flag = nextBits(bytes, currentOperatedOffset, 1, length) == 1;
		// Without frame_mbs_only the map units are field pairs, so the height in macroblocks
		// doubles.
		int frame_height_in_mbs = (2 - (frame_mbs_only_flag ? 1 : 0)) * pic_height_in_map_units;

		if (!frame_mbs_only_flag) {
			//Skip mb_adaptive_frame_field_flag
			++currentOperatedOffset;
		}
		//Skip direct_8x8_inference_flag
		++currentOperatedOffset;
		m_picWidthSampleLuma = 16 * pic_width_in_mbs;
		m_picHeightSampleLuma = 16 * frame_height_in_mbs;
		boolean frame_cropping_flag = nextBits(bytes, currentOperatedOffset, 1, length) == 1;
		// Example: a 1088-pixel height with 4:2:0, frame-only coding and a bottom crop of 4 gives
		// CropUnitY 2 and a height of 1088 - 8 = 1080.
		if (frame_cropping_flag) {
			int frame_crop_left_offset = readUnsignedExpGolombCodedInt(bytes, length);
			int frame_crop_right_offset = readUnsignedExpGolombCodedInt(bytes, length);
			int frame_crop_top_offset = readUnsignedExpGolombCodedInt(bytes, length);
			int frame_crop_bottom_offset = readUnsignedExpGolombCodedInt(bytes, length);
			int CropUnitX=0;
			int CropUnitY=0;
			if (chroma_format_idc==0) {
				CropUnitY = 2-(frame_mbs_only_flag ? 1 : 0);
				CropUnitX = 1;
			} else {
				CropUnitX = (chroma_format_idc==3) ? 1 : 2;
				CropUnitY = (2 - (frame_mbs_only_flag ? 1 : 0)) * ((chroma_format_idc==1) ? 2 : 1);
			}
			m_picWidthSampleLuma -= (frame_crop_left_offset+frame_crop_right_offset)*CropUnitX;
			m_picHeightSampleLuma -= (frame_crop_top_offset+frame_crop_bottom_offset)*CropUnitY;
		}

		return true;
	}

	/**
	 * Reads count bits most significant first from input_offset and returns them as an int; a
	 * count outside 1..32 or a range past length bytes returns 0 without moving the cursor.
	 * Callers always pass currentOperatedOffset.
	 */
	private int nextBits(byte[] bitstream, int input_offset, int count, int length) {
		int length_max = length << 3;    	//Buffer length in bits
		int result = 0;

		//Exit conditions
		if (count == 0) {
			return result;
		}

		if (count < 0) {
			return result;
		}

		if (count > 32 ) {
			return result; //32 bits in a unsigned integer
		}

		//Remaining sizes validation
		if (input_offset > length_max) {
			return result; //starting index at least before end of buffer
		}

		if( (input_offset+count) > length_max) {
			return result; //ending index end after end of buffer
		}

		int buffer_offset = input_offset>>>3;
		int block_offset = (input_offset%8);
		// Shifting the byte left aligns the wanted bit with 0x80; sign extension of the byte only
		// sets bits above that mask, so it never affects the test.
		long sample = bitstream[buffer_offset] << block_offset;
		int buffer_bit_shift = 8 - block_offset;

		//get bits from the bitstream
		for (int i=0; i<count; ++i) {
			result <<= 1;
			if ((sample&0x80)!=0) {
				result |= 0x1;
			} //get bit N
			sample <<= 1;    //shift all bit values

			//Test if we are beyond the current byte boundary
			if (--buffer_bit_shift == 0 && i + 1 < count) {
				sample = bitstream[++buffer_offset];
				buffer_bit_shift = 8;
			}
		}

		currentOperatedOffset += count;
		return result;
	}

	private int readUnsignedExpGolombCodedInt(byte[] bytes, int length) {
		return readExpGolombCodeNum(bytes, length);
	}

	private int readSignedExpGolombCodedInt(byte[] bytes, int length) {
		int v = readExpGolombCodeNum(bytes, length);
		// Maps codes to signed values as 1 to +1, 2 to -1, 3 to +2, 4 to -2; 0 gives 0.
		int sig = ((v)%2)==0 ? -1 : +1;
		int absv = (v+1)/2;
		return sig*absv; 
	}

	/**
	 * Counts zero bits up to the first 1 bit, which nextBits also consumes, then reads that many
	 * bits as a suffix. E.g. bits 00111: two leading zeros, suffix 11, code (1<<2)-1+3 = 6.
	 */
	private int readExpGolombCodeNum(byte[] bytes, int length) {
		int LeadingZeroBits = 0;
		int length_max = length << 3;
		// The bound check keeps a run of zeros at the end from looping forever, since nextBits
		// stops advancing there.
		while (currentOperatedOffset < length_max && nextBits(bytes, currentOperatedOffset, 1, length)==0) {
			++LeadingZeroBits;
		}
		int code = (1<<LeadingZeroBits) - 1;
		int info = LeadingZeroBits > 0 ? nextBits(bytes, currentOperatedOffset, LeadingZeroBits, length) : 0;
		code += info;
		return code;
	}

	/**
	 * Consumes a scaling list without storing it; once nextScale reaches 0 the remaining entries
	 * read no bits. E.g. a first delta of -8 gives (8-8+256)%256 = 0, ending the reads.
	 */
	private void skipScalingList(byte[] bytes, int sizeOfScalingList, int length) {
		int lastScale = 8;
		int nextScale = 8;
		int delta_scale = 0;
		for (int j=0; j<sizeOfScalingList; ++j) {
			if (nextScale!=0) {
			  delta_scale = readSignedExpGolombCodedInt(bytes, length);  //Signed numbers use this type
			  nextScale = (lastScale + delta_scale + 256) % 256;
		    }
			lastScale = (nextScale == 0) ? lastScale : nextScale;
		}
	}

}
