/*
 * Stand-in for Unity's engine class com.unity3d.player.UnityPlayer, which no registry serves.
 * It holds only what this library uses: the current activity and UnitySendMessage, which prints
 * each call as one line on standard output and keeps it in a list that the example and the tests
 * read. The jar leaves it out; the Unity app brings the real one.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each call as "gameObject.method: message", in order. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + ": " + message;
        System.out.println("UnitySendMessage " + line);
        messages.add(line);
    }
}
