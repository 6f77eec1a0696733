package com.quasatec.help_me.utils;

import java.util.HashMap;
import java.util.Map;

/** The items that the store says are owned, by SKU. */
public class Inventory
{
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	
	void addPurchase(Purchase purchase)
	{
		purchases.put(purchase.getSku(), purchase);
	}
	
	public Purchase getPurchase(String sku)
	{
		return purchases.get(sku);
	}
}
