// Stand-in for the AdX ad-tracking library: it prints each event and keeps it for the example and the tests.
package com.AdX.tag;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdXConnect {
	// {event, data, currency} of each event, oldest first.
	public static final List<String[]> events = new CopyOnWriteArrayList<String[]>();

	public static void getAdXConnectEventInstance(Context context, String event, String data, String currency) {
		System.out.println("AdX event " + event + " " + data + " " + currency);
		events.add(new String[] {event, data, currency});
	}
}
