// Stand-in for the Unity engine's player view, not the engine itself: it renders nothing, and each
// message for the game's scripts is logged under the tag "Unity" as gameObject.method(message).
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) { super(context); }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
