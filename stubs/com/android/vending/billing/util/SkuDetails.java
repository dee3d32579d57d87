// Stand-in for the Google Play billing helper's product details, as the store lists a product.
package com.android.vending.billing.util;

public class SkuDetails
{
	private final String type, title, description, price;

	public SkuDetails(String type, String title, String description, String price)
	{
		this.type = type;
		this.title = title;
		this.description = description;
		this.price = price;
	}

	public String getType()
	{
		return type;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public String getPrice()
	{
		return price;
	}
}
