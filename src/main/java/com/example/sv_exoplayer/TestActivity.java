/*
 * Minimal activity that drives SV_Player with its second HLS sample. The player starts in
 * onCreate, playback begins in both onStart and onResume and stops in onPause, and onDestroy tears
 * down the player and its thread.
 */
package com.example.sv_exoplayer;

import android.app.Activity;
import android.os.Bundle;

import com.example.sv_exoplayer.Samples.Sample;

public class TestActivity extends Activity{

    private SV_Player _sv_player;
    Sample sample = SV_Player.HLS[1];

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        _sv_player = new SV_Player();
        _sv_player.startPlayer(this,true);

    }

    public void onStart() {
        super.onStart();
        _sv_player.playStream(sample);
    }

    public void onPause() {
        super.onPause();
        _sv_player.stopStream();

    }

    public void onResume() {
        super.onResume();
        _sv_player.playStream(sample);

    }

    public void onDestroy() {
        super.onDestroy();
        _sv_player.destroyStream();
    }

}
