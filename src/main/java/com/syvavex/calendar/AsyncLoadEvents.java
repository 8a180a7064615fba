/*
 * Loads a calendar's events for a date window on a background thread and hands them to a listener.
 * run builds a task and executes it. The Calendar API request runs in doInBackground.
 * doPostExecute runs on the UI thread and passes the stored result to onEventsFetched before the
 * base class reports that the task has ended.
 */
package com.syvavex.calendar;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Events;

import java.io.IOException;
import java.util.Date;

class AsyncLoadEvents extends CalendarAsyncTask {
	public interface LoadEventsListener extends CalendarTaskListener {
		void onEventsFetched(AsyncLoadEvents sender, Events events);
	}

	private Events _events;
	private LoadEventsListener _listener;
	private String _calendarID;
	private Date _start;
	private Date _end;

	AsyncLoadEvents(Calendar client, String calendarID,
			Date start, Date end,
			LoadEventsListener listener) {
		super(client, listener);
		
		_listener = listener;
		_calendarID = calendarID;
		_start = start;
		_end = end;
	}
	
	@Override
	protected void doInBackground() throws IOException {
		// setSingleEvents(true) expands recurring events into one entry per occurrence, so each
		// occurrence can be matched to its own day.
		_events = getClient().events()
				.list(_calendarID)
				.setTimeMin(new DateTime(_start))
				.setTimeMax(new DateTime(_end))
				.setSingleEvents(true)
				.execute();
	}
	
	@Override
	protected void doPostExecute() {
		// _events stays null if the fetch threw.
		_listener.onEventsFetched(this, _events);
		super.doPostExecute();
	}
	
	static void run(Calendar client, String calendarID,
			Date start, Date end,
			LoadEventsListener listener) {
		new AsyncLoadEvents(client, calendarID, start, end, listener).execute();
	}
}
