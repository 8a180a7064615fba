/*
 * Shows an alert dialog with a warning icon, a title, a message and one button that only dismisses
 * it; the overload taking a text id resolves the string and delegates to the String version.
 */
package com.syvavex.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class UIUtil {
	public static void alert(Context context, int titleid, int textid, int okid) {
		alert(context, titleid, context.getString(textid), okid);
	}

	// Shows an alert dialog with a single dismiss button
	public static void alert(Context context, int titleid, String text, int okid) {
		// The context must be able to host a dialog window, such as an Activity.
		Dialog alert = new AlertDialog.Builder(context)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(titleid)
		.setMessage(text)
		.setPositiveButton(okid, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		})
		.create();
		alert.show();
	}
}
