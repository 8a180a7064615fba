/*
 * Stand-in for Google sign-in (a sign-in service, not rebuilt): hands out a bearer token for an
 * account that is on the device, and refuses any other.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (account.name.equals(accountName)) {
				return "stand-in." + Integer.toHexString((accountName + " " + scope).hashCode());
			}
		}
		throw new GoogleAuthException("Unknown account: " + accountName);
	}

	public static void invalidateToken(Context context, String token) {
	}
}
