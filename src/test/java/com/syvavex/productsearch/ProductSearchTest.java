/*
 * Drives product search end to end. A term typed into the search field, or a scanned barcode, runs
 * a search whose rows fill the inventory list, and tapping a row opens a detail screen with
 * locations, a photo, an email action and the item's collection. Helpers find views through
 * AppDriver.top and poll with AppDriver.waitFor, because results, images and detail data arrive
 * later. Other tests cover the alerts for an empty term, no items, an error with or without a
 * description, closing the activity while tasks are held, and rotation on the detail screen.
 */
package com.syvavex.productsearch;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.syvavex.AppDriver;
import com.syvavex.MainActivity;
import com.syvavex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search, barcode, detail, collection, photo and email. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp") // tall enough for every row
public class ProductSearchTest {
	private MainActivity _main;

	private void search(String term) {
		EditText field = (EditText) _main.findViewById(R.id.search_productid);
		field.setText(term);
		// Sets the text, then clicks the search button.
		_main.findViewById(R.id.search_searchproduct).performClick();
	}

	private ListView waitForList(int rows) throws Exception {
		AppDriver.waitFor(() -> {
			View list = AppDriver.top(_main).findViewById(R.id.inventoryitems);
			// getChildCount counts only laid-out rows, so the poll compares the rows actually on
			// screen with the expected count.
			return list != null && ((ListView) list).getChildCount() == rows;
		});
		return (ListView) AppDriver.top(_main).findViewById(R.id.inventoryitems);
	}

	private View openDetail(ListView list, int row) throws Exception {
		list.getChildAt(row).performClick();
		// The locations list appearing marks the detail screen as shown.
		AppDriver.waitFor(() -> AppDriver.top(_main).findViewById(R.id.locations) != null);
		return AppDriver.top(_main);
	}

