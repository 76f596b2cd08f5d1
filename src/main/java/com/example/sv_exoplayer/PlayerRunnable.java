package com.example.sv_exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class PlayerRunnable  implements Runnable{

    public Handler mHandler;
    public String TAG = "PlayerRunnable";

    public PlayerRunnable() {

    }

    /**
     * mHandler is assigned only once this runs on the started thread; posted work then runs on
     * this thread's Looper.
     */
    public void run(){
        Looper.prepare();

        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                // process incoming messages here
                Log.d(TAG, "Handled message: " + msg.toString());

            }
        };

        Looper.loop();
    }

    /**
     * quit() ends loop() and drops any messages still pending.
     */
    public void stopRunning(){
        if(mHandler.getLooper() != null)
            mHandler.getLooper().quit();
        else
            Log.d(TAG, "Warning: mHandler.getLooper() is null");
    }

}
