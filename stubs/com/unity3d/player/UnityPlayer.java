/*
 * Stand-in for Unity's UnityPlayer (Unity is the host program and is not rebuilt here): only what
 * the plug-in calls. Each message is logged under the tag "Unity" as "object.method text", where
 * the example prints it and tests read it. It is not packed into the plug-in's jar: Unity supplies
 * the real class.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String text) {
        Log.i("Unity", object + "." + method + " " + text);
    }
}
