// Stand-in for Amazon's ad sizes, in dp.
package com.amazon.device.ads;

public class AdSize
{
	public static final AdSize SIZE_320x50 = new AdSize(320, 50);
	public static final AdSize SIZE_728x90 = new AdSize(728, 90);
	public static final AdSize SIZE_1024x50 = new AdSize(1024, 50);

	private final int width, height;

	private AdSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}
}
