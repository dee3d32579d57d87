/*
 * Checks AmazonAds against the stub AdLayout, which answers every load with a success posted to
 * the main looper. The banner goes into a full-height layout, placed bottom-centre, that is
 * appended to the activity's content view. It stays hidden until shown, and its size follows the
 * screen. Calls made before a banner exists only log. Each test gets its own ProxyActivity and
 * AmazonAds.
 */
package by.obtador.amazonads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import by.obtador.iab.ProxyActivity;

import com.amazon.device.ads.AdError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AmazonAdsTest
{
	private final AmazonAds ads = new AmazonAds();
	private final Activity activity = Robolectric.buildActivity(ProxyActivity.class).setup().get();

	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ViewGroup content()
	{
		return activity.findViewById(android.R.id.content);
	}

	/**
	 * At hdpi density 1.5, the 320x50 dp size becomes 480x75 pixels, which are the width and
	 * height that GetState is expected to report.
	 */
	@Test
	@Config(qualifiers = "hdpi")
	public void bannerLoadsHiddenAtTheBottomAndShows() throws Exception
	{
		// Counting children first means the layout that InstantiateAdv adds is found at index
		// views.
		int views = content().getChildCount();
		ads.InstantiateAdv(activity, "app-key", true, true);
		idle();

		LinearLayout layout = (LinearLayout) content().getChildAt(views);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layout.getLayoutParams().height);
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, layout.getGravity());
		assertEquals(ads.adView, layout.getChildAt(0));
		// The load is already answered after idle(), yet the banner is expected to stay GONE until
		// ShowAdv.
		assertEquals(View.GONE, ads.adView.getVisibility());
		ads.ShowAdv();
		idle();
		assertEquals(View.VISIBLE, ads.adView.getVisibility());
		JSONObject state = new JSONObject(ads.GetState());
		assertEquals(480, state.getInt("width"));
		assertEquals(75, state.getInt("height"));
		assertEquals(1, state.getInt("available"));
	}

	@Test
	public void adSizeFollowsTheScreen() throws Exception
	{
		// The expected widths show the chosen size following the screen width: 1024 for a
		// 1024dp-wide screen, and 728 for an 800dp-wide one.
		RuntimeEnvironment.setQualifiers("w1024dp-h600dp-mdpi");
		ads.InstantiateAdv(activity, "app-key", true, true);
		assertEquals(1024, new JSONObject(ads.GetState()).getInt("width"));

		RuntimeEnvironment.setQualifiers("w800dp-h800dp-mdpi");
		ads.InstantiateAdv(activity, "app-key", true, true);
		assertEquals(728, new JSONObject(ads.GetState()).getInt("width"));
	}

	@Test
	public void showHideRefreshAndDisable() throws Exception
	{
		ads.InstantiateAdv(activity, "app-key", true, true);
		// Calling ShowAdv and HideAdv twice checks that repeated calls leave one consistent
		// visibility.
		ads.ShowAdv();
		ads.ShowAdv();
		idle();
		assertEquals(View.VISIBLE, ads.adView.getVisibility());

		ads.HideAdv();
		ads.HideAdv();
		// Calls the listener directly to stand for a failed load; the test expects a refresh while
		// hidden to leave available at 0, and one after ShowAdv to set it to 1.
		ads.onAdFailedToLoad(ads.adView, new AdError("No fill"));
		ads.RefreshAdv();
		idle();
		assertEquals(View.GONE, ads.adView.getVisibility());
		assertEquals(0, new JSONObject(ads.GetState()).getInt("available"));

		ads.ShowAdv();
		ads.RefreshAdv();
		idle();
		assertEquals(1, new JSONObject(ads.GetState()).getInt("available"));

		ads.DisableAds();
		idle();
		// DisableAds is expected to take the banner out of its parent layout.
		assertNull(ads.adView.getParent());
	}

	/**
	 * The stub AdRegistration throws on an empty key, yet no exception may reach the test, and no
	 * banner may be added.
	 */
	@Test
	public void callsBeforeInstantiateAndAnEmptyKeyAddNoBanner()
	{
		int views = content().getChildCount();
		ads.ShowAdv();
		ads.HideAdv();
		ads.RefreshAdv();
		ads.InstantiateAdv(activity, "", true, true);
		idle();

		assertEquals(views, content().getChildCount());
		assertNull(ads.adView);
		int notInitialized = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AmazonAds"))
			if (item.msg.equals("AdView not yet initialized"))
				notInitialized++;
		// Exactly three messages, one for each call before InstantiateAdv, so the call with an
		// empty key logs none of them.
		assertEquals(3, notInitialized);
	}
}
