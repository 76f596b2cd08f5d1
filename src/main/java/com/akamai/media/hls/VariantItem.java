/*
 * Holds one stream variant's bitrate, size and codec strings, can be written to and rebuilt from
 * an Android Parcel, and orders variants by bitrate alone.
 */
package com.akamai.media.hls;

import android.os.Parcel;
import android.os.Parcelable;

public class VariantItem implements Parcelable, Comparable<VariantItem> {
	private int mBitrate;
	private int mWidth;
	private int mHeight;
	private String mProfile = "";
	private String mVideoCodec = "";
	private String mAudioCodec = "";
	
	public VariantItem(int bitrate, int width, int height, String videoCodec, String profile, String audioCodec) {
		mBitrate = bitrate;
		mWidth = width;
		mHeight = height;
		mProfile = profile;
		mVideoCodec = videoCodec;
		mAudioCodec = audioCodec;
	}
	
	public int getBitrate() {
		return mBitrate;
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public int getHeight() {
		return mHeight;
	}
	
	public String getVideoProfile() {
		return mProfile;
	}

	public String getVideoCodec() {
		return mVideoCodec;
	}

	public String getAudioCodec() {
		return mAudioCodec;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mBitrate);
		dest.writeInt(mWidth);
		dest.writeInt(mHeight);
		dest.writeString(mProfile);
		dest.writeString(mVideoCodec);
		dest.writeString(mAudioCodec);
	}
	
	public static final Parcelable.Creator<VariantItem> CREATOR = new Parcelable.Creator<VariantItem>() {
		public VariantItem createFromParcel(Parcel in) {
			return new VariantItem(in);
		}

		public VariantItem[] newArray(int size) {
			return new VariantItem[size];
		}
	};

	/**
	 * Reads fields in the exact order writeToParcel wrote them; changing either side alone would
	 * shift the strings into the wrong fields.
	 */
	public VariantItem(Parcel in) {
		mBitrate = in.readInt();
		mWidth = in.readInt();
		mHeight = in.readInt();
		mProfile = in.readString();
		mVideoCodec = in.readString();
		mAudioCodec = in.readString();
	}

	@Override
	public int compareTo(VariantItem other) {
		if (mBitrate == other.mBitrate) {
			return 0;
		}
		
		if (mBitrate < other.mBitrate) {
			return -1;
		}
		
		return 1;
	}
}
