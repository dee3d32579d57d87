/*
 * Checks that the AdListener from AdmobProxy forwards the ad SDK's loaded and failed callbacks to
 * the game's IAdListener, in order and with the error code unchanged; it needs no Android host, so
 * it runs under plain JUnit.
 */
package by.obtador.googleservices.admob;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.ads.AdListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdmobProxyTest
{
	@Test
	public void theGameHearsLoadedAndFailed()
	{
		final List<String> heard = new ArrayList<>();
		AdListener listener = new AdmobProxy().GetAdListener(new AdmobProxy.IAdListener()
		{
			public void onAdLoaded() { heard.add("loaded"); }
			public void onAdFailedToLoad(int errorCode) { heard.add("failed " + errorCode); }
		});

		listener.onAdLoaded();
		listener.onAdFailedToLoad(3);
		assertEquals(Arrays.asList("loaded", "failed 3"), heard);
	}
}
