package com.example.sv_exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public class PlayerRunnable  implements Runnable{

    public volatile Handler mHandler;
    private final CountDownLatch ready = new CountDownLatch(1);
    public String TAG = "PlayerRunnable";

    public PlayerRunnable() {

    }

    /**
     * mHandler is assigned once this runs on the started thread (awaitReady waits for it); posted
     * work then runs on this thread's Looper.
     */
    public void run(){
        Looper.prepare();

        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                // process incoming messages here
                Log.d(TAG, "Handled message: " + msg.toString());

            }
        };
        ready.countDown();

        Looper.loop();
    }

    /**
     * Returns once run() has set mHandler.
     */
    public void awaitReady(){
        try {
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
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
