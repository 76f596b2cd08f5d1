package com.akamai.media;

import android.view.View;

import java.util.Date;

/**
 * Interface that defines all the methods needed by the player, and that any class implementing a  
 * VideoPlayerView should provide.  
 */
public interface VideoPlayerView
{
	/**
	 * AMPlayer SDK version.
	 */
	public static final String VERSION = "5.1.4";
	
	
	/**
	 * Special constant defining no error 
	 */
	public static final int ERROR_SUCCESS = 0;
	
	/**
	 * Special constant defining network unavailable error 
	 */
	public static final int ERROR_NETWORK_UNAVAILABLE = 1;
	
	/**
	 * Special constant defining network resource not available error 
	 */
	public static final int ERROR_NETWORK_RESOURCE_DONT_EXIST = 2;
	
	/**
	 * Special constant defining network security exception              
	 */
	public static final int ERROR_NETWORK_SECURITY_ISSUE = 3;
	
	/**
	 * Special constant defining unsupported media format              
	 */
	public static final int ERROR_FORMAT_UNKNOWN = 4;
	
	/**
	 * Special constant defining media resource not available              
	 */
	public static final int ERROR_RESOURCES_ISSUE = 5;
	
	/**
	 * Special constant defining TS segment stream is malformed and cannot be played              
	 */
	public static final int ERROR_TS_SEGMENT_INVALID = 6;
	
	
	
	/**
	 * Constant to be used with the setHLSStartingAlgorithm method
	 */
	public static final int HLS_STARTING_ALGORITHM_AKAMAI = 0;
	
	/**
	 * Constant to be used with the setHLSStartingAlgorithm method
	 */
	public static final int HLS_STARTING_ALGORITHM_APPLE = 1;
	
	
	/**
	 * Constant to be used with the setVideoQuality method
	 */
	public static final int MEDIA_VIDEO_QUALITY_LOW = 0;
	
	/**
	 * Constant to be used with the setVideoQuality method
	 */
	public static final int MEDIA_VIDEO_QUALITY_MEDIUM = 1;
	
	/**
	 * Constant to be used with the setVideoQuality method
	 */
	public static final int MEDIA_VIDEO_QUALITY_HIGH = 2;
	
	/**
	 * Constant to be used with the setVideoQuality method
	 */
	public static final int MEDIA_VIDEO_QUALITY_AUTO = 3;
	
	
	/**
	 * Constant to be used with the setDropWrongTimestampPacketsMode method
	 */
	public static final int DROP_WRONG_TIMESTAMP_PACKETS_NEVER = 0;
	
	/**
	 * Constant to be used with the setDropWrongTimestampPacketsMode method
	 */
	public static final int DROP_WRONG_TIMESTAMP_PACKETS_ONLY_VOD = 1;
	
	/**
	 * Constant to be used with the setDropWrongTimestampPacketsMode method
	 */
	public static final int DROP_WRONG_TIMESTAMP_PACKETS_ALWAYS = 2;
	
	
	
	/**
	 * Constant to be used with the setFullScreenMode method
	 */
	public static final int FULLSCREEN_MODE_NONE = 1;
	
	/**
	 * Constant to be used with the setFullScreenMode method
	 */
	public static final int FULLSCREEN_MODE_KEEP_ASPECT_RATIO = 2;
	
	/**
	 * Constant to be used with the setFullScreenMode method
	 */
	public static final int FULLSCREEN_MODE_TOTAL = 3;
	

	
	/**
	 * Constant to be used with the setNetSessionMode method
	 */
	public static final int NETSESSION_MODE_DISABLED = 0;
	
	/**
	 * Constant to be used with the setNetSessionMode method
	 */
	public static final int NETSESSION_MODE_ALLOWED = 1;
	
	/**
	 * Constant to be used with the setNetSessionMode method
	 */
	public static final int NETSESSION_MODE_REQUIRED = 2;
	

	/**
	 * Constant to be used with the setRebufferingMode method
	 */
	public static final int MEDIA_REBUFFERING_MODE_MANUAL = 0;
	
	/**
	 * Constant to be used with the setRebufferingMode method
	 */
	public static final int MEDIA_REBUFFERING_MODE_AUTOMATIC = 1;
	
	
	
	
	
	/**
	 * Returns the stream url stored on the player controller.
	 *
	 * @see VideoPlayerView#playUrl(String)
	 * @return Stream url.
	 */
	public String getStreamUrl();
	
	
	
