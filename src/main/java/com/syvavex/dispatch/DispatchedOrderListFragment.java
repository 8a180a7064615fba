/*
 * Lists dispatched orders under service-unit headers in an expandable list. The user can open an
 * order by tapping it or by searching for an order or phone number, and the toolbar offers a
 * refresh. On attach it builds a DispatchedOrdersCollection with itself as the callback, then
 * either loads the orders in full or reloads only their status, behind a modal progress dialog.
 * The collection answers through onDispatchedOrdersCollectionReady, which fills the list via
 * OrdersAdapter, or onDispatchedOrdersCollectionError, which hides the list; both dismiss the
 * dialog. Chosen orders go to the host activity's DispatchedOrderListListener.
 */
package com.syvavex.dispatch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvavex.FragmentParentInfo;
import com.syvavex.R;
import com.syvavex.model.DispatchedOrder;
import com.syvavex.model.DispatchedOrdersCollection;
import com.syvavex.util.DeviceUtils;
import com.syvavex.util.Lang;
import com.syvavex.util.UIUtil;

import java.util.Calendar;
import java.util.List;

public class DispatchedOrderListFragment extends SherlockFragment implements DispatchedOrdersCollection.DispatchedOrdersCollectionListener {

	/**
	 * Contract the host activity implements; onDispatchedOrderSelect receives orders picked from
	 * the list or found by search.
	 */
	public interface DispatchedOrderListListener {
        public void onDispatchedOrderSelect(DispatchedOrder order);
        public void onDispatchedOrderShowMap(DispatchedOrder order);
	}

	private View _rootView;
	private DispatchedOrdersCollection _orders;
	private ProgressDialog _progressDialog;
	private DispatchedOrderListListener _listener;
	/**
	 * Adapter currently set on the list; the child-click handler reads the tapped order from it,
	 * and fillList replaces it on each fill.
	 */
	private OrdersAdapter _currentOrders;

	public static DispatchedOrderListFragment makeFragment() {
		return new DispatchedOrderListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onPrepareOptionsMenu runs and can add the refresh item.
		setHasOptionsMenu(true);
		Log.d("Dispatch", "onCreate: DispatchedOrderListFragment");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("Dispatch", "onAttach: DispatchedOrderListFragment");
		if(activity instanceof DispatchedOrderListListener) {
			_listener = (DispatchedOrderListListener)activity;
		}
		// A new collection is built on every attach, and it gets the application context rather
		// than the activity.
		_orders = new DispatchedOrdersCollection(getActivity().getApplicationContext(), this);
		// A last refresh date of 0 means nothing has been loaded yet, so a full refresh is forced.
		if(_orders.lastRefreshDate() == 0) {
			refresh();
		} else {
			Calendar orderFreshness = Calendar.getInstance();
			orderFreshness.setTimeInMillis(_orders.lastRefreshDate());
			// Both year and day of year are compared: orders loaded at 23:50 yesterday and viewed
			// at 00:10 differ in day and get a full refresh, and the year test catches the same
			// day of year in a different year.
			Calendar today = Calendar.getInstance();
			// Full reload when the orders were not loaded today, otherwise only refresh their status
			if(today.get(Calendar.YEAR) != orderFreshness.get(Calendar.YEAR)
					|| today.get(Calendar.DAY_OF_YEAR) != orderFreshness.get(Calendar.DAY_OF_YEAR)) {
				refresh();
			} else {
				reloadStatus();
			}
		}
	}

	@Override
	public void onDetach() {
		Log.d("Dispatch", "onDetach: DispatchedOrderListFragment");
		super.onDetach();
	}

	@Override
	public void onPause() {
		Log.d("Dispatch", "onPause: DispatchedOrderListFragment");
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("Dispatch", "onResume: DispatchedOrderListFragment");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("Dispatch", "onSaveInstanceState: DispatchedOrderListFragment");
	}

