/* Stand-in for Google sign-in's "Play Services missing" error with its status code. */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
	private static final long serialVersionUID = 1L;
	private final int _connectionStatusCode;

	public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
		super(message, intent);
		_connectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return _connectionStatusCode;
	}
}
