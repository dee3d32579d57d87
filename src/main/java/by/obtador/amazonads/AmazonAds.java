/*
 * Shows an Amazon Mobile Ads banner over an Android activity. InstantiateAdv sets the SDK flags
 * and the app key, picks a banner size from the screen's pixel width and height, and queues the
 * enable step. Each public command posts a numbered message to a handler on the main looper, so
 * all view changes run on the UI thread in the order the calls were made. The handler keeps
 * isAdEnable and isAdVisible, and hide, show and refresh do nothing until enable has run. The SDK
 * callbacks set isReceiveAd, which GetState reports as JSON along with the banner size in pixels.
 */
package by.obtador.amazonads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonAds implements AdListener {
	
	/**
	 * Static, so every instance shares it. InstantiateAdv overwrites it, and LogInfo reads it.
	 */
	static boolean debug = true;
	private static final String appTag = "AmazonAds";
	private boolean isAdEnable = false;
	private boolean isAdVisible = false;
	
	int				advOrientation = LinearLayout.VERTICAL;
	int 			position_1 = Gravity.BOTTOM;
	int 			position_2 = Gravity.CENTER_HORIZONTAL;
	/**
	 * Set to 1 by onAdLoaded and to 0 by onAdFailedToLoad. It starts at 0, so GetState reports no
	 * ad until the first callback.
	 */
	public int isReceiveAd = 0;
	
	public Activity unityPlayer;
	public AdLayout adView;
	LinearLayout layout;
	
	/**
	 * Stays null until InstantiateAdv gets past setAppKey, and GetState checks for that null.
	 */
	AdSize currAdSize;
	
	public void InstantiateAdv(Activity activity, String appKey, boolean isTest, boolean isDebug){
		
		unityPlayer = activity;
		// Enable Logging for Amazon Mobile Ads SDK
		debug = isDebug;
		AdRegistration.enableLogging(debug);
		AdRegistration.enableTesting(isTest);
		try {
			// Set the Amazon Mobile Ads SDK application key
			AdRegistration.setAppKey(appKey);
		} catch (Exception e) {
			Log.e(appTag, "Exception thrown: " + e.toString());
			// On a failed key the size is never chosen and no ad is enabled, so GetState reports a
			// 0x0 banner.
			return;
		}
		
		DisplayMetrics display = unityPlayer.getResources().getDisplayMetrics();
		// Example: a width of exactly 1024 gives 1024x50. A 1280x800 screen gives 728x90. A
		// 1080x720 screen has a height under 750, so it falls to 320x50, as does any screen under
		// 800 wide.
		if(display.widthPixels == 1024) {
			currAdSize = AdSize.SIZE_1024x50;
		} else if(display.widthPixels >= 800 && display.heightPixels >= 750) {
			currAdSize = AdSize.SIZE_728x90;
		} else {
			currAdSize = AdSize.SIZE_320x50;
		}
		
		// Only posts message 1, so the AdLayout is built later on the main thread, not inside this
		// call.
		EnableAds();
		
		LogInfo(String.valueOf(currAdSize.getHeight()));
		
		LogInfo("Instantiated Successfully");
	}
	
	public void DisableAds() {
		LogInfo("Request Disable Adv");
        // Message codes are 0 disable, 1 enable, 2 hide, 3 show and 4 refresh. They must match the
        // case labels in handleMessage.
        handler.sendEmptyMessage(0);
    }
    public void EnableAds() {
    	LogInfo("Enabling Adv");
        handler.sendEmptyMessage(1);
    }
    public void HideAdv() {
    	LogInfo("Request Hide Adv");
        handler.sendEmptyMessage(2);
    }
    public void ShowAdv() {
    	LogInfo("Request Show Adv");
        handler.sendEmptyMessage(3);
    }
    public void RefreshAdv() {
    	LogInfo("Request Refresh Adv");
        handler.sendEmptyMessage(4);
    }
    /**
     * Bound to the main looper whatever thread builds this object, so the commands may be called
     * from any thread.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
    	@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
            	// The guard makes a second disable do nothing. It also stops a disable before any
            	// enable from touching the null layout and adView.
            	if(isAdEnable) {
	            	LogInfo("Removing AdView");
	            	isAdEnable = false;
	            	isAdVisible = false;
	                // The ad view is destroyed and the full-screen layout leaves the content view, so
	                // a later enable adds a fresh one.
	                layout.removeViewInLayout(adView);
	                adView.destroy();
	                ((ViewGroup) layout.getParent()).removeView(layout);
            	}
            break;
            case 1:
            	// Without this guard a repeated enable would stack a second full-screen layout and
            	// a second AdLayout.
            	if(!isAdEnable) {
	            	LogInfo("Enabling Adv");
                    layout = new LinearLayout(unityPlayer);
		            layout.setOrientation(advOrientation);
		            layout.setGravity(position_1 | position_2);

		            // The layout covers the whole content area. The gravity from position_1 and
		            // position_2 pins the banner to the bottom center.
		            unityPlayer.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		            
		            adView = new AdLayout(unityPlayer, currAdSize);
		            adView.setListener(AmazonAds.this);
		            layout.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		            // Loading starts right away, but the view is set to GONE below, so a loaded ad
		            // stays hidden until ShowAdv.
		            adView.loadAd(new AdTargetingOptions());
		            
		            isAdEnable = true;
		            adView.setVisibility(View.GONE);
		            LogInfo("Enabling Complete");
            	}
            break;
            
            case 2:
            	// Here return and break have the same effect. Both end handling for this message.
            	if(!isAdEnable) {
            		LogInfo("AdView not yet initialized");
            		return;
            	}
            	if(isAdVisible) {
	            	LogInfo("Hiding Adv");
	            	adView.setVisibility(View.GONE);
	            	isAdVisible = false;
            	} else if(!isAdVisible) {
            		LogInfo("AdView already Hidden");
            	}
            break;
            case 3:            	
            	if(!isAdEnable) {
            		LogInfo("AdView not yet initialized");
            		return;
            	}
            	if(!isAdVisible) {
	            	LogInfo("Visible Adv");
	            	adView.setVisibility(View.VISIBLE);
	            	isAdVisible = true;
            	} else if(isAdVisible) {
            		LogInfo("AdView already Visible");
            	}
            break;
            case 4:
            	if(!isAdEnable) {
            		LogInfo("AdView not yet initialized");
            		return;
            	}
            	// A hidden banner is never reloaded. A refresh request while hidden is dropped
            	// silently.
            	if(isAdVisible) {
	            	LogInfo("Refresh Ads");
		            adView.loadAd(new AdTargetingOptions());
            	}
            break;
            }
        }
    };
    
    public String GetState() throws JSONException{
    	LogInfo("GetAdState = " + isReceiveAd);
    	// Example: a 320x50 dp banner at density 2.0 reports a width of 640 and a height of 100.
    	int advHeightPx = currAdSize == null ? 0 : GetSizeInPixel(currAdSize.getHeight());
    	int advWidthPx = currAdSize == null ? 0 : GetSizeInPixel(currAdSize.getWidth());
    	
    	JSONObject adState = new JSONObject();
    	adState.put("width", advWidthPx);
    	adState.put("height", advHeightPx);
    	adState.put("available", isReceiveAd);
    	return adState.toString();
    }
	@Override
	public void onAdCollapsed(AdLayout view) {}
	@Override
	public void onAdExpanded(AdLayout view) {}
	@Override
	public void onAdFailedToLoad(AdLayout view, AdError error) {
		LogInfo("failed to receive ad (" + error.getMessage() + ")");
		isReceiveAd = 0;
	}
	@Override
	public void onAdLoaded(AdLayout view, AdProperties properties) {
		LogInfo("Adv Received");
		isReceiveAd = 1;
		// The layout is only touched when the banner is both enabled and shown. Loads that finish
		// while it is hidden just update isReceiveAd.
		if(isAdEnable && isAdVisible) {
			layout.setVisibility(View.VISIBLE);
            LogInfo("leaving is false");
		}
	}
	/**
	 * Converts dp to pixels by multiplying by the display density, and the cast truncates.
	 * Example: 50 dp at density 1.5 gives 75.
	 */
	public int GetSizeInPixel(int size) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, unityPlayer.getResources().getDisplayMetrics());
	}
	/**
	 * Static and driven by the shared debug flag, so one instance's isDebug setting governs
	 * logging for all of them.
	 */
	public static void LogInfo(String text){
		if(!debug)
			return;
		Log.i(appTag, text);
	}
}
