/* Stand-in for Google sign-in's exception type, as google-api-client-android links it. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
	private static final long serialVersionUID = 1L;

	public GoogleAuthException(String message) {
		super(message);
	}
}
