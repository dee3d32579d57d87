// Stand-in for Samsung's in-app billing SDK: an item that the user has bought.
package com.samsungapps.plasma;

import java.util.Date;

public class PurchasedItemInformation
{
	private final String itemId;
	private final Date purchaseDate;

	public PurchasedItemInformation(String itemId, Date purchaseDate)
	{
		this.itemId = itemId;
		this.purchaseDate = purchaseDate;
	}

	public String getItemId()
	{
		return itemId;
	}

	public Date getPurchaseDate()
	{
		return purchaseDate;
	}
}
