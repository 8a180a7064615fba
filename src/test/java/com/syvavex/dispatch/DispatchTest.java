/*
 * Checks the dispatched-orders screen. Orders load into an expandable list grouped by service unit
 * and day, and each child row shows an order with its status, time window and stop icon. Tapping a
 * row, or searching by order or phone number, opens a detail screen. Tests run against the default
 * served orders or against CSV files that data() writes under HEADER, swapped in through
 * AppDriver.withData. They cover the current-stop rules, reopening on the same day, the refresh
 * item, a missing file falling back to cached orders, and which match wins when a term fits both
 * an order number and a phone number.
 */
package com.syvavex.dispatch;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.syvavex.AppDriver;
import com.syvavex.MainActivity;
import com.syvavex.R;
import com.syvavex.model.DispatchedOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The dispatched orders, their search and detail. */
@RunWith(RobolectricTestRunner.class)
public class DispatchTest {
	/**
	 * Column names written as the first line of every generated orders.csv. The test rows follow
	 * this order, with day given as a number such as 0 or 1.
	 */
	private static final String HEADER = "order,day,unit,stop,status,first,last,phone1,phone2,address,city,state,zip,amount,window_start,window_end,eta\n";
	private MainActivity _main;

	private ExpandableListView list() {
		return (ExpandableListView) _main.findViewById(R.id.dispatch_order_list);
	}

