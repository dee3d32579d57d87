/*
 * Tests Billing against the stub IabHelper, whose store lives in two static maps. @Before clears
 * those maps and refills the catalogue with two products, so one test's purchases never show up in
 * the next. Each test launches ProxyActivity from the launch intent, so purchase-screen results
 * reach it. The store answers on the main looper, so calls are followed by idle(), and
 * answerPurchaseScreen closes the pending screen with a chosen result. The listener records what
 * it hears, in order.
 */
package by.obtador.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	private ActivityController<ProxyActivity> controller;
	private ShadowActivity store;
	private final Billing billing = new Billing();
	private final List<String> heard = new ArrayList<>();
	private final IBillingListener listener = new IBillingListener()
	{
		public void OnPurchasesListRecieved(String productsInfo) { heard.add(productsInfo); }
		public void OnComplete() { heard.add("OnComplete"); }
		public void OnAborted(String error) { heard.add("OnAborted " + error); }
	};

	@Before
	public void launchGame()
	{
		// Both maps are static and outlive a test, so clearing them here keeps a purchase in one
		// test from showing as owned in the next.
		IabHelper.catalogue.clear();
		IabHelper.owned.clear();
		IabHelper.catalogue.put("coins", new SkuDetails("inapp", "Coins", "A bag of coins", "$0.99"));
		IabHelper.catalogue.put("premium", new SkuDetails("inapp", "Premium", "No more ads", "$2.99"));
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Purchase results come back through the launched activity, so the manifest's launcher
		// must be ProxyActivity.
		assertEquals(ProxyActivity.class.getName(), launcher.getComponent().getClassName());
		controller = Robolectric.buildActivity(ProxyActivity.class, launcher).setup();
		store = shadowOf(controller.get());
	}

	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void init(String[] items)
	{
		// idle() delivers the stub's setup answer and whatever Init asks of the store next.
		billing.Init("public-key", listener, items, true);
		idle();
	}

	/** The store's purchase screen closes with this result, which reaches ProxyActivity. */
	private void answerPurchaseScreen(int resultCode)
	{
		// Takes the pending purchase screen off the shadow's list and feeds its result to the
		// activity under the same request code.
		ShadowActivity.IntentForResult screen = store.getNextStartedActivityForResult();
		store.receiveResult(screen.intent, resultCode, null);
		idle();
	}

	@Test
	public void initListsTheProductsThatTheStoreKnows()
	{
		// "unknown" is not in the catalogue, so the stub returns no details for it, and the single
		// list sent holds two products.
		init(new String[]{"coins", "premium", "unknown"});

		assertEquals(1, heard.size());
		JsonObject products = JsonParser.parseString(heard.get(0)).getAsJsonObject();
		assertEquals(2, products.size());
		JsonObject coins = products.getAsJsonObject("coins");
		assertEquals("Coins", coins.get("title").getAsString());
		assertEquals("A bag of coins", coins.get("description").getAsString());
		assertEquals("inapp", coins.get("type").getAsString());
		assertEquals("$0.99", coins.get("price").getAsString());
		// The purchase flag is expected as the string "false", not a JSON boolean.
		assertEquals("false", coins.get("isPurchsed").getAsString());
	}

	@Test
	public void paidConsumableCompletesAndCanBeBoughtAgain()
	{
		// With null items, Init sends no product list; heard stays empty until OnComplete.
		init(null);
		billing.Purchase("coins", listener, true);
		idle();
		answerPurchaseScreen(Activity.RESULT_OK);

		assertEquals(Arrays.asList("OnComplete"), heard);
		assertTrue(IabHelper.owned.isEmpty());
		billing.Purchase("coins", listener, true);
		idle();
		// The consumable was consumed, so owned is empty and buying again opens a new screen with
		// request code 10001.
		assertEquals(10001, store.getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void paidItemStaysOwnedAndCompletesWithoutAnotherScreen()
	{
		init(null);
		// Bought with false, the item stays owned; the second Purchase gets the stub's
		// already-owned answer and completes without opening a screen.
		billing.Purchase("premium", listener, false);
		idle();
		answerPurchaseScreen(Activity.RESULT_OK);
		billing.Purchase("premium", listener, false);
		billing.RequestProductsInfo(listener, new String[]{"premium"});
		idle();

		assertNull(store.getNextStartedActivityForResult());
		assertEquals("OnComplete", heard.get(1));
		// heard holds OnComplete twice, then the product list from RequestProductsInfo at index 2,
		// which marks premium as purchased.
		JsonObject premium = JsonParser.parseString(heard.get(2)).getAsJsonObject().getAsJsonObject("premium");
		assertEquals("true", premium.get("isPurchsed").getAsString());
	}

	@Test
	public void purchaseAbortsBeforeSetupForAnUnknownItemAndOnCancel()
	{
		billing.Init("public-key", listener, null, true);
		billing.Purchase("coins", listener, true);
		// Purchase runs before idle() has delivered the setup answer, so it aborts at once, and
		// the message is heard before the looper runs.
		assertEquals(Arrays.asList("OnAborted Problem setting up in-app billing"), heard);
		idle();

		billing.Purchase("unknown", listener, true);
		idle();
		// The stub answers an unknown id with "Item unavailable: unknown", so the abort message
		// carries the id.
		assertTrue(heard.get(1).startsWith("OnAborted") && heard.get(1).contains("unknown"));

		billing.Purchase("coins", listener, true);
		idle();
		answerPurchaseScreen(Activity.RESULT_CANCELED);
		// The canceled screen gives the stub's "User canceled." result, and nothing is added to
		// owned.
		assertTrue(heard.get(2).startsWith("OnAborted") && heard.get(2).contains("canceled"));
		assertTrue(IabHelper.owned.isEmpty());
	}

	@Test
	public void restoreListsTheOwnedItemsAsked()
	{
		init(null);
		billing.RestoreCompleteProducts(new String[]{"coins", "premium"}, listener);
		IabHelper.owned.put("premium", new Purchase("premium"));
		// The stub copies owned at call time, so the first answer is "[]" even though it arrives
		// after premium is added, and the second is "[\"premium\"]".
		billing.RestoreCompleteProducts(new String[]{"coins", "premium"}, listener);
		idle();

		assertEquals(Arrays.asList("[]", "[\"premium\"]"), heard);
	}

	@Test
	public void destroyingTheActivityDisposesBilling()
	{
		init(null);
		controller.pause().stop().destroy();

		billing.Purchase("coins", listener, true);
		billing.RequestProductsInfo(listener, new String[]{"coins"});
		idle();
		assertEquals(Arrays.asList("OnAborted Problem setting up in-app billing"), heard);
		// After destroy, Purchase aborts with the setup message and RequestProductsInfo sends
		// nothing. A result for request code 10001 is expected to go unhandled, as the stub's
		// handleActivityResult does when no purchase is pending.
		assertFalse(billing.HandleActivityResult(10001, Activity.RESULT_OK, null));
	}
}