	/**
	 * Play an stream.
	 *
	 * @param url Identity for the Stream.
	 */
	public void playUrl(String url);
	
	
	
	/**
	 * Play an stream.
	 *
	 * @param url Stream URL from where you want to play the stream.
	 */
	public void playAudioUrl(String url);
	
	
	
	
	
	/**
	 * Play an stream at a particular stating bitrate.
	 *
	 * @param url Identity for the Stream.
	 * @param startingBitrate Starting bitrate index for the Stream.
	 * @see VideoPlayerView#setStartingBitrateIndex(int)
	 */
	public void playUrl(String url,int startingBitrate);


	/**
	 * Play an stream using a feed the player provides.
	 *
	 * @param json JSON with all the information to play the stream.
	 */
	public void playFeedFromJson(String json);



	/**
	 * Play an stream using a feed the player provides.
	 *
	 * @param url URL pointing to the feed that should be downloaded and parsed
	 */
	public void playFeedFromUrl(String url);



	/**
	 * Returns the AMPFeed object representing the information needed for playing
	 * the current session.
	 *
	 * @return AMPFeed object created from the Url we are currently playing
	 */
	public AMPFeed getFeed();


	/**
	 * Starts playing the selected audio stream.
	 *
	 * @param url The audio stream URL to play
	 * @param audioTrackIndex starting audio track
	 *
	 * @see VideoPlayerView#playAudioUrl(String)
	 */
	public void playAudioUrl(String url, int audioTrackIndex);


	
	/**
	 * Stops the current stream 
	 */
	public void stop();


	/**
	 * Clears the render buffer of the widget.
	 */
	public void clearRenderBuffer();


	
	/**
	 * Pauses the alive StreamingVideo.
	 */
	public void pause();
	
	
	
	/**
	 * Play again the StreamingVideo previously paused.
	 */
	public void resume();
	
	
	
	/**
	 * Version description of the player SDK.
	 */
	public String about();
	
	
	
	/**
	 * Returns if the current video has finished its play.
	 * @return true if the player has finished its play. If a new play has not started, it returns false
	 */
	public boolean isFinished();
	
	
	
	/**
	 * Returns the time lapsed from the initiation of the video stream.
	 * @return Number of seconds from the initialization of the stream 
	 */
	public int getTimePosition();
	
	
	
	/**
	 * Returns the time lapsed from the initialization of the video stream, milliseconds
	 * 
	 * @return time in milliseconds
	 */
	public long getTimePositionMS();
	
	
	
	
	/**
	 * Returns the time lapsed from the initiation of the video stream.
	 * @return Date as a Date Object
	 */
	public Date getTimePositionAsDate();
	
	
	
	
	/**
	 * Returns the versions of each of the individual modules that constitute the AMPlayer
	 * @return String containing information of the different versions of each module
	 */
	public String getVersionDescription();
	
	
	/**
	 * Seek to a particular time position.
	 *
	 * @param timePosition Seconds from the initialization of the streams where the player will reposition.
	 * @param flags Defines how the time position is interpreted
	 */
	public void seek(int timePosition, int flags);
	
	
	
	
	/**
	 * Returns the total length of the current stream
	 * 
	 * @return Duration in seconds
	 */
	public int getDuration();
	
	
	
	/**
	 * Returns the width of the player's view
	 * @return width in pixels
	 */
	public int getWidth();
	
	
	/**
	 * Returns the width of the video bieng played by the player
	 * @return width in pixels
	 */
	public int getVideoWidth();
	
	
	/**
	 * Returns the height of the video bieng played by the player
	 * @return height in pixels
	 */
	public int getVideoHeight();
	

	
	/**
	 * Returns the height of the player's view
	 * @return height in pixels
	 */
	public int getHeight();
	
	
	
	/**
	 * Notifies the progress of the segment being played.
	 * @param segmentUrl URL of the current segment or TS file being played
	 * @param videoPts PTS (Presentation Timestamp) in milliseconds of the current segment for the selected stream
	 */
	public void onSegmentProgress(String segmentUrl, int videoPts);
	
	
	
	/**
	 * Saves the active state of the player to continue its action after it has been rendered invisible 
	 */
	public void onPause();
	
	
	
	/**
	 * Sets the the saved state of the player so it can continue its playback from where it was before it was rendered invisible  
	 */
	public void onResume();
	
	
	/**
	 * Destroys the object and releases the resources
	 */
	public void onDestroy();
	

	/**
	 * Returns information regarding the streams of the current player instance
	 * @return String containing the streams information
	 */
	public String getStreamsInfo();


