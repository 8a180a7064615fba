/*
 * Runs one Calendar API call off the UI thread and reports its lifecycle to a listener.
 * onPreExecute signals the start. The final doInBackground wraps the subclass's doInBackground and
 * routes the two recoverable Google exceptions to the listener. onPostExecute then calls
 * doPostExecute, which signals the end, whether or not the call succeeded.
 */
package com.syvavex.calendar;

import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.calendar.Calendar;

import java.io.IOException;

abstract class CalendarAsyncTask extends AsyncTask<Void, Void, Boolean> {
	public interface CalendarTaskListener {
		void onCalendarTaskStart(CalendarAsyncTask sender);
		void onCalendarTaskEnd(CalendarAsyncTask sender);

		void onAvailabilityException(GooglePlayServicesAvailabilityIOException e);
		void onUserRecoverableException(UserRecoverableAuthIOException e);
	}

	final CalendarTaskListener _listener;
	final Calendar _client;
	
	CalendarAsyncTask(Calendar client, CalendarTaskListener listener) {
		_listener = listener;
		_client = client;
	}
	
	protected Calendar getClient() {
		return _client;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		_listener.onCalendarTaskStart(this);
	}
	
	@Override
	protected final Boolean doInBackground(Void... params) {
		boolean success = false;

		// The listener callbacks in these catch blocks run on the worker thread. Any other
		// IOException is only logged, and the result stays false.
		try {
			doInBackground();
			success = true;
		} catch (GooglePlayServicesAvailabilityIOException e) {
			_listener.onAvailabilityException(e);
		} catch (UserRecoverableAuthIOException e) {
			_listener.onUserRecoverableException(e);
		} catch (IOException e) {
			Log.e("CalendarAsyncTask", "no good", e);
		}
		
		return success;
	}

	@Override
	protected final void onPostExecute(Boolean success) {
		super.onPostExecute(success);
		// The success flag is not passed on, so subclasses see a failure only through their own
		// state, such as a null result.
		doPostExecute();
	}
	
	protected void doPostExecute() {
		_listener.onCalendarTaskEnd(this);
	}
	
	protected abstract void doInBackground() throws IOException;
}
