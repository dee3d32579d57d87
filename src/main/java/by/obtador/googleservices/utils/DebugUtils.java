/*
 * Gates info-level logging behind a shared static flag, so LogInfo writes only after
 * SetDebug(true).
 */
package by.obtador.googleservices.utils;

import android.util.Log;

public class DebugUtils
{
	static boolean isDebug = false;

	public static void SetDebug(boolean _isDebug)
	{
		isDebug = _isDebug;
	}

	public static void LogInfo (String appTag, String message)
	{
		if (isDebug)
			Log.i(appTag, message);
	}
}
