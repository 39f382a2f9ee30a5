/*
 * Holds one stream variant's bitrate, frame size, video codec and profile, and audio codec; it can
 * be passed through an Android Parcel and is sorted by bitrate.
 */
package com.akamai.amp.media.hls;

import android.os.Parcel;
import android.os.Parcelable;

public class VariantItem implements Parcelable, Comparable<VariantItem>
{
	private int mBitrate;
	private int mWidth;
	private int mHeight;
	private String mProfile = "";
	private String mVideoCodec = "";
	private String mAudioCodec = "";

	public VariantItem(int bitrate, int width, int height, String videoCodec, String videoProfile, String audioCodec)
	{
		super();
		mBitrate = bitrate;
		mWidth = width;
		mHeight = height;
		mProfile = videoProfile;
		mVideoCodec = videoCodec;
		mAudioCodec = audioCodec;
	}

	/**
	 * Reads the fields in the exact order writeToParcel writes them: three ints, then profile,
	 * video codec and audio codec. Changing either order without the other would put values into
	 * the wrong fields.
	 */
	public VariantItem(Parcel in)
	{
		super();
		mBitrate = in.readInt();
		mWidth = in.readInt();
		mHeight = in.readInt();
		mProfile = in.readString();
		mVideoCodec = in.readString();
		mAudioCodec = in.readString();
	}

	public int getBitrate()
	{
		return mBitrate;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}

	/**
	 * @return the video profile
	 */
	public String getVideoProfile()
	{
		return mProfile;
	}

	/**
	 * @return the videoCodec
	 */
	public String getVideoCodec()
	{
		return mVideoCodec;
	}

	/**
	 * @return the audioCodec
	 */
	public String getAudioCodec()
	{
		return mAudioCodec;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mBitrate);
		dest.writeInt(mWidth);
		dest.writeInt(mHeight);
		dest.writeString(mProfile);
		dest.writeString(mVideoCodec);
		dest.writeString(mAudioCodec);
	}

	/**
	 * Android uses this static CREATOR to rebuild single items and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<VariantItem> CREATOR = new Parcelable.Creator<VariantItem>()
																{
		public VariantItem createFromParcel(Parcel in)
		{
			return new VariantItem(in);
		}

		public VariantItem[] newArray(int size)
		{
			return new VariantItem[size];
		}
																};

	/**
	 * Compares by bitrate alone, so two variants at the same bitrate but different sizes compare
	 * as equal. For example, 800000 against 1200000 gives -1.
	 */
	public int compareTo(VariantItem another)
	{
		if (mBitrate == another.mBitrate)
			return 0;

		if (mBitrate < another.mBitrate)
			return -1;

		return 1;
	}

}
