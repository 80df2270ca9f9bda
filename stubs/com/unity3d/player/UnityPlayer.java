// Stand-in for Unity's UnityPlayer (the engine that loads the plugin): the activity the game runs
// in, and UnitySendMessage, which prints each message in one line instead of handing it to a game
// object.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + " " + method + " " + message);
    }
}
