// Stand-in for Samsung's in-app billing SDK: a plain store in this process that answers unpaid. A purchase
// answers status 100 (canceled) unless a test's own call sets purchaseStatus; status 0 makes the item
// owned. Answers come later, on the main looper, as the store's would.
package com.samsungapps.plasma;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;

public class Plasma
{
	/** The status of purchase answers, and the items that the user owns; tests reset both. */
	public static int purchaseStatus = 100;
	public static final ArrayList<PurchasedItemInformation> owned = new ArrayList<>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private PlasmaListener listener;

	public Plasma(String itemGroupId, Activity activity)
	{
	}

	public void setPlasmaListener(PlasmaListener listener)
	{
		this.listener = listener;
	}

	public void setShowProgressDialog(boolean show)
	{
	}

	public void setDeveloperFlag(int flag)
	{
	}

	public boolean requestPurchaseItem(final int transactionId, String itemId)
	{
		final int status = purchaseStatus;
		final PurchasedItemInformation item = status == 0 ? new PurchasedItemInformation(itemId, new Date()) : null;
		if (item != null)
			owned.add(item);
		handler.post(() -> listener.onPurchaseItemFinished(transactionId, status, item));
		return true;
	}

	/** Answers the owned items numbered startNum to endNum, counting from 1. */
	public boolean requestPurchasedItemInformationList(final int transactionId, int startNum, int endNum)
	{
		int end = Math.min(endNum, owned.size());
		final ArrayList<PurchasedItemInformation> items = new ArrayList<>(owned.subList(Math.min(startNum - 1, end), end));
		handler.post(() -> listener.onPurchasedItemInformationListReceived(transactionId, 0, items));
		return true;
	}
}
