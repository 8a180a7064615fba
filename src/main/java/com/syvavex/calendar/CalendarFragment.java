/*
 * Shows a month-grid date picker above a list of the events on the selected day, using data from
 * the Google Calendar API. On view creation it builds an OAuth2 credential and client, checks
 * Google Play Services, restores or picks an account and starts an AsyncLoadEvents task for a
 * fixed window. Steps that need the user (the services dialog, the account picker, authorization)
 * report back through onActivityResult, which resumes or retries the load. When events arrive they
 * are stored and today is selected. Each date selection filters the stored events into the
 * EventAdapter.
 */
package com.syvavex.calendar;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvavex.R;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.CalendarScopes;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;
import com.squareup.timessquare.CalendarPickerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarFragment extends SherlockFragment
	implements
		CalendarPickerView.OnDateSelectedListener,
		AsyncLoadEvents.LoadEventsListener {
	
	/**
	 * Distinct request codes that onActivityResult uses to tell which launched activity or dialog
	 * is returning.
	 */
	static final int REQUEST_GOOGLE_PLAY_SERVICES = 43520;
	static final int REQUEST_AUTHORIZATION = 43521;
	static final int REQUEST_ACCOUNT_PICKER = 43522;

	static final String TAG = "CalendarFragment";
	/**
	 * Preferences key under which the chosen account name persists, so later launches skip the
	 * account picker.
	 */
	private static final String PREF_ACCOUNT_NAME = "accountName";

	private View _rootView;
	private CalendarPickerView _calendarView;
	private ListView _calendarList;
	private Date _startDate;
	private Date _endDate;
	private String _calendarID;
	/**
	 * The latest fetched result for the whole window. It is null until a load finishes or after a
	 * failed load, and onDateSelected does nothing while it is null.
	 */
	private Events _events;
	
	final HttpTransport transport = AndroidHttp.newCompatibleTransport();
	final JsonFactory jsonFactory = new GsonFactory();
	Calendar client;
	
	GoogleAccountCredential credential;

	/**
	 * Count of running calendar tasks, raised in onCalendarTaskStart and lowered in
	 * onCalendarTaskEnd, both of which run on the UI thread.
	 */
	int numAsyncTasks;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		_rootView = inflater.inflate(R.layout.calendar, container, false);
		_calendarID = "owner@mail.example";

		// The window starts on day 1 of this month at the current time of day and ends two months
		// later. Called on the 15th at 10:00, it runs from the 1st at 10:00 to the 1st two months
		// on at 10:00. The picker and the event query share these bounds.
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.set(java.util.Calendar.DAY_OF_MONTH, 1);
		_startDate = cal.getTime();
		cal.add(java.util.Calendar.MONTH, 2);
		_endDate = cal.getTime();
		
		_calendarList = (ListView) _rootView.findViewById(R.id.calendar_list);
		_calendarList.setAdapter(new EventAdapter(getActivity()));
		
		_calendarView = (CalendarPickerView) _rootView.findViewById(R.id.calendar_grid);
		_calendarView.init(new Date(), _startDate, _endDate);
		_calendarView.setOnDateSelectedListener(this);
		
		credential = GoogleAccountCredential.usingOAuth2(getActivity(), CalendarScopes.CALENDAR);
		SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
		// A null name, meaning none was ever saved, makes haveGooglePlayServices open the account
		// picker.
		credential.setSelectedAccountName(settings.getString(PREF_ACCOUNT_NAME, null));
		client = new Calendar.Builder(transport, jsonFactory, credential)
			.setApplicationName("SyvaVex-Calendar/1.0")
			.build();
		
		// When services need user action, a dialog is shown instead and loading resumes from
		// onActivityResult.
		if (checkGooglePlayServicesAvailable()) {
			haveGooglePlayServices();
		}
		
		return _rootView;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// onPrepareOptionsMenu runs each time the menu is prepared, so the item is added only when
		// id 1 is absent. onOptionsItemSelected matches on the same id.
		if (menu.findItem(1) == null) {
			MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, R.string.calendar_gototoday);
			item.setIcon(R.drawable.ic_toolbar_gototoday);
			item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			Log.i("Calendar", "go to today");
			selectToday();
			break;
			
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Runs on the UI thread, called from the menu item and from onEventsFetched.
	 */
	private void selectToday() {
		_calendarView.setSelectedDate(new Date());

		// explicitly call onDateSelected for today after a delay
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				onDateSelected(new Date());
			}
		}, 400);
	}
	
	@Override
	public void onDateSelected(Date date) {
		Log.i("Calendar", "onDateSelected: " + date.toString());
		
		if (_events != null) {
			EventAdapter adapter = (EventAdapter) _calendarList.getAdapter();
			
			java.util.Calendar selDate = java.util.Calendar.getInstance();
			selDate.setTime(date);
			
			List<Event> matching = new ArrayList<Event>();
			// An event matches when its start falls on the same day of year as the selected date.
			// Each call replaces the adapter's whole list.
			for (Event e : _events.getItems()) {
				DateTime eventStart = e.getStart().getDateTime();
				// All-day events have only a date and no dateTime, so the date is used in its
				// place. That date's value is midnight UTC, so its day is read in UTC.
				if (eventStart == null) eventStart = e.getStart().getDate();
				java.util.Calendar eventCal = java.util.Calendar.getInstance(eventStart.isDateOnly()
						? java.util.TimeZone.getTimeZone("UTC") : java.util.TimeZone.getDefault());
				eventCal.setTime(new Date(eventStart.getValue()));
				
				// For example, an all-day event on the 10th has a value of midnight UTC on the
				// 10th. Read in a zone behind UTC it would fall on the 9th, so reading it in UTC
				// keeps it on the 10th.
				if (selDate.get(java.util.Calendar.DAY_OF_YEAR) == eventCal.get(java.util.Calendar.DAY_OF_YEAR)) {
					matching.add(e);
				}
			}
			adapter.setEvents(matching);
		}
	}
	
	private boolean checkGooglePlayServicesAvailable() {
		final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		// Returns false, after showing the dialog, only when the status is user-recoverable. Any
		// other status, success included, returns true and the flow goes on.
		if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
			showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
			return false;
		}
		return true;
	}

	void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
		// Posted to the UI thread because onAvailabilityException can call this from the task's
		// worker thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, getActivity(), REQUEST_GOOGLE_PLAY_SERVICES);
				dialog.show();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
		// A failed result re-checks availability, which can show the dialog again.
		case REQUEST_GOOGLE_PLAY_SERVICES:
			if (resultCode == Activity.RESULT_OK) {
				haveGooglePlayServices();
			} else {
				checkGooglePlayServicesAvailable();
			}
			break;
			
		// After the user grants access, the load is retried. Otherwise the user is asked to pick
		// an account again.
		case REQUEST_AUTHORIZATION:
			if (resultCode == Activity.RESULT_OK) {
				AsyncLoadEvents.run(client, _calendarID, _startDate, _endDate, this);
			} else {
				chooseAccount();
			}
			break;
			
		case REQUEST_ACCOUNT_PICKER:
			// The picked name is applied to the credential and saved under PREF_ACCOUNT_NAME
			// before loading. A cancelled pick or a missing name changes nothing and starts no
			// load.
			if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
				String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					credential.setSelectedAccountName(accountName);
					SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(PREF_ACCOUNT_NAME, accountName);
					editor.commit();
					AsyncLoadEvents.run(client, _calendarID, _startDate, _endDate, this);
				}
			}
			break;
			
		}
	}
	
	private void haveGooglePlayServices() {
		// With no account, the picker runs first and onActivityResult starts the load. Otherwise
		// the load starts at once.
		if (credential.getSelectedAccountName() == null) {
			chooseAccount();
		} else {
			Log.i("Calendar", "already have an account");
			AsyncLoadEvents.run(client, _calendarID, _startDate, _endDate, this);
		}
	}

	private void chooseAccount() {
		Log.i("Calendar", "chooseAccount");
		startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
	}
	
	@Override
	public void onCalendarTaskStart(CalendarAsyncTask sender) {
		numAsyncTasks++;
	}

	@Override
	public void onCalendarTaskEnd(CalendarAsyncTask sender) {
		numAsyncTasks--;
	}

	@Override
	public void onAvailabilityException(GooglePlayServicesAvailabilityIOException e) {
		showGooglePlayServicesAvailabilityErrorDialog(e.getConnectionStatusCode());
	}

	@Override
	public void onUserRecoverableException(UserRecoverableAuthIOException e) {
		// This is called from the task's worker thread. The result comes back to this fragment
		// with REQUEST_AUTHORIZATION.
		startActivityForResult(
				e.getIntent(),
				REQUEST_AUTHORIZATION);		
	}

	@Override
	public void onEventsFetched(AsyncLoadEvents sender, Events events) {
		// events is null when the fetch failed, which stops onDateSelected from filtering. Today
		// is selected either way.
		_events = events;
		selectToday();
	}

	/**
	 * Adapter for the selected day's events. The list starts empty because getCount returns zero
	 * until setEvents is called.
	 */
	class EventAdapter extends BaseAdapter {
		private LayoutInflater _inInflater;
		private List<Event> _matchingEvents;

		public EventAdapter(Context context) {
			_inInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return _matchingEvents == null
					? 0
					: _matchingEvents.size();
		}

		public void setEvents(List<Event> events) {
			_matchingEvents = events;
			notifyDataSetChanged();
		}
		
		@Override
		public Object getItem(int position) {
			return _matchingEvents == null
					? null
					: _matchingEvents.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = _inInflater.inflate(R.layout.calendarevent, null);
			}
			
			// getView is only called for positions below getCount, so the list is non-null here.
			Event e = _matchingEvents.get(position);
			
			TextView nameView = (TextView) convertView.findViewById(R.id.event_name);
			nameView.setText(e.getSummary());

			// All-day events carry only a date, so their time line is cleared. Timed events show
			// start and end in the default zone, for example 9:00AM - 10:30AM.
			DateTime start = e.getStart().getDateTime();
			if (start == null) start = e.getStart().getDate();
			DateTime end = e.getEnd().getDateTime();
			if (end == null) end = e.getEnd().getDate();
			TextView timeView = (TextView) convertView.findViewById(R.id.event_time);
			if (start.isDateOnly()) {
				timeView.setText(null);
			} else {
				SimpleDateFormat fmt = new SimpleDateFormat("h:mma");
				timeView.setText(fmt.format(start.getValue())
						+ " - "
						+ fmt.format(end.getValue()));
			}
			
			return convertView;
		}
	}
}