	private void open() throws Exception {
		AppDriver.menu(_main, R.id.menuitem_dispatch);
		AppDriver.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private DispatchedOrder order(int group, int child) {
		// Reads the model object behind a child row, for values the row does not show, such as the
		// current stop.
		return (DispatchedOrder) list().getExpandableListAdapter().getChild(group, child);
	}

	private String row(int group, int child, int id) {
		// Builds the child view fresh with no view to reuse, so it reflects the adapter's current
		// data.
		return AppDriver.text(list().getExpandableListAdapter().getChildView(group, child, false, null, list()), id);
	}

	private int icon(int group, int child) {
		View row = list().getExpandableListAdapter().getChildView(group, child, false, null, list());
		ImageView image = (ImageView) row.findViewById(R.id.dispatch_order_stopimage);
		// Returns the drawable's source resource id, or 0 when the row has no stop image, so
		// icon(0, 2) == 0 means no icon is shown.
		return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private void search(String term) {
		EditText field = (EditText) _main.findViewById(R.id.dispatch_search);
		field.setText(term);
		// Fires the keyboard's search action after setting the text.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private String shownOrder() throws Exception {
		// Waits for the detail's invoice view, reads it, then goes back, so the next search starts
		// from the list.
		AppDriver.waitFor(() -> AppDriver.top(_main).findViewById(R.id.dispatchdetail_invoice) != null);
		String invoice = AppDriver.text(AppDriver.top(_main), R.id.dispatchdetail_invoice);
		back();
		return invoice;
	}

	private void back() {
		_main.onBackPressed();
		// Idles the main looper so the back navigation has finished before the next step.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private void tapOrder(int group, int child) {
		// Turns group and child into a packed position and then into the flat list index, which
		// counts group and child rows together as performItemClick expects.
		list().performItemClick(null, list().getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	private static File data(String orders) throws Exception {
		File folder = Files.createTempDirectory("orders").toFile();
		Files.write(new File(folder, "orders.csv").toPath(), (HEADER + orders).getBytes("UTF-8"));
		return folder;
	}

	@Test
	public void ordersGroupedByUnitAndDayWithDetail() throws Exception {
		_main = AppDriver.startSignedIn();
		open();
		ExpandableListAdapter adapter = list().getExpandableListAdapter();
		SimpleDateFormat day = new SimpleDateFormat("MMM d", Locale.US);
		String today = day.format(new Date());
		// Tomorrow is taken as now plus 24 hours and formatted like the group titles.
		String tomorrow = day.format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
		// Expects North and South for today and West for tomorrow, in that order.
		assertEquals(3, adapter.getGroupCount());
		assertEquals("Truck North - " + today, AppDriver.text(adapter.getGroupView(0, true, null, list()), R.id.dispatch_serviceunit_name));
		assertEquals("Truck South - " + today, AppDriver.text(adapter.getGroupView(1, true, null, list()), R.id.dispatch_serviceunit_name));
		assertEquals("Truck West - " + tomorrow, AppDriver.text(adapter.getGroupView(2, true, null, list()), R.id.dispatch_serviceunit_name));

		assertEquals("S1001", row(0, 0, R.id.dispatch_order_ordernum));
		assertEquals("John Smith", row(0, 0, R.id.dispatch_order_customername));
		assertEquals("Finished / 8:00 AM - 10:00 AM", row(0, 0, R.id.dispatch_order_status));
		assertEquals(R.drawable.ic_dispatch_stop_finished, icon(0, 0));
		assertEquals(R.drawable.ic_dispatch_stop_inprogress, icon(0, 1));
		assertEquals(0, icon(0, 2));
		assertEquals("S1004", row(1, 0, R.id.dispatch_order_ordernum)); // yesterday's copy merged away
		assertEquals(R.drawable.ic_dispatch_stop_problem, icon(1, 0));
		assertEquals(3, adapter.getChildrenCount(1));
		assertEquals(2, adapter.getChildrenCount(2));

		// current stop: started order (pass I), last scheduled - 1 (pass II), highest stop (pass III)
		assertEquals(2, order(0, 0).getCurrentStop());
		assertEquals(3, order(1, 0).getCurrentStop());
		assertEquals(0, order(2, 0).getCurrentStop());

		tapOrder(0, 1);
		AppDriver.waitFor(() -> AppDriver.top(_main).findViewById(R.id.dispatchdetail_invoice) != null);
		View detail = AppDriver.top(_main);
		assertEquals("Order: S1002", _main.getSupportActionBar().getTitle());
		assertEquals("Mary Jones", AppDriver.text(detail, R.id.dispatchdetail_customername));
		assertEquals("40 Oak Ave", AppDriver.text(detail, R.id.dispatchdetail_address1));
		// The expected text pins the exact address format, including the two spaces after the
		// comma.
		assertEquals("Springfield,  IL 62702", AppDriver.text(detail, R.id.dispatchdetail_address2));
		assertEquals(today, AppDriver.text(detail, R.id.dispatchdetail_scheduleddate));
		assertEquals("9:00 AM - 11:00 AM", AppDriver.text(detail, R.id.dispatchdetail_timewindow));
		assertEquals("In Transit", AppDriver.text(detail, R.id.dispatchdetail_status));
		assertEquals("10:15 AM", AppDriver.text(detail, R.id.dispatchdetail_eta));
		assertEquals("2", AppDriver.text(detail, R.id.dispatchdetail_currentstop));
		back();
		tapOrder(1, 0);
		// Tapping South's first row opens S1004, the copy left after the merge.
		assertEquals("S1004", shownOrder());
	}

	@Test
	public void searchRefreshStatusReloadAndCacheFallback() throws Exception {
		_main = AppDriver.startSignedIn();
		open();
		search("S1005");
		assertEquals("S1005", shownOrder());
		// Digits-only terms find orders by phone, although phones are stored as (555) 201-1003. A
		// term that matches nothing brings up the search-failure alert.
		search("5552011003");
		assertEquals("S1003", shownOrder());
		search("5553012002");
		assertEquals("S1002", shownOrder());
		search("5550000000");
		assertEquals(_main.getString(R.string.dispatch_searchfail_message), AppDriver.alert());

		// The changed data finishes S1003 and adds S2000 to North on day 0.
		String changed = "S1003,0,North,3,Finished,AL,BROWN,(555) 201-1003,,7 PINE RD,LAKESIDE,IL,62703,1299.00,11:00 AM,1:00 PM,12:00\n"
				+ "S2000,0,North,4,Scheduled,NEW,ORDER,(555) 201-2000,,1 NEW ST,LAKESIDE,IL,62703,10.00,1:00 PM,2:00 PM,13:30\n";
		AppDriver.withData(data(changed), () -> {
			// opened again the same day: statuses only
			AppDriver.menu(_main, R.id.menuitem_productsearch);
			open();
			// A same-day reopen updates statuses only: the third North row turns Finished, but
			// North still has three rows and no S2000.
			assertEquals("Finished", order(0, 2).getStatus());
			assertEquals(3, list().getExpandableListAdapter().getChildrenCount(0));
			// refresh: everything
			shadowOf(_main).clickMenuItem(1);
			// Refresh reloads everything from the changed file. Both of its rows are North on day
			// 0, so one group remains, with S2000 second.
			AppDriver.waitFor(() -> list().getExpandableListAdapter().getGroupCount() == 1);
			assertEquals("S2000", order(0, 1).getOrderNumber());
		});

		// An empty folder serves no orders file. Refresh then hides the list, yet a search still
		// finds S2000 among the cached orders.
		AppDriver.withData(Files.createTempDirectory("none").toFile(), () -> {
			shadowOf(_main).clickMenuItem(1);
			AppDriver.waitFor(() -> list().getVisibility() == View.GONE);
			search("S2000"); // the cached orders stay
			assertEquals("S2000", shownOrder());
		});
	}

	@Test
	public void currentStopForEachDayOfAUnit() throws Exception {
		_main = AppDriver.startSignedIn();
		// Day 0 has an In Transit stop 1, so its rows get current stop 1. Day 1 has only Scheduled
		// orders and gets 0, which shows each day of a unit is worked out on its own.
		String orders = "S4001,0,North,1,In Transit,A,B,(555) 201-0001,,1 A ST,X,IL,1,1.00,8:00 AM,9:00 AM,08:00\n"
				+ "S4002,0,North,2,Scheduled,A,B,(555) 201-0002,,1 A ST,X,IL,1,1.00,8:00 AM,9:00 AM,08:00\n"
				+ "S4003,1,North,1,Scheduled,C,D,(555) 201-0003,,2 B ST,X,IL,1,1.00,8:00 AM,9:00 AM,08:30\n"
				+ "S4004,1,North,2,Scheduled,C,D,(555) 201-0004,,2 B ST,X,IL,1,1.00,8:00 AM,9:00 AM,08:30\n";
		AppDriver.withData(data(orders), () -> {
			open();
			assertEquals(1, order(0, 1).getCurrentStop());
			assertEquals(0, order(1, 1).getCurrentStop());
		});
	}

	@Test
	public void orderNumberWinsOverPhoneNumber() throws Exception {
		_main = AppDriver.startSignedIn();
		// The first order's number equals the digits of the second order's phone, and the search
		// opens the first order by its number. Searching the first order's own phone digits also
		// finds it.
		String orders = "5552019999,0,North,1,Scheduled,A,B,(555) 201-0001,,1 A ST,X,IL,1,1.00,8:00 AM,9:00 AM,08:00\n"
				+ "S3000,0,North,2,Scheduled,C,D,(555) 201-9999,,2 B ST,X,IL,1,1.00,8:00 AM,9:00 AM,08:30\n";
		AppDriver.withData(data(orders), () -> {
			open();
			search("5552019999");
			assertEquals("5552019999", shownOrder());
			search("5552010001");
			assertEquals("5552019999", shownOrder());
		});
	}
}