	/**
	 * Sets the URL used for debugging
	 * @param value Url to set
	 */
	public void setDebugUrl(String value);


	/**
	 * Sets the NetSession mode used by the player.
	 * @param value One of the NETSESSION_MODE_X constants
	 */
	public void setNetSessionMode(int value);



	/**
	 * Specifies which algorithm to use to select the starting bitrate index.
	 * @param value HLS_STARTING_ALGORITHM_APPLE or HLS_STARTING_ALGORITHM_AKAMAI
	 */
	public void setHLSStartingAlgorithm(int value);


	/**
	 * Sets the value used by the Akamai starting algorithm
	 * @param value Value for the algorithm
	 */
	public void setAkamaiAlgorithmValue(int value);

	
	
	/**
	 * Sets the starting bitrate index to use in the following playback.
	 * 
	 * @param value The bitrate index to set
	 */
	public void setStartingBitrateIndex(int value);
	
	
	/**
	 * Sets whether the player uses buffering when starting the playback
	 * 
	 * @param value True if buffering has to be used when starting.
	 */
	public void setUseBufferingWhenStarting(boolean value);


	
	/**
	 * Sets the size of the buffer used when rebuffering.
	 * @param value Buffer size
	 */
	public void setRebufferingSize(int value);
	
		
	   

	/**
	 * Returns the URL of the current segment being played
	 * @return String Representing the current segment
	 */
	public String getCurrentSegmentUrl();


	
	

	
	/**
	 * Seeks to the live point of a live stream
	 */
	public void seekToLive();


	/**
	 * Returns the location of the player's view on screen
	 *
	 * @return location of the view
	 */
	public int[] getLocationOnScreen();





	/**
	 * Returns the last measured bandwidth
	 * @return bandwidth value
	 */
	public int getLastMeasuredBandwidth();


	
	
	
	/**
	 * Returns the last HTTP error code
	 * @return HTTP error code
	 */
	public int getLastHttpErrorCode();
	
	
	
	/**
	 * Returns the license package name
	 *
	 * @return License package name
	 */
	public String getLicensePackageName();


	/**
	 * Sets the default audio configuration
	 *
	 * @param sampleRate Sample rate
	 * @param channels Number of channels
	 */
	public void setDefaultAudioConfig (int sampleRate,int channels);


	/**
	 * Returns average FPS being shown by the player
	 * @return average FPS over all the idrs shown
	 */
	public long getAvgFPS();


	/**
	 * Sets the bit rate to play by the PlayerView instance.
	 *
	 * @param bitrate The bit rate to play back
	 * @throws Exception If the bitrate can't be set
	 */
	public void setBitrateToPlay(int bitrate) throws Exception;

	/**
	 * Force the player to switch to the next available bitrate (an up).
	 */
	public void switchBitrateUp() throws Exception;

	/**
	 * Force the player to switch to the down bitrate (a lower one).
	 */
	public void switchBitrateDown() throws Exception;
	
	/**
	 * Returns the bitrate currently being played . 
	 * 
	 * @return Current bitrate value
	 */
	public long getCurrentBitrate();


	/**
	 * Sets manual switching
	 *
	 * Use it if you are going to switch the bitrate manually, will avoid overlapping of bitrates
	 *
	 * @param enabled Is it in manual switching?
	 */
	public void setManualSwitching(boolean enabled);
	
	
	
	/**
	 * Indicates if any error has occurred during the playback of the current stream
	 * @return true If an error has occured, false otherwise
	 */
	public boolean isError();
	
	
	
	
	/**
	 * Sets the rebuffering mode.
	 *
	 * @param mode One of the MEDIA_REBUFFERING_MODE_X constants.
	 */
	public void setRebufferingMode(int mode);  
	
	
	
	/**
	 * Sets the license to be used for playback.
	 * @param value License
	 */
	public void setLicense(String value);
	
	
	
	/**
	 * Gets the expiration date for the current license
	 * @return Expiration date of the current license
	 */
	public Date getLicenseExpirationDate();


	/**
	 * Returns information regarding if the current license is expired or not
	 * @return true if the current license has expired
	 */
	public boolean isLicenseExpired();

	
	/**
	 * Enables or disables debugging.
	 * @param value true to enable debugging
	 */
	public void setDebugingActive(Boolean value);
	
	
	
	/**
	 * Sets whether the playback resumes automatically after an error.
	 *
	 * @param value True for automatic resuming after error occurrence, false
	 * for manual resuming.
	 */
	public void setAutoResume(boolean value);
	
	
	
