package by.obtador.iab;

import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Billing API for communicating with Google Play Store for IAPs
 */

public class Billing
{	
	/**
	 * Passed to launchPurchaseFlow and matched again in HandleActivityResult, so it must differ
	 * from other request codes this activity uses.
	 */
	private static final int RC_REQUEST = 10001; // IAP code
	public static final String appTag = "BillingService"; // Application tag
	public static boolean debug = false; // Is it debug mode on. If on extra logs are sent
	private IabHelper billingHelper; // IAP helper class
	private boolean isBillingSetupComplete = false; // Is setup complete
	/**
	 * Holds this object so the setup callback can hand it to ProxyActivity; set in Init, never
	 * cleared.
	 */
	private Billing _instance = null; // Single instance 
	
	/**
	 * Initialize Billing
	 * 
	 * @param publicKey public key of the application. Can be obtained from Google Developer Control Panel
	 * @param billingListener listener for IAP callbacks
	 * @param items string array with product Id's to retrieve from market at the initialization stage 
	 * @param dbg is it debug mode on. If on extra logs are sent 
	 */
	public void Init(final String publicKey, final IBillingListener billingListener, final String[] items, boolean dbg)
	{
		// Logged before debug is updated below, so it follows the flag left by any earlier Init
		// call.
		LogInfo ("Init start");
		debug = dbg;
		// Must be set before startSetup, since the callback reads it to register with
		// ProxyActivity.
		_instance = this;
		billingHelper = new IabHelper(UnityPlayer.currentActivity, publicKey);

		if (debug)
		{
			// enable debug logging (for a production application, you should set this to false).
			billingHelper.enableDebugLogging(true);
			LogInfo("Starting setup. Activity: " + UnityPlayer.currentActivity.toString());
		}
		
		// A failure thrown from startSetup is only logged; isBillingSetupComplete then stays false
		// and every later call aborts or returns early.
		try
		{
			// Starting the setup
			billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				@Override
				public void onIabSetupFinished(IabResult result)
				{
					LogInfo("Setup finished.");
					
					if (!result.isSuccess())
					{
						// Oh noes, there was a problem.
						LogInfo("Problem setting up in-app billing: " + result);
					}
					else
					{
						isBillingSetupComplete = true;
						// Registering here lets purchase results reach HandleActivityResult;
						// GetInstance returns null until ProxyActivity.onCreate has run.
						ProxyActivity.GetInstance().SetBilling(_instance);
						// The product query runs only when both a listener and an item list were
						// passed to Init.
						if (billingListener != null && items != null)
						{
							try 
							{
								RequestProductsInfo (billingListener, items);
							}
							catch (Exception e)
							{
								Log.i(appTag, e.toString());
							} 
						}
						
						LogInfo("Setup successful");
						// Hooray, IAB is fully set up!
					}
				}
			});
		} 
		catch (Exception e)
		{
			Log.i(appTag, e.toString());
		}	
		
		LogInfo ("onActivityStart");
	}
	
	/**
	 * Returns information about products in application like price, ProductId, title, description etc.
	 * 
	 * @param billingListener 
	 * @param items - string array with product Id's to retrieve from market.
	 */
	public void RequestProductsInfo(IBillingListener billingListener, String[] items)
	{
		LogInfo ("RequestProductsStart");
		
		// Returns quietly without calling the listener, so a caller asking before setup finishes
		// gets no reply.
		if (!isBillingSetupComplete)
		{
			//Error here isBillingSetupComplete is false
			return;
		}
		
		final ArrayList<String> itemsList = new ArrayList<String> ();
		// A null or empty array gives an empty list, so the inventory query asks for no product
		// details and the listener receives "{}".
		if (items != null && items.length > 0)
		{
			for (String it : items)
				itemsList.add (it);
		}
		
		// The helper is always driven from the UI thread, the same as in the other request
		// methods.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				billingHelper.queryInventoryAsync(true, itemsList, new IabHelper.QueryInventoryFinishedListener()
				{
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inventory)
					{
						try 
						{
							LogInfo("Query inventory finished.");
							// Do we have an error?
							if (!result.isFailure())
							{
								HashMap<String, HashMap<String, String>> itemsInfo = new HashMap<String, HashMap<String, String>>();
								for (int i = 0; i < itemsList.size(); i++)
								{
									String item = itemsList.get(i);
									// Ids the store does not know are left out of the JSON rather
									// than reported.
									if (inventory.hasDetails(item)) 
									{
										SkuDetails sd = inventory.getSkuDetails(item);
										HashMap<String, String> info = new HashMap<String, String>();
										
										info.put ("title", sd.getTitle());
										info.put ("description", sd.getDescription());
										info.put ("type", sd.getType());
										info.put ("price", sd.getPrice());
										// The key is spelled "isPurchsed"; the receiving side must
										// read that exact name.
										info.put ("isPurchsed", String.valueOf(inventory.hasPurchase(item)));
										itemsInfo.put(item, info);
									}
								}
								
								LogInfo("Items count: " + itemsInfo.size());
								Type type = new TypeToken<HashMap<String, HashMap<String, String>>>() {}.getType();
								Gson gson = new Gson();
								// Example:
								// {"coins":{"title":"Coins","description":"...","type":"inapp","price":"$0.99","isPurchsed":"false"}}.
								String jsonString = gson.toJson(itemsInfo, type);
								// Throws if the listener is null; the exception is caught below
								// and only logged.
								billingListener.OnPurchasesListRecieved(jsonString);
								LogInfo("Products JSON string: " + jsonString);
							} 
							else
							{
								LogInfo("Failed to query inventory: " + result);
							}
							// Logged on both branches, including after a failed query.
							LogInfo("Query inventory was successful.");
						}
						catch (Exception ex) 
						{
							Log.i(appTag, "onQueryInventoryFinished " + ex.toString());
						}
					}
				});
			}
		});
	}	
	
	
	/**
	 * Purchases a product from the Googe Play store
	 * 
	 * @param itemId - purchased item ProductId
	 * @param billingListener 
	 * @param isConsumable - Is this item consumable and should be consumed right after purchase or not 
	 */
	public void Purchase (final String itemId, final IBillingListener billingListener, final boolean isConsumable)
	{
		if (!isBillingSetupComplete)
		{
			OnAborted(itemId, billingListener, "Problem setting up in-app billing");
			return;
		}
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Owned items are checked first so that something already bought is reported as
				// complete instead of starting a second payment flow.
				billingHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
				{
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inventory)
					{
						LogInfo("Query purchase finished.");
						// Do we have an error?
						if (result.isFailure()) 
						{
							// A failed inventory check does not block the buy; the payment flow is
							// tried anyway.
							RequestPurchase (itemId, billingListener, isConsumable);
							LogInfo("Failed to query purchase: " + result);
						}
						else
						{
							if (inventory.hasPurchase(itemId))
							{
								LogInfo("Restore purchase");
								// Success is reported before consumption starts and whatever its
								// result; a consumable is consumed again here so it can be bought
								// again.
								OnComplete(itemId, billingListener);
								if (isConsumable)
									ConsumePurcahse (itemId, inventory.getPurchase(itemId));
							}
							else
							{
								RequestPurchase (itemId, billingListener, isConsumable);
							}
						}
					}
				});
			}
		});
	}	
	
	
	/**
	 * Starts a payment flow 
	 * 
	 * @param itemId - purchased item ProductId
	 * @param billingListener 
	 * @param isConsumable - Is this item consumable and should be consumed right after purchase or not
	 */
	public void RequestPurchase (final String itemId, final IBillingListener billingListener, final boolean isConsumable)
	{
		LogInfo("requestPurchase");
		if (!isBillingSetupComplete)
		{
			OnAborted(itemId, billingListener, "Problem setting up in-app billing");
			return;
		}
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				billingHelper.launchPurchaseFlow(UnityPlayer.currentActivity, itemId, RC_REQUEST,
					new IabHelper.OnIabPurchaseFinishedListener()
					{
						@Override
						public void onIabPurchaseFinished(IabResult result, Purchase purchase)
						{
							LogInfo("Purchase finished: " + result + ", purchase: " + purchase);

							// Did we get an error?
							if (result.isSuccess() || result.isItemAlreadyOwned())
							{
								// Successfully purchased
								Log.d(appTag, "Purchase successful.");
								OnComplete(itemId, billingListener);

								if (isConsumable)
									ConsumePurcahse (itemId, purchase);
							}
							else
							{
								LogInfo("Error purchasing: " + result);
								OnAborted(itemId, billingListener, result.toString());
							}
						}
					});
			}
		});
			
		
	}
	
	/**
	 * Consume a purchased product from the Googe Play store
	 * 
	 * @param itemId - purchased item ProductId
	 * @param purchase - purchase object
	 */
	public void ConsumePurcahse (final String itemId, final Purchase purchase)
	{
		// Returns quietly, so a purchase made before a Dispose is left unconsumed.
		if (!isBillingSetupComplete)
		{
			return;
		}
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				billingHelper.consumeAsync (purchase, new IabHelper.OnConsumeFinishedListener()
				{
					@Override
					public void onConsumeFinished(Purchase purchase, IabResult result)
					{
						// The consume result is only logged; the listener was already told of
						// success in the purchase flow.
						LogInfo("Consumption finished. Purchase: " + purchase + ", result: " + result);
		
						if (result.isSuccess())
						{
							LogInfo("Consumption successful. Provisioning.");
						}
						else
						{
							LogInfo("Error while consuming: " + result);
						}
						LogInfo("End consumption flow.");
					}
				});
			}
		});
	}	
	
	
	/**
	 * Returns only these items which were purchased from the specified list of items
	 * 
	 * @param items - list of products to check
	 * @param billingListener 
	 */
	public void RestoreCompleteProducts(final String[] items, final IBillingListener billingListener)
	{
		LogInfo("requestRestorePurchases");
		if (!isBillingSetupComplete)
			return;
		
		// Throws if items is null, before any store query.
		for (String st : items)
			LogInfo("Items to restore " + st);
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				billingHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
				{
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inventory)
					{
						LogInfo("Query inventory finished.");
						// Do we have an error?
						if (result.isFailure())
						{
							LogInfo("Failed to query inventory: " + result);
							// "Restore" is a non-empty placeholder id, needed so that OnAborted
							// passes the notEmpty check and reaches the listener.
							OnAborted("Restore", billingListener, result.toString());
						}
						else
						{
							final ArrayList<String> restoredItems = new ArrayList<>();

							for (int i = 0; i < items.length; i++)
								if (inventory.hasPurchase(items[i])) 
									restoredItems.add(items[i]);
							
							final Type type = new TypeToken<ArrayList<String>>() {}.getType();
							final Gson gson = new Gson();
							// Example: if only "a" of ["a","b"] is owned, the listener receives
							// ["a"].
							final String jsonString = gson.toJson(restoredItems, type);

							if (billingListener != null)
								billingListener.OnPurchasesListRecieved(jsonString);
						}
						LogInfo ("Query inventory was successful.");
					}
				});
			}
		});
	}	
	
	
	/**
	 * Called by IBillingListener to indicate a successful purchase flow
	 * 
	 * @param itemId - purchased item ProductId
	 * @param billingListener IBillingListener listener of a purchase events
	 */
	private void OnComplete (String itemId, IBillingListener billingListener)
	{
		LogInfo("OnComplete " + itemId);
		// An empty or null item id suppresses the callback.
		if (billingListener != null && notEmpty(itemId))
			billingListener.OnComplete ();		
	}
	
	/**
	 * Called by IBillingListener to indicate fail of a purchase flow
	 * 
	 * @param itemId - purchased item ProductId
	 * @param billingListener IBillingListener listener of a purchase events
	 * @param error - error message
	 */	
	private void OnAborted (String itemId, IBillingListener billingListener, String error)
	{
		LogInfo("OnAborted " + itemId + " " + error);
		if (billingListener != null && notEmpty(itemId))
			billingListener.OnAborted(error);
	}
	
	/**
	 * Called by ProxyActivity.onActivityResult() 
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return is handled
	 */  
	public boolean HandleActivityResult (int requestCode, int resultCode, Intent data)
	{
		boolean handled = false;
		LogInfo("onActivityResult" + requestCode + "," + resultCode + "," + data);
		// Before setup finishes, or after Dispose, results return false and fall through to the
		// activity's own handling.
		if (billingHelper != null && isBillingSetupComplete)
		{
			if (billingHelper.handleActivityResult(requestCode, resultCode, data))
			{
				LogInfo("onActivityResult handled by IABUtil.");
				handled = true;
			}
		}
		
		return handled;
	}	
	
	/**
	 * Dispose IabHelper instance
	 */
	public void Dispose ()
	{
		LogInfo("Destroy");
		// Cleared first, so calls arriving after disposal return early instead of using the null
		// helper.
		isBillingSetupComplete = false;
		if (billingHelper != null)
			billingHelper.dispose();
		billingHelper = null;
	}
	
	/* Utils */
	public static void LogInfo(String message)
	{
		if (debug)
			Log.i(appTag, message);
	}	
	
	public static boolean notEmpty (String data)
	{
		return data != null && data.length() > 0;
	}
}
