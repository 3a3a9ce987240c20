// Stand-in for the Unity engine, which loads this plug-in in the game: it prints each message
// that the plug-in sends to the game's scripts and keeps it for the example and the tests.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
	// {gameObject, method, message} of each message sent, oldest first.
	public static final List<String[]> messages = new CopyOnWriteArrayList<String[]>();

	/**
	 * Only prints and records, unlike Unity, which calls the method on the named game object.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("Unity " + gameObject + "." + method + "(" + message + ")");
		messages.add(new String[] {gameObject, method, message});
	}
}
