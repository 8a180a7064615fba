/*
 * Hosts one content frame and a navigation drawer, switching between sections such as product
 * search, calculator, calendar, delivery, dispatch and NPS by adding fragments onto the support
 * back stack. Every screen in a section shares one back-stack name; picking a section pops
 * everything and starts a fresh stack, while drill-down screens are pushed on top with the
 * previous fragment hidden. Drawer selections are queued in _runOnClose and run only once the
 * drawer has finished closing. At startup it empties the temp directory, opens product search, and
 * either asks for credentials or checks the stored ones on a background task.
 */
package com.syvavex;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.BackStackEntry;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvavex.SidebarMenuFragment.SidebarItem;
import com.syvavex.SidebarMenuFragment.SidebarMenuListener;
import com.syvavex.calculator.CalculatorFragment;
import com.syvavex.calendar.CalendarFragment;
import com.syvavex.delivery.DeliveryFragment;
import com.syvavex.dispatch.DispatchOrderDetailFragment;
import com.syvavex.dispatch.DispatchedOrderListFragment;
import com.syvavex.dispatch.DispatchedOrderListFragment.DispatchedOrderListListener;
import com.syvavex.model.BMFService.QueryType;
import com.syvavex.model.DispatchedOrder;
import com.syvavex.model.Product;
import com.syvavex.model.ProductResponse;
import com.syvavex.model.Products;
import com.syvavex.nps.NPSFragment;
import com.syvavex.productsearch.DetailViewFragment;
import com.syvavex.productsearch.DetailViewFragment.DetailViewListener;
import com.syvavex.productsearch.PhotoViewFragment;
import com.syvavex.productsearch.ProductSearchFragment;
import com.syvavex.productsearch.ProductSearchFragment.ProductSearchListener;
import com.syvavex.productsearch.ProductsViewFragment;
import com.syvavex.productsearch.ProductsViewFragment.ProductsViewListener;
import com.syvavex.util.FileUtil;
import com.syvavex.util.Lang;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Implements the listener interfaces of its child fragments, so fragments report user actions here
 * and the activity decides which screen to push.
 */
