package com.quasatec.help_me;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's SMS service, which Robolectric lacks: it gives a subscription and keeps every text
 * sent, not only the last. Registered in robolectric.properties; tests clear sent.
 */
@Implements(SmsManager.class)
public class SmsDevice extends ShadowSmsManager
{
	public static final List<TextMultipartParams> sent = new ArrayList<TextMultipartParams>();

	@Implementation
	protected int getSubscriptionId()
	{
		return 1;
	}

	@Implementation
	@Override
	protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
			ArrayList<PendingIntent> deliveryIntents)
	{
		sent.add(new TextMultipartParams(to, sc, parts, sentIntents, deliveryIntents));
	}
}
