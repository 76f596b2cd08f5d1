package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer, which the Unity engine supplies to its Android plug-ins. There
 * is no game here: UnitySendMessage logs the game object, the method and the message (tag
 * "UnityPlayer") instead of calling the method on the object.
 */
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
