/*
 * Static device checks: whether an active network is connected, and whether the scanner package
 * has an activity for its SCAN action.
 */
package com.syvavex.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceUtils {
	private static final String SCANNER_PACKAGE = "com.google.zxing.client.android";

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null from getActiveNetworkInfo, meaning no default network, counts as not connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// True when the barcode scanner app answers its SCAN intent.
	public static boolean hasBarcodeScanner(Context context) {
		Intent intent = new Intent(SCANNER_PACKAGE + ".SCAN");
		intent.setPackage(SCANNER_PACKAGE);
		// Because the intent is bound to the package, another app answering a SCAN action does not
		// count.
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}
}
