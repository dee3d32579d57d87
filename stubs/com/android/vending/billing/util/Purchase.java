// Stand-in for the Google Play billing helper's purchase record.
package com.android.vending.billing.util;

public class Purchase
{
	private final String sku;

	public Purchase(String sku)
	{
		this.sku = sku;
	}

	public String getSku()
	{
		return sku;
	}

	@Override
	public String toString()
	{
		return "Purchase: " + sku;
	}
}
