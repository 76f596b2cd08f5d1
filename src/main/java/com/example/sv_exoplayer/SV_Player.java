/*
 * Runs a PlayerActivity behind a dedicated Looper thread, so play and stop requests are queued and
 * carried out in order on that thread. startPlayer must be called first: it starts the thread,
 * waits for its Handler, then creates and initialises the PlayerActivity once. playStream and
 * stopStream post to that Handler and return at once, while destroyStream and checkAudio run on
 * the caller's thread.
 */
package com.example.sv_exoplayer;

import android.app.Activity;
import android.util.Log;

import com.example.sv_exoplayer.Samples.Sample;

/**
 * Player for handling streaming of HLS audio from URL using
 * DemoPlayer.
 */
public class SV_Player{

    private static final String TAG = "SV_Player";

      // Initialize Samples for HLS Streams
    public static final Sample[] HLS = new Sample[] {
      new Sample("Sample Radio Test",  "http://radio-test.example/hls_audio_testfeeds/track/radio/prog_index.m3u8", 2),
      new Sample("Sample Radio Live",  "http://radio-live.example/i/live/master.m3u8", 2),
      new Sample("Apple Sample Stream", "http://devimages.apple.com/iphone/samples/bipbop/gear1/prog_index.m3u8", 2)
    };

    // --- Everything below this marker is for logging --- //
    private boolean logPlayer = false;
    void LogPlayer(String TAG, String message){
        if(logPlayer) Log.d(TAG, message);
    }

    // --- Everything above this marker is for logging --- //

    /** stream playback -----------------------------------------------------------------------*/

    private PlayerActivity _playerActivity;
    private PlayerRunnable _playerRunnable;
    private Thread _playerThread;


    /**
     * Stopping first releases any current player, so startPlaying always builds a fresh one for
     * the new sample.
     */
    public void playStream(final Sample sample){
        _playerRunnable.mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogPlayer(TAG, "_playerActivity.startPlaying("+sample.name+")");

                _playerActivity.stopAudio();
                _playerActivity.startPlaying(sample);
            }
        });
    }

    /**
     * Type 2 routes the URL through the HLS renderer builder.
     */
    public void playStream(String url){
        Sample sample = new Sample("HLS Stream", url, 2);
        playStream(sample);
    }

    /**
     * awaitReady blocks until run() has set mHandler, so later posts never find it null. Repeat
     * calls reuse the thread and PlayerActivity and update only this object's log flag.
     */
    public void startPlayer(Activity activity, boolean _logPlayer){
        logPlayer = _logPlayer;

        if(_playerThread == null){
            _playerRunnable = new PlayerRunnable();
            _playerThread = new Thread(_playerRunnable);
            _playerThread.start();
            _playerRunnable.awaitReady();
        }

        if(_playerActivity == null) {
            _playerActivity = new PlayerActivity();
            _playerActivity.initPlayer(activity, logPlayer);
        }
    }

    public void stopStream(){
        _playerRunnable.mHandler.post(new Runnable() {
            @Override
            public void run() {
                _playerActivity.stopAudio();
            }
        });
    }

    /**
     * Quitting the Looper means later playStream or stopStream posts are not handled.
     */
    public void destroyStream(){
        _playerActivity.stopPlayer();
        _playerRunnable.stopRunning();
    }

    public boolean checkAudio(){
        if(_playerActivity != null)
            return _playerActivity.isPlaying();
        else
            return false;
    }

}
