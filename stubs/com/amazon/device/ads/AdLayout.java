// Stand-in for Amazon's banner view: a plain coloured placeholder of the ad's size; every load succeeds
// and is reported later, on the main looper, as the ad server's answer would be.
package com.amazon.device.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;

public class AdLayout extends View
{
	private final AdSize adSize;
	private AdListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public AdLayout(Activity activity, AdSize adSize)
	{
		super(activity);
		this.adSize = adSize;
		setBackgroundColor(Color.rgb(255, 153, 0));
	}

	public void setListener(AdListener listener)
	{
		this.listener = listener;
	}

	public boolean loadAd(AdTargetingOptions options)
	{
		handler.post(() -> listener.onAdLoaded(this, new AdProperties()));
		return true;
	}

	/** Drops the answers still on their way. */
	public void destroy()
	{
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(toPixels(adSize.getWidth()), toPixels(adSize.getHeight()));
	}

	private int toPixels(int dp)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
}
