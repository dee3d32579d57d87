// Stand-in for the Google Play billing helper's inventory: product details and owned purchases by id.
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	final Map<String, SkuDetails> details = new HashMap<>();
	final Map<String, Purchase> purchases = new HashMap<>();

	public boolean hasDetails(String sku)
	{
		return details.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return details.get(sku);
	}

	public boolean hasPurchase(String sku)
	{
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return purchases.get(sku);
	}
}
