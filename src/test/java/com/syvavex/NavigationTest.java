/*
 * Walks a signed-in app through its drawer: the calculator screen sits one back-stack level in,
 * where Home only toggles the drawer. A product search pushes a second level titled with its
 * query, and Home there pops back instead of opening the drawer.
 */
package com.syvavex;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The side menu switches screens; Home opens the drawer at the top, goes back when deeper. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	@Test
	public void sideMenuHomeAndBack() throws Exception {
		MainActivity main = AppDriver.startSignedIn();
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);

		AppDriver.menu(main, R.id.menuitem_calculator);
		assertEquals("Calculator", main.getSupportActionBar().getTitle());
		assertNotNull(main.findViewById(R.id.display));
		assertNull(main.findViewById(R.id.search_productid));
		// A count of one is still top level for Home, which is why the taps below toggle the
		// drawer.
		assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

		// The first tap opens the drawer and the second closes it; settle lets the drawer
		// animation finish before each check.
		shadowOf(main).clickMenuItem(android.R.id.home);
		AppDriver.settle(drawer);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		shadowOf(main).clickMenuItem(android.R.id.home);
		AppDriver.settle(drawer);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));

		AppDriver.menu(main, R.id.menuitem_productsearch);
		assertEquals("Search Inventory", main.getSupportActionBar().getTitle());
		((EditText) main.findViewById(R.id.search_productid)).setText("oak");
		((Button) main.findViewById(R.id.search_searchproduct)).performClick();
		// The search goes to the stub server in the background, so the test waits for the results
		// screen to be pushed.
		AppDriver.waitFor(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 2);
		// The results screen takes the search text as its title.
		assertEquals("oak", main.getSupportActionBar().getTitle());

		shadowOf(main).clickMenuItem(android.R.id.home); // deeper: back
		AppDriver.waitFor(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 1);
		// Going back from the deeper screen must not also open the drawer, and it restores the
		// search screen's title.
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		assertEquals("Search Inventory", main.getSupportActionBar().getTitle());

		main.onBackPressed(); // top level: leaves the app
		assertTrue(main.isFinishing());
	}
}
