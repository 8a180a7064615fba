/*
 * Shows one dispatched order's customer, delivery address, invoice, schedule, service unit,
 * status, arrival time and stop numbers in a read-only detail view. makeFragment stores the order
 * as a serializable argument under the key "order". The overridden setArguments caches it in
 * _order straight away. onCreate reads it back from the arguments only when _order is still null,
 * so onCreateView has the order before it fills the layout.
 */
package com.syvavex.dispatch;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvavex.R;
import com.syvavex.model.DispatchedOrder;
import com.syvavex.util.Lang;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DispatchOrderDetailFragment extends Fragment {

	private DispatchedOrder _order;
	private View _rootView;
	private DispatchedOrderListFragment.DispatchedOrderListListener _listener;

	/**
	 * Factory for the detail view; the key "order" must match the one read back in setArguments
	 * and onCreate.
	 */
	public static DispatchOrderDetailFragment makeFragment(DispatchedOrder order) {
		DispatchOrderDetailFragment fragment = new DispatchOrderDetailFragment();
		Bundle args = new Bundle();
		args.putSerializable("order", order);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// Caching here sets _order before the fragment is attached; args must not be null, since
		// getSerializable is called on it directly.
		_order = (DispatchedOrder) args.getSerializable("order");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment that the framework restores, e.g. after a rotation, gets its arguments
		// without setArguments.
		if (_order == null) {
			_order = (DispatchedOrder) getArguments().getSerializable("order");
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(activity instanceof DispatchedOrderListFragment.DispatchedOrderListListener) {
			// Kept only when the host implements the list listener interface; otherwise _listener
			// stays null.
			_listener = (DispatchedOrderListFragment.DispatchedOrderListListener)activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_rootView = inflater.inflate(R.layout.dispatch_orderdetail, container, false);

		TextView customerName = (TextView) _rootView.findViewById(R.id.dispatchdetail_customername);
		// The name is built as "first last" and capitalized as one string.
		customerName.setText(Lang.capitalizeString(_order.getFirstName() + " " + _order.getLastName()));
		TextView address1 = (TextView) _rootView.findViewById(R.id.dispatchdetail_address1);
		address1.setText(Lang.capitalizeString(_order.getDeliveryAddress()));
		TextView address2 = (TextView) _rootView.findViewById(R.id.dispatchdetail_address2);
		// Only the city is capitalized; state and zip are appended as given, with two spaces after
		// the comma and one before the zip.
		address2.setText(Lang.capitalizeString(_order.getDeliveryCity()) + ",  " + _order.getDeliveryState() + " " + _order.getDeliveryZip());
		TextView invoice = (TextView) _rootView.findViewById(R.id.dispatchdetail_invoice);
		invoice.setText(_order.getOrderNumber());
		
		// "MMM d" gives the abbreviated month and day in the default locale; the schedule date is
		// treated as epoch milliseconds.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d");
		TextView scheduledDate = (TextView) _rootView.findViewById(R.id.dispatchdetail_scheduleddate);
		scheduledDate.setText(dateFormat.format(new Date(_order.getScheduleDate())));
		TextView timeWindow = (TextView) _rootView.findViewById(R.id.dispatchdetail_timewindow);
		timeWindow.setText(_order.getScheduleTimeWindow());
		
		TextView serviceUnit = (TextView) _rootView.findViewById(R.id.dispatchdetail_serviceunit);
		serviceUnit.setText(_order.getServiceUnit());
		TextView status = (TextView) _rootView.findViewById(R.id.dispatchdetail_status);
		status.setText(_order.getStatus());
		
		// 12-hour clock with an AM/PM marker and leading zeros, so 14:05 shows as "02:05 PM".
		SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
		TextView eta = (TextView) _rootView.findViewById(R.id.dispatchdetail_eta);
		eta.setText(timeFormat.format(new Date(_order.getExpectedTimeOfArrival())));
		TextView stopNumber = (TextView) _rootView.findViewById(R.id.dispatchdetail_stopnumber);
		// Stop numbers are ints and are turned into text first, because setText(int) would look
		// the value up as a string resource.
		stopNumber.setText(Integer.toString(_order.getStopNumber()));
		TextView currentStop = (TextView) _rootView.findViewById(R.id.dispatchdetail_currentstop);
		currentStop.setText(Integer.toString(_order.getCurrentStop()));
		
		
		return _rootView;
	}
}
