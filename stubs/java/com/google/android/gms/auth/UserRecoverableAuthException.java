/* Stand-in for Google sign-in's recoverable error: carries the intent that asks the user. */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
	private static final long serialVersionUID = 1L;
	private final Intent _intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		_intent = intent;
	}

	public Intent getIntent() {
		return _intent == null ? null : new Intent(_intent);
	}
}
