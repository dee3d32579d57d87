// Stand-in for the Unity engine's player: the activity that the game runs in, and the messages sent to
// the game's scripts, which are logged under the tag "Unity" since no game scripts are here.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
