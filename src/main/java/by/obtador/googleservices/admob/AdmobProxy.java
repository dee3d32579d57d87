/*
 * Builds a Google Mobile Ads AdListener that passes only load success and load failure, with its
 * error code, on to a caller-supplied IAdListener. Other callbacks keep the SDK defaults.
 */
package by.obtador.googleservices.admob;

import com.google.android.gms.ads.AdListener;

public class AdmobProxy {
	
	public interface IAdListener {
		public void onAdLoaded();
		public void onAdFailedToLoad(int errorCode);
	}
	
	public AdListener GetAdListener(final IAdListener aListener) {
		
		return new AdListener() {
			
			@Override
		    public void onAdLoaded() {
		    	aListener.onAdLoaded();
		    }
			
			@Override
		    public void onAdFailedToLoad(int errorCode) {
		    	aListener.onAdFailedToLoad(errorCode);
		    }
		};
	}
}
