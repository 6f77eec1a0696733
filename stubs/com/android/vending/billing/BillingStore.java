// Stand-in for Google Play's in-app billing service, which can't be had here. It answers unpaid:
// billing is available, nothing is owned, and a purchase ends cancelled by the user. Only a test's
// own call to markOwned, answer or reset changes that.
package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public final class BillingStore
{
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String PURCHASE_DATA = "PURCHASE_DATA";
	public static final String PURCHASE_DATA_LIST = "PURCHASE_DATA_LIST";

	// Response codes: 0 OK, 1 user cancelled, 3 billing unavailable, 7 item already owned.
	private static int billingResponse = 0, queryResponse = 0, purchaseResponse = 1;
	private static final Set<String> owned = new LinkedHashSet<String>();

	private BillingStore() {}

	public static int isBillingSupported(String packageName, String itemType)
	{
		return billingResponse;
	}

	/** The response code, and the purchase data of each owned item. */
	public static Bundle getPurchases(String packageName, String itemType)
	{
		Bundle answer = new Bundle();
		answer.putInt(RESPONSE_CODE, queryResponse);
		ArrayList<String> data = new ArrayList<String>();
		for(String sku : owned)
			data.add(purchaseData(sku));
		answer.putStringArrayList(PURCHASE_DATA_LIST, data);
		return answer;
	}

	/**
	 * The response code; with 0, the purchase screen to start for result. That screen answers with
	 * RESPONSE_CODE and PURCHASE_DATA.
	 */
	public static Bundle getBuyIntent(String packageName, String sku, String itemType, String developerPayload)
	{
		Bundle answer = new Bundle();
		int response = owned.contains(sku) ? 7 : purchaseResponse;
		answer.putInt(RESPONSE_CODE, response);
		if(response == 0)
			answer.putParcelable(BUY_INTENT, new Intent("com.android.vending.billing.PURCHASE")
					.setPackage("com.android.vending").putExtra(PURCHASE_DATA, purchaseData(sku)));
		return answer;
	}

	public static String purchaseData(String sku)
	{
		return "{\"productId\":\"" + sku + "\"}";
	}

	// For tests only:
	public static void markOwned(String sku)
	{
		owned.add(sku);
	}

	public static void answer(int billing, int query, int purchase)
	{
		billingResponse = billing;
		queryResponse = query;
		purchaseResponse = purchase;
	}

	public static void reset()
	{
		owned.clear();
		answer(0, 0, 1);
	}
}
