// Stand-in for Unity's UnityPlayer, the host engine, which is not rebuilt here: it prints each
// message the plug-in sends to the game and keeps it for the start and the tests to read.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UnityPlayer {
    /** Each message as {objectName, method, value}, in the order sent. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    private UnityPlayer() {}

    /**
     * Only prints and records; Unity instead calls the named object's method.
     */
    public static void UnitySendMessage(String objectName, String method, String value) {
        System.out.println(objectName + " " + method + " " + value);
        messages.add(new String[] {objectName, method, value});
    }
}
