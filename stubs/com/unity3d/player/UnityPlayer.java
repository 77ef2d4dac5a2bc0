/*
 * Stand-in for the Unity engine's UnityPlayer, for builds and tests outside Unity; the game's
 * Unity player brings the real class. It only prints and records each message.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /** Each call as {gameObject, methodName, message}, in order. */
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
        messages.add(new String[]{gameObject, methodName, message});
    }
}