	private static int imageWidth(View root, int id) {
		Drawable d = ((ImageView) root.findViewById(id)).getDrawable();
		// Width of the bitmap shown, or 0 when there is none. The tests wait for 40 for a
		// thumbnail and 120 for the large photo.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	@Test
	public void searchByDescriptionWithButtonAndEnter() throws Exception {
		_main = AppDriver.startSignedIn();
		search("sofa");
		ListView list = waitForList(2);
		View row = list.getChildAt(0);
		assertEquals("100200", AppDriver.text(row, R.id.inventory_sku));
		assertEquals("MH-310", AppDriver.text(row, R.id.inventory_model));
		assertEquals("Harbor Sofa Gray", AppDriver.text(row, R.id.inventory_desc));
		assertEquals("$899.00", AppDriver.text(row, R.id.inventory_price));
		assertEquals("14", AppDriver.text(row, R.id.inventory_netavail));
		assertEquals("Quinn Leather Sofa Brown", AppDriver.text(list.getChildAt(1), R.id.inventory_desc));
		AppDriver.waitFor(() -> imageWidth(list.getChildAt(0), R.id.inventory_image) == 40);
		// The action bar title becomes the search term.
		assertEquals("sofa", _main.getSupportActionBar().getTitle());

		_main.onBackPressed();
		EditText field = (EditText) _main.findViewById(R.id.search_productid);
		field.setText("harbor gray");
		// Enter on the field also submits, and this term gives three rows with Harbor Chair Gray
		// last.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("Harbor Chair Gray", AppDriver.text(waitForList(3).getChildAt(2), R.id.inventory_desc));
	}

	@Test
	public void searchAlerts() throws Exception {
		_main = AppDriver.startSignedIn();
		search("");
		assertEquals(_main.getString(R.string.search_noterm_text), AppDriver.alert());
		search("recliner");
		assertEquals(_main.getString(R.string.search_noitems), AppDriver.alert());
		// Changing stub.servicePassword makes the search end in the unknown-error alert. It is
		// cleared in finally so other tests get normal answers.
		System.setProperty("stub.servicePassword", "changed");
		try {
			search("sofa"); // an error code without a description
			assertEquals(_main.getString(R.string.search_unknownerror), AppDriver.alert());
		} finally {
			System.clearProperty("stub.servicePassword");
		}
	}

	/** The system closes the screen while a detail lookup or a search runs; the task then ends quietly. */
	@Test
	public void closedWhileLookingUpOrSearching() throws Exception {
		_main = AppDriver.startSignedIn();
		List<Runnable> held = AppDriver.holdTasks();
		search("harbor sofa");
		// Held tasks are released at set points. The search finishes before the row tap, the
		// detail lookup runs only after the activity closes, and the second search runs after its
		// activity closes. The test passes if none of these throws.
		AppDriver.run(held);
		waitForList(1).getChildAt(0).performClick();
		AppDriver.close(_main);
		AppDriver.run(held);
		_main = Robolectric.setupActivity(MainActivity.class);
		AppDriver.run(held);
		search("recliner");
		AppDriver.close(_main);
		AppDriver.run(held);
	}

	@Test
	public void rotatedOnDetailThenBack() throws Exception {
		_main = AppDriver.startSignedIn();
		search("harbor sofa");
		openDetail(waitForList(1), 0);
		// rotate yields the new activity, so _main is replaced. Sign-in is awaited again before
		// reading the detail, which still shows SKU 100200.
		_main = AppDriver.rotate(_main);
		AppDriver.waitFor(() -> AppDriver.signedIn(_main));
		assertEquals("100200", AppDriver.text(AppDriver.top(_main), R.id.inventory_sku));
		_main.onBackPressed();
		assertEquals("Harbor Sofa Gray", AppDriver.text(waitForList(1).getChildAt(0), R.id.inventory_desc));
	}

	@Test
	public void errorDescriptionIsShown() throws Exception {
		// This account's searches come back with an error description, and the alert shows that
		// text.
		_main = AppDriver.start("sam.ray@furniture-store.example", "table-2026");
		AppDriver.waitFor(() -> AppDriver.signedIn(_main));
		search("sofa");
		assertEquals("Unknown store location 77", AppDriver.alert());
	}

	@Test
	public void scannedBarcodesAreSearched() throws Exception {
		_main = AppDriver.startSignedIn();
		_main.findViewById(R.id.search_scanbarcode).performClick();
		// With no scanner app resolvable, the scan button shows the not-installed alert.
		assertEquals(_main.getString(R.string.seach_barcode_notinstalled_text), AppDriver.alert());

		Intent scan = new Intent("com.google.zxing.client.android.SCAN").setPackage("com.google.zxing.client.android");
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		// Registers a scanner activity with the shadow package manager, so the SCAN intent
		// resolves and the button starts it for a result.
		shadowOf(_main.getPackageManager()).addResolveInfoForIntent(scan, scanner);

		_main.findViewById(R.id.search_scanbarcode).performClick();
		IntentForResult started = shadowOf(_main).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
		// The UPC_A result 010045123456 is searched and finds Harbor Sofa Gray.
		Intent result = new Intent().putExtra("SCAN_RESULT", "010045123456").putExtra("SCAN_RESULT_FORMAT", "UPC_A");
		shadowOf(_main).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertEquals("Harbor Sofa Gray", AppDriver.text(waitForList(1).getChildAt(0), R.id.inventory_desc));

		_main.onBackPressed();
		_main.findViewById(R.id.search_scanbarcode).performClick();
		started = shadowOf(_main).getNextStartedActivityForResult();
		// A QR_CODE result, 20011, is searched as well and finds Quinn Leather Sofa Brown.
		result = new Intent().putExtra("SCAN_RESULT", "20011").putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
		shadowOf(_main).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertEquals("Quinn Leather Sofa Brown", AppDriver.text(waitForList(1).getChildAt(0), R.id.inventory_desc));
	}

	@Test
	public void detailCollectionPhotoAndEmail() throws Exception {
		_main = AppDriver.startSignedIn();
		search("harbor sofa");
		View detail = openDetail(waitForList(1), 0);
		assertEquals("100200", AppDriver.text(detail, R.id.inventory_sku));
		assertEquals("$899.00", AppDriver.text(detail, R.id.inventory_price));
		ListView locations = (ListView) detail.findViewById(R.id.locations);
		AppDriver.waitFor(() -> locations.getChildCount() == 2);
		assertEquals("Main Street", AppDriver.text(locations.getChildAt(0), R.id.location_name));
		assertEquals("5", AppDriver.text(locations.getChildAt(0), R.id.location_qty));
		// Each location row shows its quantity and the next purchase order line.
		assertEquals("PO 4411 due 01/15", AppDriver.text(locations.getChildAt(0), R.id.location_nextpo));
		assertEquals("Lakeside", AppDriver.text(locations.getChildAt(1), R.id.location_name));

		// The loaded photo opens the large one
		AppDriver.waitFor(() -> imageWidth(detail, R.id.inventory_image) == 40);
		detail.findViewById(R.id.inventory_image).performClick();
		AppDriver.waitFor(() -> AppDriver.top(_main).findViewById(R.id.image) != null
				&& imageWidth(AppDriver.top(_main), R.id.image) == 120);
		assertEquals("Photo", _main.getSupportActionBar().getTitle());
		_main.onBackPressed();

		// Email with the photo attached
		detail.findViewById(R.id.btn_email).performClick();
		// The send intent is started later, so this polls with peek before taking it.
		AppDriver.waitFor(() -> shadowOf(_main).peekNextStartedActivity() != null);
		Intent send = shadowOf(_main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Thanks for Choosing Acme Home Store", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Product SKU: 100200"));
		// The attachment is a file named after the model, MH-310.jpg, and must not be empty.
		File photo = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("MH-310.jpg", photo.getName());
		assertTrue(photo.length() > 0);

		// The collection, whose items open without the collection button
		detail.findViewById(R.id.btn_collection).performClick();
		ListView collection = waitForList(3);
		assertEquals("Collection", _main.getSupportActionBar().getTitle());
		View item = openDetail(collection, 1);
		assertEquals("100201", AppDriver.text(item, R.id.inventory_sku));
		// An item opened from the collection hides the collection button as INVISIBLE, which keeps
		// its space in the layout.
		assertEquals(View.INVISIBLE, item.findViewById(R.id.btn_collection).getVisibility());
	}
}
