/*
 * Checks the NPS scores screen, which loads several score files and a store list and then shows an
 * expandable list with an overall group and a quarter group. Each row shows a score, place name,
 * response count and coloured background. changedData copies the served sample files to a
 * temporary folder, changes one company score and sets every file's modification time, so withData
 * can test both the 304 path and a forced refresh. Other tests delete one file to bring up the
 * load-error alert, and build NPSScore objects from split CSV lines to check field layouts.
 */
package com.syvavex.nps;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.view.View;

import com.syvavex.AppDriver;
import com.syvavex.MainActivity;
import com.syvavex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The NPS scores. */
@RunWith(RobolectricTestRunner.class)
public class NpsTest {
	private MainActivity _main;

	private ExpandableListAdapter scores() throws Exception {
		// Waits for the loading dialog to close and asserts the list is visible before returning
		// its adapter, so every call also checks that loading finished.
		AppDriver.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		ExpandableListView list = (ExpandableListView) _main.findViewById(R.id.nps_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		return list.getExpandableListAdapter();
	}

	/** score, place, responses and colour of a row. */
	private String row(ExpandableListAdapter adapter, int group, int child) {
		View row = adapter.getChildView(group, child, false, null, null);
		// The background's source resource decides the colour word, and any other drawable gives
		// "?".
		int colour = shadowOf(row.findViewById(R.id.nps_score).getBackground()).getCreatedFromResId();
		return AppDriver.text(row, R.id.nps_score) + " " + AppDriver.text(row, R.id.nps_location_name) + " "
				+ AppDriver.text(row, R.id.nps_location_responses) + " "
				+ (colour == R.drawable.nps_green ? "green" : colour == R.drawable.nps_yellow ? "yellow" : colour == R.drawable.nps_red ? "red" : "?");
	}

	private String group(ExpandableListAdapter adapter, int group) {
		View view = adapter.getGroupView(group, true, null, null);
		return AppDriver.text(view, R.id.nps_group_title) + " " + AppDriver.text(view, R.id.nps_group_range);
	}

	/** A copy of the sample NPS files, with one score changed and dated long ago. */
	private static File changedData() throws Exception {
		File folder = Files.createTempDirectory("nps").toFile();
		File nps = new File(folder, "nps");
		nps.mkdir();
		// Copies every file from the nps folder under the stub.data system property, overwriting
		// any copy already present.
		for (File f : new File(System.getProperty("stub.data"), "nps").listFiles()) {
			Files.copy(f.toPath(), new File(nps, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		File company = new File(nps, "companynps365.csv");
		// Replaces the text 47.5 with 61.0 in the company file, so the Company overall row changes
		// once it is downloaded again.
		Files.write(company.toPath(), new String(Files.readAllBytes(company.toPath()), "UTF-8").replace("47.5", "61.0").getBytes("UTF-8"));
		for (File f : nps.listFiles()) {
			// Every file gets the same fixed modification time, which the If-Modified-Since check
			// compares against.
			f.setLastModified(946684800000L);
		}
		return folder;
	}

	@Test
	public void scoresRefreshAndCachedCopies() throws Exception {
		_main = AppDriver.startSignedIn();
		AppDriver.menu(_main, R.id.menuitem_nps);
		ExpandableListAdapter adapter = scores();
		assertEquals(2, adapter.getGroupCount());
		// Each group title carries the date range read from the data.
		assertEquals("Overall (2025-12-01 to 2026-11-30)", group(adapter, 0));
		assertEquals("Quarter (2026-09-01 to 2026-11-30)", group(adapter, 1));
		assertEquals(5, adapter.getChildrenCount(0)); // the malformed row is skipped
		// In this sample, 50.0 and above show green, 41.0 to 47.5 yellow, and 40.0 and 38.5 red.
		assertEquals("47.5 Company 1010 yellow", row(adapter, 0, 0));
		assertEquals("55.0 Springfield 300 green", row(adapter, 0, 1));
		assertEquals("40.0 Lakeside 290 red", row(adapter, 0, 2));
		assertEquals("45.5 Online Store 220 yellow", row(adapter, 0, 3));
		assertEquals("41.0 Company 169 yellow", row(adapter, 0, 4));
		assertEquals("52.0 Company 270 green", row(adapter, 1, 0));
		assertEquals("50.0 Springfield 85 green", row(adapter, 1, 1));
		assertEquals("38.5 Riverton 85 red", row(adapter, 1, 2));

		AppDriver.withData(changedData(), () -> {
			// opened again: 304 for each file, the cached copies are shown
			AppDriver.menu(_main, R.id.menuitem_productsearch);
			AppDriver.menu(_main, R.id.menuitem_nps);
			// The old 47.5 still shows, so the cached copy was used rather than the changed file.
			assertEquals("47.5 Company 1010 yellow", row(scores(), 0, 0));
			assertEquals(3, scores().getChildrenCount(1));
			// refresh downloads them all
			shadowOf(_main).clickMenuItem(1);
			// Waits for the refresh's loading dialog to appear; scores() then waits for it to
			// close.
			AppDriver.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
			// The new 61.0 shows green where 47.5 was yellow.
			assertEquals("61.0 Company 1010 green", row(scores(), 0, 0));
		});
	}

	@Test
	public void missingStoreListOrFileShowsTheLoadError() throws Exception {
		_main = AppDriver.startSignedIn();
		File noStores = changedData();
		// Without the store list the load fails as a whole, not just the store names.
		new File(noStores, "nps/stores.csv").delete();
		AppDriver.withData(noStores, () -> {
			AppDriver.menu(_main, R.id.menuitem_nps);
			assertEquals(_main.getString(R.string.nps_loaderror), AppDriver.alert());
		});
		File noQuarter = changedData();
		new File(noQuarter, "nps/storenpsqtr.csv").delete();
		AppDriver.withData(noQuarter, () -> {
			// The screen is already open from the first block, so the refresh item triggers this
			// second load.
			shadowOf(_main).clickMenuItem(1);
			assertEquals(_main.getString(R.string.nps_loaderror), AppDriver.alert());
		});
	}

	@Test
	public void rowLayoutsByFieldCount() {
		// Thirteen fields give the company layout: no store location, an NPS of 0, and responses
		// taken from index 11.
		NPSScore company = new NPSScore("2026-01-01,2026-03-31,x,8,9,1,2,3,4,5,6,77,Overall".split(","));
		assertNull(company.getStoreLocation());
		assertEquals(0f, company.getNPS(), 0f);
		assertEquals("77", company.getCountResponse());
		// Fourteen fields give the store layout: location at index 2, NPS at index 3, responses at
		// index 12 and score type at index 13.
		NPSScore store = new NPSScore("2026-01-01,2026-03-31,14,42.5,8,9,1,2,3,4,5,6,88,Overall".split(","));
		assertEquals("14", store.getStoreLocation());
		assertEquals(42.5f, store.getNPS(), 0f);
		assertEquals("88", store.getCountResponse());
		assertEquals("Overall", store.getScoreType());
	}

	@Test(expected = ArrayIndexOutOfBoundsException.class)
	public void shortRowIsRejected() {
		// Four fields are too few for either layout, so the constructor reads past the end of the
		// array.
		new NPSScore("2026-01-01,2026-03-31,14,42.5".split(","));
	}
}
