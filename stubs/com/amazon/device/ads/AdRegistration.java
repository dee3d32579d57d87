// Stand-in for Amazon's ad registration: an app key must not be empty.
package com.amazon.device.ads;

public class AdRegistration
{
	public static void enableLogging(boolean enable)
	{
	}

	public static void enableTesting(boolean enable)
	{
	}

	public static void setAppKey(String key)
	{
		if (key == null || key.isEmpty())
			throw new IllegalArgumentException("Application key must not be empty");
	}
}
