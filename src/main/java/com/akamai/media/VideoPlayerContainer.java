package com.akamai.media;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.akamai.model.ConfigModel;
import com.akamai.utils.AMPConfig;
import com.akamai.utils.LogManager;
import com.akamai.utils.Utils;

/**
 * Main container to handle all the resources needed to the media playback. When
 * instancing  various methods that can be used. There are 2 main usages:
 * 
 * - Setting first the modes, and then instancing the player
 * - Instancing the player and for the container to decide automatically the best mode.
 */
public class VideoPlayerContainer extends FrameLayout
{
	/**
	 * Reference to the current player attached to the container's context
	 * @see VideoPlayerView
	 */
	private VideoPlayerView mVideoPlayerObject = null;
	
	
	/**
	 * Empty player mode
	 */
	public static final int MODE_NONE = 0;
	
	/**
	 * Software player mode
	 */
	public static final int MODE_SOFTWARE = 1;
	
	/**
	 * Hardware player mode
	 */
	public static final int MODE_HARDWARE = 2;
	
	/**
	 * Hardware advanced player mode
	 */
	public static final int MODE_HARDWARE_ADVANCED = 3;
	
	/**
	 * Native Basic player mode
	 */
	public static final int MODE_NATIVE_BASIC = 4;
	
	/**
	 * Automatic player mode
	 */
	public static final int MODE_AUTOMATIC = 10;
	
	/**
	 * Stores current mode
	 */
	private int mCurrentMode = MODE_NONE;
	
	
	/**
	 * Constructor used when instance VideoPlayerContainer from an XML.
	 * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public VideoPlayerContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	
	/**
	 * Constructor used when instance VideoPlayerContainer from code.
	 * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
	 */
	public VideoPlayerContainer(Context context) 
	{
		super(context);
	}
	
	
	/**
	 * Loads the configuration to the player and to the internal data model
	 * 
	 * @param config AMPConfig object containing the configuration to be applied
	 */
	public void loadConfig(AMPConfig config)
	{
		// A beacon URL is set on the player, which getVideoPlayer creates when no mode has been
		// chosen yet.
		ConfigModel.getInstance().loadConfig(config);
		if (config.getMediaAnalyticsBeaconUrl()!=null)
			getVideoPlayer().setMediaAnalyticsConfigUrl(config.getMediaAnalyticsBeaconUrl());
	}
	
	
	/**
	 * Returns the playerto play video.
	 * 
	 * @return A reference to the player
	 */
	public VideoPlayerView getVideoPlayer() 
	{
		// The first call with no mode chosen creates the player, so a caller never gets null back
		// from here.
		if (mCurrentMode==MODE_NONE)
			setMode(MODE_AUTOMATIC);
		
		return mVideoPlayerObject;
	}
	
	
	/**
	 * Returns the player to play audio only sessions.
	 * 
	 * @return A reference to the player
	 */
	public VideoPlayerView getAudioPlayer() 
	{
		if (mCurrentMode==MODE_NONE)
			setMode(MODE_AUTOMATIC);
		
		// The audio check runs after automatic resolution because AUTOMATIC itself can become
		// HARDWARE_ADVANCED, and that case must also be lowered on these SDK levels.
		if (mCurrentMode==MODE_HARDWARE_ADVANCED && Utils.isAndrodoi403rBelow())
		{
			Log.w("VideoPlayerContainer",
				"Hardware Advanced audio-only mode is not compatible with SDKs 14 & 15: setting HARDWARE mode");
			setMode(MODE_HARDWARE);
		}
		return mVideoPlayerObject;
	}
	
	
	/**
	 * Sets the mode with which the media will be played.
	 * 
	 * @param value A constant integer representing the value
	 */
	public void setMode(int value)
	{
		// NONE is only the initial state and is never kept as a chosen mode; it is turned into
		// AUTOMATIC and resolved like it.
		if (value == MODE_NONE) 
		{
			LogManager.error("Incorrect NONE mode selected: setting to AUTOMATIC");
			value = MODE_AUTOMATIC;
		}
		
		// On Android 4.0 or above AUTOMATIC always resolves to HARDWARE_ADVANCED. Below it, an
		// explicit HARDWARE_ADVANCED request drops to HARDWARE, and AUTOMATIC picks HARDWARE on
		// one core or SOFTWARE on two or more.
		if (value == MODE_AUTOMATIC || value == MODE_HARDWARE_ADVANCED)
		{
			if (Utils.isAndroid40rAbove())
			{
				value = MODE_HARDWARE_ADVANCED;
			}
			else if(value == MODE_HARDWARE_ADVANCED || Utils.getCPUCores() <= 1)
			{
				value = MODE_HARDWARE;
			}
			else
			{
				value = MODE_SOFTWARE;
			}
		}
		
		// This comparison runs after the resolution above, so asking for AUTOMATIC while already
		// in the mode it resolves to leaves the running player and its playback untouched.
		if (value == mCurrentMode)
		{
			Log.d("VideoPlayerContainer", "Player already running in the selected mode");
			return;
		}
		
		// The old player is stopped and its view removed before the new one is built, so two
		// players never decode into the same container at once.
		if (mVideoPlayerObject!=null)
		{
			mVideoPlayerObject.stop();
			removeVideoViews();
			
			//Release it, just in case
			mVideoPlayerObject = null;
		} 
			
		if (value == MODE_SOFTWARE)
		{
			setSoftwareDecoding();
		}
		else if (value == MODE_HARDWARE)
		{
			setHardwareDecoding();
		}
		else if (value == MODE_NATIVE_BASIC)
		{
			setNativeBasic();
		}
		else if (value == MODE_HARDWARE_ADVANCED)
		{
			setHardwareAdvancedDecoding();
		}
		
		//Refresh the displayed view
		requestLayout();
		// requestLayout alone can be absorbed while a layout pass is running; forceLayout also
		// marks this view so the newly added player is measured on the next pass.
		forceLayout();
	}
	
	
	
