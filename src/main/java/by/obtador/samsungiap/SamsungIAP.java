package by.obtador.samsungiap;

import android.app.Activity;
import android.net.ParseException;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchaseTicket;
import com.samsungapps.plasma.PurchasedItemInformation;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * Billing API for communicating with Samsung Apps Store
 * Samsung Plasma SDK is used to reach Apps Store
 * 
 */
public class SamsungIAP implements PlasmaListener
{
	private static final String appTag = "SamsungIAP"; //Application tag
	/**
	 * Only the first 5 purchased items are asked for, starting at index 1, so further owned items
	 * are not restored.
	 */
	private static final int ITEM_LIST_REQUEST_COUNT = 5; //Number of item for initial requestPurchasedItemInformationList()
	private static boolean debug = false; // Is it debug mode on. If on the developer flag is set and logs are written

	private Activity mActivity; // Application main Activity instance
	private Plasma samsungPlasma = null; // Samsung Plasma class instance for communicating with Samsung Apps
	/**
	 * Updated only on the UI thread, so each request gets a unique id.
	 */
	private int transactionId = 0; // Id of the last request to Samsung Apps, incremented for each request
	private HashMap<String, String> purchases = new HashMap<>(); // map of a current purchases
	private HashMap<String, String> restoredItems = new HashMap<>(); // map of a current restored purchases
	private SparseArray<String> transactions = new SparseArray<>();  // map of a current transactions
	

	/**
	 * Initialize Samsung Apps Store
	 * 
	 * @param activity - Application main Activity instance for communicating with Samung Apps
	 * @param itemGroupId - Samsung ItemGroupId
	 */
	public void Init(Activity activity, String itemGroupId)
	{
		Init(activity, itemGroupId, false);
	}	
	
	/**
	 * Initialize Plasma API for communicating with Samsung Apps Store
	 * 
	 * @param activity - Application main Activity instance for communicating with Samung Apps
	 * @param itemGroupId -  Samsung ItemGroupId 
	 * @param _debug - Is it debug mode on. If on the developer flag is set and logs are written
	 */
	public void Init(Activity activity, String itemGroupId, boolean _debug)
	{
		LogInfo ("Init start " + itemGroupId);

		mActivity = activity;
		debug = _debug;
		samsungPlasma = new Plasma(itemGroupId, mActivity);
		samsungPlasma.setPlasmaListener(this);
		samsungPlasma.setShowProgressDialog(false);
		if (debug)
			samsungPlasma.setDeveloperFlag(1);
		
		LogInfo("Activity: " + mActivity.toString());
		restoreTransactions();
	}

	/**
	 * Purchases a product from the Samsung Apps
	 * 
	 * @param itemId - purchased item ProductId
	 * @param gobjName - Unity GameObject name
	 */
	public void Purchase (final String itemId, final String gobjName)
	{	
		LogInfo("requestPurchase");			

		// A second purchase of an item still in progress is ignored, with no callback to the
		// second caller.
		if (!purchases.containsKey(itemId))
		{
			purchases.put(itemId, gobjName);
			// The purchase request is made on the UI thread
			try
			{
				// A ParseException thrown inside the runnable is not caught here; the catch covers
				// only the posting of the task itself.
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run ()
					{
						// Each request gets a new transaction id; the item is kept under it
						// so that onPurchaseItemFinished can find it again
						transactionId += 1;
						samsungPlasma.requestPurchaseItem(transactionId, itemId);
						// Stored after the request is sent; this works if the listener callback
						// arrives later on the UI thread.
						transactions.put(transactionId, itemId);
					}
				});
			}