public class MainActivity extends SherlockFragmentActivity implements
        ProductSearchListener, ProductsViewListener, DetailViewListener,
        DispatchedOrderListListener, DrawerListener,
        SidebarMenuListener, FragmentParentInfo,
        OnBackStackChangedListener {

    /**
     * Back-stack entry names; every screen pushed for a section carries its section's name, so
     * topBackStack tells which section is showing.
     */
    private static final String BS_PRODUCTSEARCH = "ps";
    private static final String BS_CALCULATOR = "calc";
    private static final String BS_CALENDAR = "cal";
    private static final String BS_DELIVERY = "deliv";
    private static final String BS_DISPATCH = "disp";
    private static final String BS_NPS = "nps";

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mTitle;

    /**
     * Work queued by drawer selections, run in insertion order and then cleared in onDrawerClosed.
     */
    private List<Runnable> _runOnClose = new ArrayList<Runnable>();

    /**
     * Request codes for SignInActivity: a cancelled first sign-in closes the activity, while a
     * re-sign-in only reports the stored username.
     */
    private static final int REQUEST_SIGNIN = 0;
    private static final int REQUEST_RESIGNIN = 1;
    
    private BMFConnectPreferences _prefs;
    
    FragmentManager _fragmentManager;
    /**
     * Mirrors the fragments added by displayFragment in push order; its top is hidden when the
     * next one is added, and onBackPressed and popToBase keep it in step with the back stack.
     */
    private Stack<Fragment> _frags = new Stack<Fragment>();

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setTitle(R.string.search_title);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setupMenu(savedInstanceState);

        mTitle = getTitle();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // The toggle draws the action-bar drawer icon; its callbacks only run because the
        // activity, which is registered as the drawer listener below, forwards each drawer event
        // to it.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                // The activity clears _runOnClose before forwarding the close, so when reached
                // from onDrawerClosed the queue is empty and mTitle replaces the drawer title.
                if (_runOnClose.size() == 0) {
                    getSupportActionBar().setTitle(mTitle);
                    supportInvalidateOptionsMenu();
                }
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle("Select Action");
                supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(this);

        // Must run before haveAccountInfo and SignIn read _prefs; it also makes the singleton
        // reachable through getInstance.
        _prefs = BMFConnectPreferences.init(this);
        _fragmentManager = getSupportFragmentManager();

        // Deletes files left from earlier runs, such as image attachments written by
        // onEmailCustomer into this directory.
        File temp = FileUtil.getTempDir();
        temp.mkdirs();
        for (File f : temp.listFiles()) {
            f.delete();
        }

        // Points the image loader's disk cache at the app's image cache directory.
        File ext = FileUtil.getImageCacheDir();
        ext.mkdirs();
        UrlImageViewHelper.setStoragePath(ext.getAbsolutePath());

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Search is shown whether or not sign-in later succeeds; any sign-in screen opens over it.
        displayProductSearch();
        
        // Without a stored username and password, SignInActivity is started; otherwise the stored
        // pair is checked in the background, and a failure falls back to SignInActivity.
        if (!haveAccountInfo()) {
            getAccountInfo();
        }
        else {
            new SignIn().execute();
        }
    }

    /**
     * True only when both stored values pass the Lang.isEmpty check as non-empty.
     */
    private boolean haveAccountInfo() {
        return !Lang.isEmpty(_prefs.getUsername()) &&
               !Lang.isEmpty(_prefs.getPassword());
    }
    
    private void setupMenu(Bundle savedInstanceState) {
        // On recreation the fragment manager restores the sidebar fragment itself; adding it again
        // would put a second copy in menu_frame.
        if (savedInstanceState == null) {
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
            t.replace(R.id.menu_frame, new SidebarMenuFragment());
            t.commit();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void setTitle(CharSequence title) {
        // Kept in mTitle so the drawer-close handler can restore it after the drawer's own title.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Matches the drawer indicator to the drawer's restored open or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Forwards the change so the toggle can refresh its drawer indicator.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
        case android.R.id.home:
            // With more than one entry the home button acts as Up and pops one screen; at a
            // section's base it opens or closes the drawer instead, matching the indicator chosen
            // in onBackStackChanged.
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                onBackPressed();
            }
            else {
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawers();
                }
                else {
                    // Hides the soft keyboard of the focused view before the drawer slides over
                    // it.
                    if (getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), 0);
                    }
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            }
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    @Override
    public void onBackStackChanged() {
        // The newest entry's breadcrumb title, set in displayFragment, becomes the action-bar
        // title. The drawer icon shows only at exactly one entry: search alone shows it, while
        // search plus results shows the Up arrow.
        if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            BackStackEntry entry =
                    this.getSupportFragmentManager().getBackStackEntryAt(
                            this.getSupportFragmentManager().getBackStackEntryCount() - 1) ;
            this.setTitle(entry.getBreadCrumbTitle());
            supportInvalidateOptionsMenu();
            if (this.getSupportFragmentManager().getBackStackEntryCount() > 1) {
                mDrawerToggle.setDrawerIndicatorEnabled(false);
            }
            else {
                mDrawerToggle.setDrawerIndicatorEnabled(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A single entry is a section's base screen; popping it would leave the content frame
        // empty, so the activity finishes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        }
        else {
            // Empty after a rotation, when the framework has restored the screens itself.
            if (!_frags.isEmpty()) {
                _frags.pop();
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SIGNIN) {
            // No credentials were entered on the first sign-in, so the activity closes.
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
        else if (requestCode == REQUEST_RESIGNIN) {
            // Reports the stored username whatever the result code, so a cancelled re-sign-in
            // shows the previous username.
            Toast.makeText(getApplicationContext(), "Logged in as " + _prefs.getUsername(), Toast.LENGTH_SHORT).show();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void getAccountInfo() {
        Intent i = new Intent(this, SignInActivity.class);
        this.startActivityForResult(i, REQUEST_SIGNIN);
    }

    private void getReSignIn() {
        Intent i = new Intent(this, SignInActivity.class);
        this.startActivityForResult(i, REQUEST_RESIGNIN);
    }
       
    @Override
    public void onSearchResult(QueryType type, String term, ProductResponse response) {
        // A null response pushes no screen.
        if (response != null) {
            displayInventoryItems(term, response.getProducts());
        }
    }

    @Override
    public void onItemClicked(ProductsViewFragment v, Product item, boolean collectionItem) {
        displayDetail(item, collectionItem);
    }

    @Override
    public void onCollection(DetailViewFragment v,
            Products items) {
        displayCollectionItems(items);
    }

    @Override
    public void onViewPhoto(DetailViewFragment v, Product item) {
        displayProductPhoto(item);
    }

    @Override
    public void onSidebarMenuItemSelected(SidebarItem item) {
        Log.i("ACMEHOME", "Menu Item: " + item.toString());
        if (item == SidebarItem.ITEM_PRODUCTSEARCH) {
            // The screen switch waits until onDrawerClosed runs the queue; for the other sections
            // the action-bar title changes right away, while the drawer is still closing.
            _runOnClose.add(new Runnable() {
                @Override
                public void run() {
                    displayProductSearch();
                }
            });
        }
        else if (item == SidebarItem.ITEM_CALCULATOR) {
            getSupportActionBar().setTitle(getString(R.string.calculator_title));
            _runOnClose.add(new Runnable() {
                @Override
                public void run() {
                    displayCalculator();
                }
            });
        }
        else if (item == SidebarItem.ITEM_CALENDAR) {
            getSupportActionBar().setTitle(getString(R.string.calendar_title));
            _runOnClose.add(new Runnable() {
                @Override
                public void run() {
                    displayCalendar();
                }
            });
        }
        else if (item == SidebarItem.ITEM_DELIVERY) {
            getSupportActionBar().setTitle(getString(R.string.delivery_title));
            _runOnClose.add(new Runnable() {
                @Override
                public void run() {
                    displayDelivery();
                }
            });
        }
        else if (item == SidebarItem.ITEM_DISPATCH) {
            getSupportActionBar().setTitle(getString(R.string.dispatch_title));
            _runOnClose.add(new Runnable() {
                @Override
                public void run() {
                    displayDispatch();
                }
            });
        }
        else if (item == SidebarItem.ITEM_NPS) {
            getSupportActionBar().setTitle(getString(R.string.nps_title));
            _runOnClose.add(new Runnable() {
                @Override
                public void run() {
                    displayNPS();
                }
            });
        }
        else if (item == SidebarItem.ITEM_LOGIN) {
            // Sign-in opens at once with nothing queued, so the current screen stays.
            getReSignIn();
        }
        // Closing leads to onDrawerClosed, which runs whatever was queued above.
        mDrawerLayout.closeDrawers();
    }
    
    /* Called whenever we call supportInvalidateOptionsMenu() */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If the nav drawer is open, hide action items related to the content view
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(GravityCompat.START);
        // Hides every action item while the drawer is open; opening and closing both invalidate
        // the menu, so this runs again each time.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(!drawerOpen);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Runs queued work in order, then clears it so the next close does not repeat it.
        for (Runnable r : _runOnClose) {
            r.run();
        }
        _runOnClose.clear();
        // Forwarded only after clearing, so the toggle's close handler sees an empty queue.
        mDrawerToggle.onDrawerClosed(drawerView); 
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // The activity is the registered drawer listener, so this and the next two handlers pass
        // each event on to the toggle.
        mDrawerToggle.onDrawerOpened(drawerView); 
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        mDrawerToggle.onDrawerSlide(drawerView, slideOffset); 
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        mDrawerToggle.onDrawerStateChanged(newState);
    }

    @Override
    public boolean isDrawerOpen() {
        // Lets child fragments check, through FragmentParentInfo, whether the drawer covers them.
        return mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    @Override
    public void onEmailCustomer(DetailViewFragment v, final Product item) {
        // Builds an HTML body from the product's SKU, description and model number; Html.fromHtml
        // turns it into styled text for EXTRA_TEXT.
        String body = "<html><head></head><body>I've included information on an item that may interest you.<br><br>";
        body += "Product SKU: " + item.getSkuNumber() + "<br>";
        body += "Description: " + item.getDescription() + "<br>";
        body += "Model: " + item.getModelNumber() + "<br><br>";
        body += "<a href=\"http://www.acmehomestore.example\">http://www.acmehomestore.example</a><br><br>";
        body += "</body></html>";

        final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Thanks for Choosing Acme Home Store");
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        sendIntent.setType("text/html");
        // The product image is fetched off the main thread; the send intent starts only after that
        // attempt ends.
        AsyncTask<Void, Void, File> downloader = new AsyncTask<Void, Void, File>() {

            @Override
            protected File doInBackground(Void... params) {
                File tempDir = FileUtil.getTempDir();
                // The file name comes from the model number, so that value decides the path.
                File file = new File(tempDir, item.getModelNumber() + ".jpg");
                // A model number such as "../x" would resolve outside the temp directory;
                // isInsideDir rejects it before any download. A failed copyLocal also leaves the
                // result null.
                if (!isInsideDir(tempDir, file) ||
                        !UrlImageViewHelper.copyLocal(MainActivity.this, "https://" + item.getImageURL(), file)) {
                    file = null;
                }

                return file;
            }

            @Override
            protected void onPostExecute(File result) {
                // The image is attached only if a non-empty file exists; otherwise the message
                // goes without it.
                if (result != null && result.exists() && result.length() > 0) {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(result));
                }

                // Started in every case, with or without an attachment.
                MainActivity.this.startActivity(sendIntent);
            }
        };

        downloader.execute();
    }

    @Override
    public void onDispatchedOrderSelect(DispatchedOrder order) {
        displayDispathDetail(order);
    }

    @Override
    public void onDispatchedOrderShowMap(DispatchedOrder order) {
        Log.i("Dispath", "Show map for " + order.getDeliveryAddress());
    }

    private void displayProductSearch() {
        // The count check comes first because topBackStack needs an entry. If the top entry is any
        // search-section screen (search, results, detail, collection or photo), nothing changes;
        // otherwise every entry is popped and a fresh search screen becomes the base.
        if (_fragmentManager.getBackStackEntryCount() == 0 ||
            !topBackStack().equals(BS_PRODUCTSEARCH)) 
        {
            popToBase();
            displayFragment(new ProductSearchFragment(), "Search", "Search Inventory", BS_PRODUCTSEARCH);
        }
    }

    /**
     * Pushed above search in the same section and titled with the search term, so Back returns to
     * the search form.
     */
    private void displayInventoryItems(String term, Products items) {
        ProductsViewFragment itemsView =
                ProductsViewFragment.makeFragment(ProductsViewFragment.ViewMode.MODE_INVENTORY, items, term);
        displayFragment(itemsView, "Items", term, BS_PRODUCTSEARCH);
    }

    private void displayDetail(Product product, boolean collectionItem) {
        DetailViewFragment detailView = DetailViewFragment.makeFragment(product, collectionItem);
        displayFragment(detailView, "Detail", "Detail", BS_PRODUCTSEARCH);
    }

    private void displayCollectionItems(Products items) {
        if (items != null) {
            // Null items push nothing, and a collection list carries no search term.
            ProductsViewFragment itemsView = ProductsViewFragment.makeFragment(ProductsViewFragment.ViewMode.MODE_COLLECTION, items, null);
            displayFragment(itemsView, "Collection", "Collection", BS_PRODUCTSEARCH);
        }
    }

    private void displayProductPhoto(Product item) {
        displayFragment(PhotoViewFragment.makeFragment(item), "Photo", "Photo", BS_PRODUCTSEARCH);
    }

    private void displayCalculator() {
        // topBackStack needs at least one entry. Re-selecting the section already showing leaves
        // its stack as it is, including any pushed screens.
        if (!topBackStack().equals(BS_CALCULATOR)) {
            popToBase();
            displayFragment(new CalculatorFragment(), "Calc", "Calculator", BS_CALCULATOR);
        }
    }

    private void displayCalendar() {
        if (!topBackStack().equals(BS_CALENDAR)) {
            popToBase();
            displayFragment(new CalendarFragment(),
                    getString(R.string.calendar_shorttitle),
                    getString(R.string.calendar_title),
                    BS_CALENDAR);
        }
    }

    private void displayDelivery() {
        if (!topBackStack().equals(BS_DELIVERY)) {
            popToBase();
            displayFragment(DeliveryFragment.makeFragment(),
                    getString(R.string.delivery_shorttitle),
                    getString(R.string.delivery_title),
                    BS_DELIVERY);
        }
    }

    private void displayDispatch() {
        if (!topBackStack().equals(BS_DISPATCH)) {
            popToBase();
            displayFragment(DispatchedOrderListFragment.makeFragment(),
                    getString(R.string.dispatch_shorttitle),
                    getString(R.string.dispatch_title),
                    BS_DISPATCH);
        }
    }

    private void displayDispathDetail(DispatchedOrder order) {
        // Keeps the dispatch name, so the detail stays in the dispatch section above the order
        // list.
        displayFragment(DispatchOrderDetailFragment.makeFragment(order), "Order", "Order: " + order.getOrderNumber(), BS_DISPATCH); 
    }

    private void displayNPS() {
        if (!topBackStack().equals(BS_NPS)) {
            popToBase();
            displayFragment(NPSFragment.makeFragment(), 
                    getString(R.string.nps_shorttitle), 
                    getString(R.string.nps_title), BS_NPS);
        }
    }

    /**
     * Adds f over the hidden previous fragment instead of replacing it, so the previous view keeps
     * its state and reappears when Back reverses the transaction. commit is asynchronous, so the
     * breadcrumb titles reach the action bar only when onBackStackChanged runs.
     */
    private void displayFragment(Fragment f, String shortTitle, String title, String bsName) {
        FragmentTransaction fragmentTransaction = _fragmentManager.beginTransaction();
        if (_frags.size() > 0) {
            fragmentTransaction.hide(_frags.peek());
        }
        fragmentTransaction.add(R.id.content_frame, f);
        fragmentTransaction.setBreadCrumbTitle(title);
        fragmentTransaction.setBreadCrumbShortTitle(shortTitle);
        fragmentTransaction.addToBackStack(bsName);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();
        
        // Tracked at once, before the transaction executes, so the next call hides it.
        _frags.add(f);
    }

    private void popToBase() {
        // popBackStack only schedules the pop; executing pending transactions each time lowers the
        // count, which lets the loop end.
        while (_fragmentManager.getBackStackEntryCount() > 0) {
            _fragmentManager.popBackStack();
            _fragmentManager.executePendingTransactions();
        }

        // Cleared once the stack is empty, so the next displayFragment has nothing to hide.
        _frags.clear();
    }

    private String topBackStack() {
        // Name of the newest entry; getBackStackEntryAt needs at least one entry.
        return _fragmentManager.getBackStackEntryAt(_fragmentManager.getBackStackEntryCount() - 1).getName();
    }

    /**
     * Compares canonical paths, which resolve "..". The trailing separator stops a sibling with a
     * shared prefix from matching: with dir /a/temp, the path /a/temp2/x.jpg starts with "/a/temp"
     * but not with "/a/temp/". An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath += File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Checks the stored credentials with the shared service while an indeterminate progress dialog
     * is shown.
     */
    private class SignIn extends AsyncTask<Void, Void, Boolean> {
    
        private ProgressDialog _progressDialog;
    
        @Override
        protected void onPreExecute() {
            _progressDialog = ProgressDialog.show(MainActivity.this, null, MainActivity.this.getText(R.string.signin_attempt), true);
    
            super.onPreExecute();
        }
    
        @Override
        protected Boolean doInBackground(Void... params) {
            // Uses the application-wide service from BMFApplication, called off the main thread.
            return ((BMFApplication) MainActivity.this.getApplication()).getService()
                    .authenticate(_prefs.getUsername(), _prefs.getPassword()); 
        }
    
        @Override
        protected void onPostExecute(Boolean result) {
            _progressDialog.dismiss();
            // On failure the sign-in screen opens with REQUEST_SIGNIN, so cancelling it closes the
            // activity.
            if (result) {
                Log.i(BMFConnectConstants.LOG_TAG, "authenticated");
            }
            else {
                MainActivity.this.getAccountInfo();
            }
        }
    
    }
}