	private void removeVideoViews()
	{
		// Removing a child shifts the later ones down one index, so when two player views sit next
		// to each other the loop skips the second; only one player view is ever added per mode,
		// which keeps this to a single removal.
		for (int i = 0; i < getChildCount(); i++) 
		{
			View child = getChildAt(i);
			if (child instanceof VideoPlayerView)
			{
				removeViewAt(i);
			}
		}
	}
	
	
	/**
	 * Returns the mode with which the media is being played.
	 * 
	 * @return A constant integer representing the value
	 */
	public int getMode()
	{
		return mCurrentMode;
	}
	
	
	
	
	/**
	 * Sets the software decoding mode
	 */
	private void setSoftwareDecoding()
	{
		// The mode is stored before the view is built and added, so getMode reports the new mode
		// even if creation then throws.
		mCurrentMode = MODE_SOFTWARE;
		
		mVideoPlayerObject = new VideoPlayerViewSoftware(getContext());
		LayoutParams layoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParam.gravity = Gravity.CENTER;
		addView((VideoPlayerViewSoftware)mVideoPlayerObject, layoutParam);
		Log.d("VideoPlayerContainer", "Created Software version of the player");
	}
	
	
	/**
	 * Sets the hardware decoding mode 
	 */
	private void setHardwareDecoding()
	{
		mCurrentMode = MODE_HARDWARE;
		
		mVideoPlayerObject = new VideoPlayerViewHardware(getContext());
		LayoutParams layoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParam.gravity = Gravity.CENTER;
		addView((VideoPlayerViewHardware)mVideoPlayerObject, layoutParam);
		Log.d("VideoPlayerContainer", "Created Hardware version of the player");
	}

	
	/**
	 * Sets the Native Basic decoding mode
	 */
	private void setNativeBasic()
	{
		mCurrentMode = MODE_NATIVE_BASIC;
		
		mVideoPlayerObject = new VideoPlayerViewNativeBasic(getContext());
		LayoutParams layoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParam.gravity = Gravity.CENTER;
		addView((VideoPlayerViewNativeBasic)mVideoPlayerObject, layoutParam);
		Log.d("VideoPlayerContainer", "Created Native Basic version of the player");
	}
	

	
	/**
	 * Sets the Hardware Advanced decoding mode 
	 */
	private void setHardwareAdvancedDecoding()
	{
		// Each mode setter adds its view filling the container and centred, so the player view
		// takes the container's whole size.
		mCurrentMode = MODE_HARDWARE_ADVANCED;
		mVideoPlayerObject = new VideoPlayerViewHardwareAdvanced(getContext());
		LayoutParams layoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParam.gravity = Gravity.CENTER;
		addView((VideoPlayerViewHardwareAdvanced)mVideoPlayerObject, layoutParam);
		Log.d("VideoPlayerContainer", "Created Hardware Advanced version of the player");
	}	
}