	/**
	 * Forces a format change on the decoder.
	 * @param value yes or not
	 */
	public void setForceFormatChange(boolean value);
	
	
	
	/**
	 * Enables or disables the use of multiple threads
	 * 
	 * @param value true to enable multithreading   
	 */
	public void setUseMultiThread(boolean value);
	

	/**
	 * Enables or disables the log.
	 * @param value true to enable the log
	 */
	public void setLogEnabled(boolean value); 


	/**
	 * Defines if the decoding has to use OMX
	 * @param value true to force OMX decoding
	 */ 
	public void setForceOMXdecoding(boolean value);
	
	
	
	/**
	 * Sets whether the timestamps are adjusted
	 * @param value Set to true to adjust the timestamps
	 */ 
	public void setAdjustTimestamps(boolean value);


	
	
	/**
	 * Sets whether audio only streams are avoided.
	 * @param value True to avoid audio only streams
	 */
	public void setAvoidAudioOnlyStreams(boolean value);


	/**
	 * Sets whether streams with incompatible video profiles are avoided.
	 * @param value True to avoid incompatible video profiles
	 */
	public void setAvoidIncompatibleVideoProfiles(boolean value);


	/**
	 * Sets whether streams with incompatible video resolutions are avoided.
	 * @param value True to avoid incompatible video resolutions
	 */
	public void setAvoidIncompatibleVideoResolutions(boolean value);


	/**
	 * Returns a value indicating if a bitrate is supported.
	 * @param value Bitrate to check
	 * @return true if the bitrate is supported, otherwise false
	 */
	public Boolean isBitrateSupported(int value);


	/**
	 * Returns the number of available bitrates.
	 *
	 * @return The number of bitrates.
	 */
	public int getBitratesCount();


	/**
	 * Returns a bitrate value for a matching bitrate index
	 * @param index Bitrate index
	 * @return Bitrate value
	 */
	public int getBitrateByIndex(int index);


	/**
	 * Returns the bitrate index for a matching bitrate value
	 * @param bitrate Bitrate value
	 * @return Bitrate index
	 */
	public int getIndexByBitrate(int bitrate);


	/**
	 * Returns the player's full screen mode
	 * @return FULLSCREEN_MODE_NONE, FULLSCREEN_MODE_KEEP_ASPECT_RATIO, FULLSCREEN_MODE_TOTAL
	 */
	public int getFullScreenMode();

	/**
	 * Returns a value indicating if the player is in full screen mode or not
	 *
	 * @return true if the player is rendering video in full screen
	 */
	public boolean isFullScreen();


	/**
	 * Sets whether the player runs in full screen
	 * @param value true to set full screen
	 */
	public void setFullScreen(boolean value);



	/**
	 * Defines if the player will run in full screen mode and in what aspect ratio should it be set
	 * @param value FULLSCREEN_MODE_NONE, FULLSCREEN_MODE_KEEP_ASPECT_RATIO or FULLSCREEN_MODE_TOTAL
	 */
	public void setFullScreenMode(int value);


	/**
	 * Sets the viewer id used by Media Analytics
	 * @param value Viewer id
	 */
	public void setMediaAnalyticsViewerId(String value);


	/**
	 * Returns the time spent rebuffering
	 * @return Rebuffering time
	 */
	public double getRebufferingTime();


	/**
	 * Sets the mode used to drop packets with wrong timestamps
	 * @param value One of the DROP_WRONG_TIMESTAMP_PACKETS_X constants
	 */
	public void setDropWrongTimestampPacketsMode(int value);


	/**
	 * Returns the buffering percentage
	 * @return Buffering percentage
	 */
	public int getBufferingPercentage();


	/**
	 * Returns a label describing the current protocol
	 * @return Protocol label
	 */
	public String getProtocol();


	/**
	 * Returns the number of bytes loaded
	 * @return long
	 */
	public long getBytesLoaded();


	/**
	 * Returns the current FPS being shown to the viewer
	 * @return long
	 */
	public long getFPS();



	/**
	 * Returns if the player is resuming playback after the activity has been resumed
	 * @return true if the player is resuming, false otherwise
	 */
	public boolean isResumingAfterActivityResume();



	/**
	 * Indicates the number of times the player's bitrate has changed to a higher value
	 *
	 * @return Number of times bitrate has changed to a higher value
	 */
	public int getBitratesSwitchesUp();




