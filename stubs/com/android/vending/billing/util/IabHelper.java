// Stand-in for the Google Play billing helper and the store behind it: a plain store in this process
// that answers unpaid. A test or the example fills its catalogue; an item becomes owned only when the
// purchase screen returns RESULT_OK, which only a test's own call delivers. Answers come later, on the
// main looper, as the store's would.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper
{
	/** The store's products by id, and the purchases that the user owns; tests clear both. */
	public static final Map<String, SkuDetails> catalogue = new HashMap<>();
	public static final Map<String, Purchase> owned = new HashMap<>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int purchaseRequestCode;
	private String purchaseSku;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The key is ignored, so no purchase signature is checked; Google's IabHelper verifies each
	 * purchase with it.
	 */
	public IabHelper(Context context, String base64PublicKey)
	{
	}

	public void enableDebugLogging(boolean enable)
	{
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		handler.post(() -> listener.onIabSetupFinished(new IabResult(0, "Setup successful.")));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		final Inventory inventory = new Inventory();
		inventory.purchases.putAll(owned);
		if (querySkuDetails && moreSkus != null)
			for (String sku : moreSkus)
				if (catalogue.containsKey(sku))
					inventory.details.put(sku, catalogue.get(sku));
		handler.post(() -> listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory));
	}

	/** Starts the store's purchase screen for result; handleActivityResult then answers the listener. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener)
	{
		if (!catalogue.containsKey(sku))
			handler.post(() -> listener.onIabPurchaseFinished(new IabResult(4, "Item unavailable: " + sku), null));
		else if (owned.containsKey(sku))
			handler.post(() -> listener.onIabPurchaseFinished(new IabResult(7, "Item already owned: " + sku), owned.get(sku)));
		else
		{
			purchaseRequestCode = requestCode;
			purchaseSku = sku;
			purchaseListener = listener;
			activity.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (purchaseListener == null || requestCode != purchaseRequestCode)
			return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		// The data intent is ignored here; Google's IabHelper reads the purchase from it and fails
		// on null data.
		if (resultCode == Activity.RESULT_OK)
		{
			Purchase purchase = new Purchase(purchaseSku);
			owned.put(purchaseSku, purchase);
			listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
		}
		else
			listener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		final IabResult result = purchase != null && owned.remove(purchase.getSku()) != null
				? new IabResult(0, "Consumed.") : new IabResult(8, "Item not owned.");
		handler.post(() -> listener.onConsumeFinished(purchase, result));
	}

	public void dispose()
	{
		purchaseListener = null;
	}
}
