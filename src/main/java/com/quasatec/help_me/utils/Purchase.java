package com.quasatec.help_me.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** An item bought in the store, read from the store's purchase data. */
public class Purchase
{
	private final String sku;
	
	Purchase(String purchaseData) throws JSONException
	{
		sku = new JSONObject(purchaseData).getString("productId");
	}
	
	public String getSku()
	{
		return sku;
	}
}