	/**
	 * Indicates the number of times the player's bitrate has changed to a lower value
	 *
	 * @return Number of times bitrate has changed to a lower value*/
	public int getBitratesSwitchesDown();



	/**
	 * Returns the position in the DVR window
	 * @return Position in DVR
	 */
	public int getPositionInDVR();




	/**
	 * Returns the value of the current DVR length
	 * @return DVR length
	 */
	public long getDVRLength();

	

	/**
	 * Sets information used to mark a session inside Media Analytics system
	 *
	 * @param key Name of the parameter being added to the database for the session
	 * @param value Value associated to the parameter
	 */
	public void setMediaAnalyticsData(String key, String value);


	/**
	 * Sets the viewer diagnostics id used by Media Analytics
	 *
	 * @param value Viewer diagnostics id
	 */
	public void setMediaAnalyticsViewerDiagnosticsId(String value);

	
	
	/**
	 * Returns the view used as progress bar control.
	 * @return Reference to the progress bar view
	 */
	public View getProgressBarControl();
	
	
	
	/**
	 * Sets the view used as progress bar control.
	 * @param value Reference to the progress bar view
	 */
	public void setProgressBarControl(View value);
	
	
	
	/**
	 * Returns the encoded frame rate of the stream
	 * @return Encoded FPS
	 */
	public double getEncodedFPS();
	
	
	
	
	/**
	 * Returns the number of rebuffers that a video has been going through from the beginning of the playback
	 * @return Rebuffers number
	 */
	public int getRebuffers();
	
	
	
	
	
	/**
	 * Sets the maximum bitrate to play.
	 * @param value New bitrate cap value 
	 */
	public void setMaxBitrate(int value);
	
	
	
	
	/**
	 * Sets the listener that receives the player events
	 * @param value Events listener
	 */
	public void setEventsListener(IPlayerEventsListener value);


	/**
	 * Returns if the playback process has been interrupted
	 * @return true if the playback process has been interrupted, otherwise false
	 */
	public boolean isPlaybackProcessInterrupted();

	/**
	 * Sets the player's segment info listener
	 * @param value Segment info listener
	 */
	public void setSegmentInfoListener(ISegmentInfoListener value);


	/**
	 * Returns the IP address of the server from where the decoder is gettings its data
	 *
	 * @return IP address of the server
	 */
	public String getServerIp();


	/**
	 * Returns the server's port that is being used on the current connection
	 *
	 * @return Number of the port used for communication
	 */
	public int getServerPort();



	/**
	 * Returns the last error code.
	 *
	 * @return The last error code
	 */
	public int getLastErrorCode();

	
	
	
	/**
	 * Indicates whenever the player is paused
	 * @return true if the player is paused, otherwise false
	 */
	public boolean isPaused();
	
	
	
	/**
	 * Returns information about the timestamp of the last packet decoded by the decoder
	 * @return Stamp and TS of the last packet decoded
	 */
	public long getLastPTS();


	/**
	 * Returns if the currently downloaded content is a live one
	 * @return true if the content is live, false if there is not stream opened or it is a VOD
	 */
	public boolean isLive();


	/**
	 * Returns if the current stream is audio only
	 * @return true if the stream is audio only
	 */
	public boolean isAudioOnly();

	/**
	 * Returns if the player is playing or not at the moment
	 * @return true if the player is playing
	 */
	public boolean isPlaying();


	/**
	 * Returns if the player is seeking to a new position or not at the moment
	 * @return true if the player is seeking
	 */
	public boolean isSeeking();

	
	/**
	 * Sets the URL to send the beacons to for analytics data
	 * @param url Full url to send the analytics beacons to
	 */
	public void setMediaAnalyticsConfigUrl(String url);


	/**
	 * Disables or enables the dynamic audio feature
	 * @param value true to disable the feature
	 */
	public void setDisableDynamicAudioFeature(boolean value);


	/**
	 * Sets whether frames can be dropped
	 * @param value true to drop frames
	 */
	public void setDropFrames(boolean value);


	/**
	 * Enables or disables the hardware seeking protection
	 * @param value true to enable the protection
	 */
	public void setHardwareSeekingProtection(boolean value);


	/**
	 * Sets the position where the playback will start
	 * @param value Initial seeking position
	 */
	public void setInitialSeekingPosition(int value);


	/**
	 * Sets the video quality
	 * @param value One of the MEDIA_VIDEO_QUALITY_X constants
	 */
	public void setVideoQuality(int value);
	
};