	@Override
	public void onDestroy() {
		Log.d("Dispatch", "onDestroy: DispatchedOrderListFragment");
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("Dispatch", "onCreateView: DispatchedOrderListFragment");
		_rootView = inflater.inflate(R.layout.dispatch, container, false);
        ExpandableListView listView = (ExpandableListView)_rootView.findViewById(R.id.dispatch_order_list);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
	    		// The soft keyboard is hidden before the order is handed to the host.
	    		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    		imm.hideSoftInputFromWindow(parent.getApplicationWindowToken(), 0);
	    		// The group and child positions index straight into the adapter's nested order
	    		// lists.
	    		_listener.onDispatchedOrderSelect((DispatchedOrder)_currentOrders.getChild(groupPosition, childPosition));
				return true;
			}
        });
        final EditText search = (EditText)_rootView.findViewById(R.id.dispatch_search);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
	    		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    		imm.hideSoftInputFromWindow(textView.getApplicationWindowToken(), 0);
	    		String searchTerm = textView.getText().toString();
		    	// The text is first matched as an order number; only when that fails is the same
		    	// text tried as a phone number, and an alert is shown when neither matches.
		    	DispatchedOrder order = _orders.dispatchedOrderForOrderNumber(searchTerm);
		    	if(order != null) {
		    		_listener.onDispatchedOrderSelect(order);
		    	} else {
		    		order = _orders.dispatchedOrderForPhoneNumber(searchTerm);
		    		if(order != null) {
		    			_listener.onDispatchedOrderSelect(order);
		    		} else {
		    			UIUtil.alert(getActivity(), R.string.dispatch_searchfail_title, R.string.dispatch_searchfail_message, R.string.standard_ok);
		    		}
		    	}
				// Returns true for every action id, so the default editor action never runs.
				return true;
			}
        });
        // Clears the search text when the right-hand drawable is tapped
        search.setOnTouchListener(new View.OnTouchListener() {
        	// Width of the tap zone at the right edge, measured on the first touch and then
        	// cached; 0 means not yet measured.
        	private int dw = 0;

		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    	if (dw == 0) {					
		    		// The field must have a right compound drawable; index 2 is the right one in
		    		// left, top, right, bottom order.
		    		final int iconWidth = ((EditText) v).getCompoundDrawables()[2].getIntrinsicWidth();
		    		final int paddingRight = ((TextView) v).getCompoundPaddingRight();
		    		dw = iconWidth+paddingRight;
		    		// The zone width is icon width plus right and left compound padding: an icon
		    		// of 32 with paddings of 48 and 12 gives 92, so on a 600-wide field a press at
		    		// x 508 or more clears the text.
		    		dw += ((TextView)v).getCompoundPaddingLeft();
		        }	
		    	
		        boolean consumed = false;
		        // Only the press-down event is tested; all other touches return false so normal
		        // editing still works.
		        if(event.getAction() == MotionEvent.ACTION_DOWN) {
		            if(event.getX() >= v.getWidth()-dw) {
		            	((EditText) v).setText(null);
		                consumed = true;
		            }
		        }
		        return consumed;
		    }
		});
        return _rootView;
	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean hide = false;
        // The refresh item is hidden while the host reports its drawer open; a host that does not
        // implement FragmentParentInfo always shows it.
        if(getActivity() instanceof FragmentParentInfo) {
            hide = ((FragmentParentInfo) getActivity()).isDrawerOpen();
        }

        // Item id 1 is looked up first, so repeated prepare calls add the item only once;
        // onOptionsItemSelected matches the same id.
        MenuItem menuItem = menu.findItem(1);
        if(menuItem == null) {
            menuItem = menu.add(Menu.NONE, 1, Menu.NONE, R.string.dispatch_refresh);
            menuItem.setIcon(R.drawable.ic_toolbar_refresh);
            menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        menuItem.setVisible(!hide);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;
        switch(item.getItemId()) {
            case 1:
                refresh();
                break;
            default:
            	// Items other than refresh fall through to the superclass.
            	handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
    
	private void refresh() {
		// Without a network only an alert is shown, so no progress dialog is left open.
		if(!DeviceUtils.isNetworkConnected(getActivity())) {
            UIUtil.alert(getActivity(), R.string.nonetwork_title, getString(R.string.nonetwork_text), R.string.standard_ok);
            return;
		} else {
			Log.i("Dispatch", "refresh");
	        // The dialog is indeterminate and cannot be cancelled by back or an outside touch; it
	        // stays until one of the collection callbacks dismisses it.
	        _progressDialog = ProgressDialog.show(getActivity(), null, getText(R.string.dispatch_loadingorders), true);
	        _progressDialog.setCancelable(false);
	        _progressDialog.setCanceledOnTouchOutside(false);
	        // Full load of the orders; the result comes back through the collection callbacks
	        // below.
	        _orders.loadAndStartQueue();
		}
	}

	private void reloadStatus() {
		if(!DeviceUtils.isNetworkConnected(getActivity())) {
            UIUtil.alert(getActivity(), R.string.nonetwork_title, getString(R.string.nonetwork_text), R.string.standard_ok);
            return;
		} else {
			Log.i("Dispatch", "reloadStatus");
	        _progressDialog = ProgressDialog.show(getActivity(), null, getText(R.string.dispatch_refreshstatus), true);
	        _progressDialog.setCancelable(false);
	        _progressDialog.setCanceledOnTouchOutside(false);
	        // Same flow as refresh, but with a status-only load and its own loading message.
	        _orders.loadAndStartStatusQueue();
		}
        }
	
	@Override
	public void onDispatchedOrdersCollectionReady(DispatchedOrdersCollection orders) {
		// The list is filled before the dialog is dismissed.
		fillList();
        _progressDialog.dismiss();
	}

	private void fillList() {
        ExpandableListView listView = (ExpandableListView)_rootView.findViewById(R.id.dispatch_order_list);
		// No collection or zero orders hides the list; otherwise the adapter gets the headers and
		// the per-header order lists from the collection.
		if(_orders == null || _orders.getOrderCount() == 0) {
        	listView.setVisibility(View.GONE);
		} else {
			Log.d("Dispatch", "DispatchedOrderListFragment.fillList");
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			_currentOrders = new OrdersAdapter(inflater, _orders.serviceUnitsByDate(), _orders.dispatchedOrdersGroupedByDateAndServiceUnit());
			listView.setAdapter(_currentOrders);
			// Every group is expanded after the adapter is set, so all orders show at once.
			for(int groupIndex=0;groupIndex < _currentOrders.getGroupCount();groupIndex++) {
				listView.expandGroup(groupIndex);
			}
        	// Always VISIBLE here, since this branch runs only with a nonzero order count.
        	listView.setVisibility(_orders.getOrderCount() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onDispatchedOrdersCollectionError(DispatchedOrdersCollection orders) {
		ExpandableListView listView = (ExpandableListView)_rootView.findViewById(R.id.dispatch_order_list);
        listView.setVisibility(View.GONE);
        _progressDialog.dismiss();
	}
	
	/**
	 * Works over two parallel lists: group i's header is _groups.get(i) and its orders are
	 * _children.get(i), so both lists must be the same length.
	 */
	public class OrdersAdapter extends BaseExpandableListAdapter {
		
		public List<String> _groups;
		public List<List<DispatchedOrder>> _children;
		public LayoutInflater _inflater;
		public String _suPrefix;

		public OrdersAdapter(LayoutInflater mInflater, List<String> groups, List<List<DispatchedOrder>> children) {
			_groups = groups;
			_children = children;
			_inflater = mInflater;
			// The header prefix is read once at construction, which needs the fragment attached
			// because getString uses its resources.
			_suPrefix = getString(R.string.dispatch_serviceunitheaderprefix);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			List<DispatchedOrder> childGroup = _children.get(groupPosition);
			return childGroup.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Every child id is 0, and hasStableIds reports false.
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row is reused, and a new one is inflated only when none is given.
			if (view == null) {
				view = _inflater.inflate(R.layout.dispatch_order_item, null);
			}
			List<DispatchedOrder> childGroup = _children.get(groupPosition);
			DispatchedOrder order = childGroup.get(childPosition);
			TextView orderNum = (TextView)view.findViewById(R.id.dispatch_order_ordernum);
			orderNum.setText(order.getOrderNumber());
			String fullname = Lang.capitalizeString(order.getFirstName()) + " " + Lang.capitalizeString(order.getLastName());
			TextView customerName = (TextView)view.findViewById(R.id.dispatch_order_customername);
			customerName.setText(fullname);
			TextView stopNumber = (TextView)view.findViewById(R.id.dispatch_order_stopnumber);
			stopNumber.setText(Integer.toString(order.getStopNumber()));
			TextView status = (TextView)view.findViewById(R.id.dispatch_order_status);
			// Shows the status and the time window joined with " / ".
			status.setText(order.getStatus() + " / " + order.getScheduleTimeWindow());
	        ImageView stopImage = (ImageView)view.findViewById(R.id.dispatch_order_stopimage);
	        // The first matching rule picks the icon: empty status gives none, "Finished" the
	        // finished icon, "Canceled" or any status containing "Unable" (case-sensitive) the
	        // problem icon, and the current stop, "In Transit" or "Started" the in-progress icon;
	        // so a finished order on the current stop still shows finished.
	        if(Lang.isEmpty(order.getStatus())) {
	        	// Cleared explicitly because a recycled row may still carry an earlier order's
	        	// icon.
	        	stopImage.setImageDrawable(null);
	        } else if("Finished".equalsIgnoreCase(order.getStatus())) {
	       		stopImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_dispatch_stop_finished));
	        } else if("Canceled".equalsIgnoreCase(order.getStatus()) || order.getStatus().contains("Unable")) {
	       		stopImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_dispatch_stop_problem));
	        } else if(order.getCurrentStop() == order.getStopNumber() || "In Transit".equalsIgnoreCase(order.getStatus()) || "Started".equalsIgnoreCase(order.getStatus())) {
	       		stopImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_dispatch_stop_inprogress));
	        } else {
	        	stopImage.setImageDrawable(null);
	        }
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return _children.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return _groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return _groups.size();
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
			super.onGroupCollapsed(groupPosition);
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View view = convertView;
			if(view == null) {
				view = _inflater.inflate(R.layout.dispatch_group_item, null);
			}
			TextView serviceUnit = (TextView)view.findViewById(R.id.dispatch_serviceunit_name);
			// Header text is the service-unit prefix followed by the group name.
			serviceUnit.setText(_suPrefix + _groups.get(groupPosition));
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