			catch (ParseException e)
			{
				OnAborted (itemId, e.toString());
			}
		}
	}		

	/**
	 * Returns only these items which were purchased from the specified list of items
	 * 
	 * @param productsJsonString - list to deserialize of products to check
	 */
	public void RestoreCompleteProducts(String productsJsonString)
	{
		final Type type = new TypeToken<HashMap<String, String>>() {}.getType();
		final Gson gson = new Gson();
		// Expects a JSON object that maps product id to the GameObject name, e.g.
		// {"coins":"Shop"}; restoredItems.values() then lists the GameObject names.
		restoredItems = gson.fromJson(productsJsonString, type);
		
		// A null or empty string makes fromJson return null: nothing is then to be restored.
		if (restoredItems == null)
			restoredItems = new HashMap<>();
		if (debug)
			for (String st : restoredItems.values())
				LogInfo ("Items " + st);
		
		restoreTransactions();
	}	

	/**
	 * Called to indicate a successful purchase flow
	 * 
	 * @param itemId - purchased item ProductId
	 */
	public void OnComplete (String itemId)
	{
		// A live purchase takes priority; a restore entry for the same id is then left in place.
		if (purchases.containsKey(itemId))
		{
			UnityPlayer.UnitySendMessage(purchases.get(itemId), "OnComplete", "");
			purchases.remove(itemId);
		}
		else if (restoredItems.containsKey(itemId))
		{
			UnityPlayer.UnitySendMessage(restoredItems.get(itemId), "OnComplete", "");
			restoredItems.remove(itemId);
		}
	}

	/**
	 * Called to indicate fail of a purchase flow
	 * 
	 * @param itemId - purchased item ProductId
	 * @param error - error message
	 */
	public void OnAborted (String itemId, String error)
	{
		// Only live purchases are reported; restored items never get an abort message.
		if (purchases.containsKey(itemId))
		{
			UnityPlayer.UnitySendMessage(purchases.get(itemId), "OnAborted", error);
			purchases.remove(itemId);
		}
	}	

	// Utils 

	private void restoreTransactions()
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run ()
			{
				transactionId += 1;
				samsungPlasma.requestPurchasedItemInformationList(transactionId, 1, ITEM_LIST_REQUEST_COUNT);
			}
		});
	}
	
	@Override
	public void onItemInformationListReceived(int transactionId, int statusCode, ArrayList<ItemInformation> itemInformationList)
	{
	}

	@Override
	public void onPurchaseItemFinished(int transactId, int statusCode, PurchasedItemInformation purchasedItemInformation)
	{
		LogInfo("statusCode " + statusCode);
		LogInfo("transactID " + transactId);
		LogInfo("itemId " + transactions.get(transactId));

		switch (statusCode)
		{
			// On success the item id comes from the store's result, not from the transactions map.
			case 0: // Success
				OnComplete (purchasedItemInformation.getItemId());
				break;
			case 100: // Canceled
				OnAborted (transactions.get(transactId), "Canceled");
				break;
			default: // Failed
				OnAborted (transactions.get(transactId), "Purchase failed");
				break;
		}

		// Removed whatever the status, so a late duplicate callback finds a null item id.
		transactions.remove (transactId);
	}

	@Override
	public void onPurchaseItemInitialized(int transactionId, int statusCode, PurchaseTicket purchaseTicket)
	{
	}

	@Override
	public void onPurchasedItemInformationListReceived(int transactionId, int statusCode, ArrayList<PurchasedItemInformation> purchasedItemInformationList)
	{
		// Completes only the owned items that were asked to be restored
		if (purchasedItemInformationList != null)
		{
			// A non-zero status or a null list is ignored without telling the restore callers.
			if (statusCode == 0)
			{
				for (int i = 0; i < purchasedItemInformationList.size(); i++)
				{
					PurchasedItemInformation purchasedItemInformation = purchasedItemInformationList.get(i);
					String id = purchasedItemInformation.getItemId();
					if (restoredItems.containsKey(id))
						OnComplete(id);
				}
			}
		}
	}

	/* Utils */
	
	public static void LogInfo(String message)
	{
		if (debug)
			Log.i(appTag, message);
	}
}
