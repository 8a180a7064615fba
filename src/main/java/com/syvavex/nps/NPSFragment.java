/*
 * Shows company and per-store NPS scores in a two-group expandable list. The scores come from four
 * CSV files that are fetched over HTTP and cached in app-private storage. loadAllFiles resets the
 * adapter, queues four loader tasks and starts the store-location load; once locations are ready,
 * the tasks run one at a time, each onPostExecute starting the next through onLoadFileComplete.
 * Each loader parses lines into NPSScore objects in the shared adapter, group 0 for overall and
 * group 1 for quarter. The refresh item clears the stored Last-Modified dates so every file is
 * downloaded again rather than read from its cache.
 */
package com.syvavex.nps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvavex.BMFConnectPreferences;
import com.syvavex.FragmentParentInfo;
import com.syvavex.R;
import com.syvavex.model.StoreLocation;
import com.syvavex.model.StoreLocations;
import com.syvavex.util.Lang;
import com.syvavex.util.UIUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

    public class NPSFragment extends SherlockFragment implements StoreLocations.StoreLocationsListener {

        /**
         * Each download URL is paired with the private file name its body is cached under, so a
         * not-modified reply can be served from that file instead.
         */
        private static final String STORE_OVERALL_URL = "https://mail.store-reports.example/svc/files/nps/storenps365.csv";
        private static final String STORE_OVERALL_FILENAME = "NPS_overall_store.csv";
        private static final String STORE_QTR_URL = "https://mail.store-reports.example/svc/files/nps/storenpsqtr.csv";
        private static final String STORE_QTR_FILENAME = "NPS_qtr_store.csv";

        private static final String COMPANY_OVERALL_URL = "https://mail.store-reports.example/svc/files/nps/companynps365.csv";
        private static final String COMPANY_OVERALL_FILENAME = "NPS_overall_company.csv";
        private static final String COMPANY_QTR_URL = "https://mail.store-reports.example/svc/files/nps/companynpsqtr.csv";
        private static final String COMPANY_QTR_FILENAME = "NPS_qtr_company.csv";


        private View _rootView;
        private ProgressDialog _progressDialog;

        /**
         * Loader tasks still to run, in the order they will execute; filled by loadAllFiles and
         * drained by onStoreLocationsReady and onLoadFileComplete.
         */
        private Queue<LoadFile> _queue;

        /**
         * Lookup used by getChildView to turn a store number into a city; replaced on every load.
         */
        private StoreLocations _locations;

        /**
         * Collects the parsed scores; a new adapter is built on every load, so a refresh starts
         * from empty groups instead of appending to the previous rows.
         */
        private NPSAdapter _currentScores;

        public static NPSFragment makeFragment() {
            return (new NPSFragment());
        }         /*-- makeFragment ------------------------------------------*/

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Needed so onPrepareOptionsMenu is called and can add the refresh item.
            setHasOptionsMenu(true);
        }             /*-- onCreate ----------------------------------------------*/

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }               /*-- onAttach ----------------------------------------------*/

        /**
         * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            this._rootView = inflater.inflate(R.layout.nps, container, false);
            return (this._rootView);
        }             /*-- onCreateView ------------------------------------------*/

        /**
         * The refresh item is created once with id 1 and reused on later calls. It is hidden while
         * the parent activity reports its drawer open, and shown otherwise, including when the
         * activity is not a FragmentParentInfo.
         */
        public void onPrepareOptionsMenu(Menu menu) {
            super.onPrepareOptionsMenu(menu);
            boolean hide = false;
            if (getActivity() instanceof FragmentParentInfo) {
                hide = ((FragmentParentInfo) getActivity()).isDrawerOpen();
            }
            MenuItem refresh = menu.findItem(1);
            if (refresh == null) {
                refresh = menu.add(Menu.NONE, 1, Menu.NONE, R.string.dispatch_refresh);
                refresh.setIcon(R.drawable.ic_toolbar_refresh);
                refresh.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            refresh.setVisible(!hide);
        }             /*-- onPrepareOptionsMenu ----------------------------------*/

        public boolean onOptionsItemSelected(MenuItem item) {
            boolean handled = true;
            // Id 1 is the refresh item added in onPrepareOptionsMenu.
            if (item.getItemId() == 1) {
                refresh();
            } else {
                handled = super.onOptionsItemSelected(item);
            }
            return (handled);
        }              /*-- onOptionsItemSelected ---------------------------------*/

        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Runs after onCreateView, so _rootView exists when loadAllFiles hides the list, and
            // getActivity() is available for the dialog and inflater.
            loadAllFiles();
        }         /*-- onActivityCreated -------------------------------------*/

        /**
         * With all four stored dates cleared, no loader sends If-Modified-Since, so each request
         * should get a full 200 reply that rewrites its cache file and stores a fresh date.
         */
        private void refresh() {
            BMFConnectPreferences.getInstance().setLastCompanyOverallDate(null);
            BMFConnectPreferences.getInstance().setLastCompanyQtrDate(null);
            BMFConnectPreferences.getInstance().setLastStoreOverallDate(null);
            BMFConnectPreferences.getInstance().setLastStoreQtrDate(null);
            loadAllFiles();
        }                /*-- refresh -----------------------------------------------*/

        private void loadAllFiles() {
            // Made non-cancelable so nothing can be done until onLoadAllComplete dismisses it.
            this._progressDialog = ProgressDialog.show(getActivity(), null, getText(R.string.nps_loadingorders), true);
            this._progressDialog.setCancelable(false);
            this._progressDialog.setCanceledOnTouchOutside(false);

            LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this._currentScores = new NPSAdapter(mInflater);
            // Kept hidden during loading; fillList later makes it visible or GONE, and on failure
            // it stays invisible.
            this._rootView.findViewById(R.id.nps_list).setVisibility(View.INVISIBLE);

            // Tasks run in the order they are offered here: both company files, then both store
            // files.
            this._queue = new LinkedList<LoadFile>();
            this._queue.offer(new LoadCompanyOverall());
            this._queue.offer(new LoadCompanyQtr());
            this._queue.offer(new LoadStoreOverall());
            this._queue.offer(new LoadStoreQtr());
            // The first download starts only from onStoreLocationsReady, so the city lookup in
            // getChildView has its data before any row is drawn.
            this._locations = new StoreLocations();
            this._locations.loadAsync(this);
        }                /*-- loadAllFiles ------------------------------------------*/

        /**
         * Starts the first of the four queued tasks; the rest are chained by onLoadFileComplete.
         */
        public void onStoreLocationsReady() {
            this._queue.poll().execute();
        }             /*-- onStoreLocationsReady ---------------------------------*/

        /**
         * A failed location load skips every download and goes straight to the error alert.
         */
        public void onStoreLocationsError() {
            onLoadAllComplete(false);
        }               /*-- onStoreLocationsError ---------------------------------*/

        /**
         * Called on the UI thread after each task. A false result stops the chain, leaving later
         * tasks unrun, and reports failure. On success the next task is started until the queue is
         * empty. After the fourth task, for example, the size is 0 and its true result reaches
         * onLoadAllComplete.
         */
        private void onLoadFileComplete(boolean result) {
            if (this._queue.size() == 0 || !result) {
                onLoadAllComplete(result);
            } else {
                this._queue.poll().execute();
            }
        }            /*-- onLoadFileComplete ------------------------------------*/

        /**
         * Dismisses the dialog opened by loadAllFiles in both the success and the failure case.
         */
        private void onLoadAllComplete(boolean result) {
            this._progressDialog.dismiss();

            if (!result) {
                UIUtil.alert(getActivity(), R.string.nps_loaderror_title, R.string.nps_loaderror, R.string.standard_ok);
            } else {
                fillList();
            }
        }              /*-- onLoadAllComplete -------------------------------------*/

        private void fillList() {
            ExpandableListView list = (ExpandableListView)this._rootView.findViewById(R.id.nps_list);
            // With no rows in either group, the list is hidden entirely rather than showing two
            // empty headers.
            if (this._currentScores.getScoreCount() == 0) {
                list.setVisibility(View.GONE);
            } else {
                Log.d("NPS","fillList");
                list.setAdapter(this._currentScores);
                // Every group is expanded so the scores show without a tap.
                for (int ix = 0; ix < this._currentScores.getGroupCount(); ++ix) {
                    list.expandGroup(ix);
                }
                list.setVisibility(View.VISIBLE);
            }
        }                 /*-- fillList ----------------------------------------------*/

        /**
         * Backs the list with exactly two groups: index 0 holds overall scores and index 1 quarter
         * scores. Company scores are inserted at the front of their group and store scores are
         * appended after them.
         */
        public class NPSAdapter extends BaseExpandableListAdapter {
            public LayoutInflater _inflater;
            public List<List<NPSScore>> _children;

            public NPSAdapter(LayoutInflater mInflater) {
                this._inflater = mInflater;
                clear();
            }

            /**
             * Creates two empty child lists, so getGroupCount is 2 and getGroupView can rely on
             * indices 0 and 1.
             */
            public void clear() {
                this._children = new ArrayList<List<NPSScore>>();
                this._children.add(new ArrayList<NPSScore>());
                this._children.add(new ArrayList<NPSScore>());
            }

            /**
             * Inserts at index 0 so the company row comes before store rows. If the file has
             * several data lines, each one is put at the front, so the last line read ends up
             * first.
             */
            public void setCompanyOverall(NPSScore score) {
                this._children.get(0).add(0,score);
            }

            public void setCompanyQtr(NPSScore score) {
                this._children.get(1).add(0,score);
            }

            /**
             * Appended, so store rows follow any company rows already in the group.
             */
            public void addOverall(NPSScore score) {
                this._children.get(0).add(score);
            }

            public void addQtr(NPSScore score) {
                this._children.get(1).add(score);
            }

            /**
             * Total over both groups; fillList hides the list when it is 0.
             */
            public int getScoreCount() {
                int count = this._children.get(0).size();
                count += this._children.get(1).size();
                return count;
            }

            @Override
            public Object getChild(int groupPosition, int childPosition) {
                List<NPSScore> childGroup = this._children.get(groupPosition);
                return (childGroup.get(childPosition));
            }                       /*-- getChild ----------------------------------------------*/

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                // Every id is 0; hasStableIds returns false, so the list does not rely on ids.
                return 0;
            }                       /*-- getChildId --------------------------------------------*/

            @Override
            public View getChildView(int groupPosition, int childPosition,
                                     boolean isLastChild, View convertView,
                                     ViewGroup parent) {
                // A recycled row is reused when the list passes one; otherwise a new one is
                // inflated.
                View child = convertView;
                if (child == null) {
                    child = this._inflater.inflate(R.layout.nps_score_item, null);
                }
                NPSScore score = this._children.get(groupPosition).get(childPosition);

                TextView t = (TextView)child.findViewById(R.id.nps_score);
                t.setText(Float.toString(score.getNPS()));
                // Colour bands: 50 or above is green, above 40 and below 50 is yellow, 40 or below
                // is red. For example, 50.0 is green, 40.5 is yellow and 40.0 is red.
                if (score.getNPS() >= 50f) {
                    t.setBackgroundDrawable(getResources().getDrawable(R.drawable.nps_green));
                } else if (score.getNPS() > 40f) {
                    t.setBackgroundDrawable(getResources().getDrawable(R.drawable.nps_yellow));
                } else {
                    t.setBackgroundDrawable(getResources().getDrawable(R.drawable.nps_red));
                }

                t = (TextView)child.findViewById(R.id.nps_location_name);
                // Label choice: an empty location, as judged by Lang.isEmpty, shows "Company";
                // store number "98" shows "Online Store"; any other number shows the city from
                // _locations, falling back to "Company" when no location matches.
                if (Lang.isEmpty(score.getStoreLocation())) {
                    t.setText("Company");
                } else if ("98".equals(score.getStoreLocation())) {
                    t.setText("Online Store");
                } else {
                    StoreLocation location = _locations.findWithStoreNumber(score.getStoreLocation());
                    if (location != null) {
                        t.setText(location.getCity());
                    } else {
                        t.setText("Company");
                    }
                }

                t = (TextView)child.findViewById(R.id.nps_location_responses);
                // The response count is shown as the raw text read from the CSV.
                t.setText(score.getCountResponse());

                return (child);
            }                     /*-- getChildView -------------------------------------------*/

            @Override
            public int getChildrenCount(int groupPosition) {
                return (this._children.get(groupPosition).size());
            }                /*-- getChildrenCount --------------------------------------*/

            @Override
            public Object getGroup(int groupPosition) {
                // No group object exists; getGroupView builds each header from the child lists.
                return null;
            }                /*-- getGroup ----------------------------------------------*/

            @Override
            public int getGroupCount() {
                return (this._children.size());
            }                 /*-- getGroupCount -----------------------------------------*/

            @Override
            public long getGroupId(int groupPosition) {
                return (0);
            }                  /*-- getGroupId --------------------------------------------*/

            @Override
            public View getGroupView(int groupPosition, boolean isExpanded,
                                     View convertView, ViewGroup parent) {
                // The placeholder range stays in place when the group has no scores.
                String set = "Overall";
                String dates = "(XXXX-XX-XX to XXXX-XX-XX)";
                NPSScore score;
                View group = convertView;

                if (group == null) {
                    group = this._inflater.inflate(R.layout.nps_group_item, null);
                }
                if (groupPosition == 0) {
                    set = "Overall";
                    // The date range comes from the first row of the group, which is the company
                    // row when one was loaded.
                    score = this._children.get(0).isEmpty() ? null : this._children.get(0).get(0);
                    if (score != null) {
                        dates = "(" + score.getStartDate() + " to " + score.getEndDate() + ")";
                    }
                } else {
                    set = "Quarter";
                    score = this._children.get(1).isEmpty() ? null : this._children.get(1).get(0);
                    if (score != null) {
                        dates = "(" + score.getStartDate() + " to " + score.getEndDate() + ")";
                    }
                }
                TextView name = (TextView)group.findViewById(R.id.nps_group_title);
                name.setText(set);
                name = (TextView)group.findViewById(R.id.nps_group_range);
                name.setText(dates);
                return (group);
            }                   /*-- getGroupView ------------------------------------------*/

            @Override
            public boolean hasStableIds() {
                return false;
            }                    /*-- hasStableIds ------------------------------------------*/

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                // Rows cannot be selected; the list only displays scores.
                return false;
            }              /*-- isChildSelectable -------------------------------------*/
        }

        /**
         * Fetches one CSV with a conditional GET, or re-reads the cached copy on a not-modified
         * reply, and passes each data line to processLine. Subclasses supply processLine and
         * modifiedOn. The result is false for any status other than 200 or 304 and for any
         * exception outside line parsing.
         */
        private class LoadFile extends AsyncTask<Void,Void,Boolean> {
            private String _url;
            private String _cacheFile;
            /**
             * Last-Modified value saved from an earlier 200 reply; it is sent back as
             * If-Modified-Since.
             */
            private String _lastModified;

            public LoadFile(String url, String cachedFilename, String lastModified) {
                this._url = url;
                this._cacheFile = cachedFilename;
                this._lastModified = lastModified;
            }

            /**
             * Does nothing here; a subclass that throws from it has that line logged and skipped.
             */
            protected void processLine(String[] tokens) {
                // override in subclass!
            }

            /**
             * Receives the Last-Modified header, but only after a fresh download.
             */
            protected void modifiedOn(String modifiedDate) {
                // override in subclass!
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                HttpURLConnection conn = null;
                LineNumberReader lr = null;
                OutputStream os = null;
                InputStream is = null;

                try {
                    URL url = new URL(this._url);
                    conn = (HttpURLConnection)url.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(false);
                    conn.setRequestMethod("GET");
                    // Waits 20 seconds to connect and 120 seconds between reads.
                    conn.setReadTimeout(120000);
                    conn.setConnectTimeout(20000);
                    // The condition is sent only when a date is stored; refresh clears the dates
                    // to force full downloads.
                    if (!Lang.isEmpty(this._lastModified)) {
                        conn.setRequestProperty("If-Modified-Since",this._lastModified);
                    }

                    int rc = conn.getResponseCode();
                    // On 200 the body is read from the network and copied into the cache file
                    // while it is parsed. On 304 it is read from the cache file and os stays null,
                    // so nothing is written.
                    if ((rc == HttpURLConnection.HTTP_OK) || (rc == HttpURLConnection.HTTP_NOT_MODIFIED)) {
                        if (rc == HttpURLConnection.HTTP_OK) {
                            Log.i("NPS","download new version");
                            is = conn.getInputStream();
                            os = getActivity().openFileOutput(this._cacheFile, Context.MODE_PRIVATE);
                        } else {
                            Log.i("NPS","use cached file: " + this._cacheFile);
                            is = getActivity().openFileInput(this._cacheFile);
                        }
                        // Reads through a 16 KB buffer.
                        lr = new LineNumberReader(new InputStreamReader(is), 16384);
                        boolean isTitle = true;
                        for (;;) {
                            String line = lr.readLine();
                            if (line == null) break;
                            if (os != null) {
                                // Each line is written back as UTF-8 with a CRLF ending, so the
                                // cache holds the same lines that were parsed.
                                os.write((line + "\r\n").getBytes("UTF-8"));
                            }
                            // The first line is a header row: it is cached but not parsed.
                            if (isTitle) {
                                isTitle = false;
                            } else {
                                try {
                                    // Splits on every comma with no quote handling. A line that
                                    // NPSScore cannot parse throws, is logged and skipped, and the
                                    // file still counts as loaded.
                                    String[] tokens = line.split(",");
                                    processLine(tokens);
                                } catch (Throwable t) {
                                    Log.i("NPS", "Skipped: " + line);
                                }
                            }
                        }
                        // The date is stored only after every line has been read, so a download
                        // that fails midway keeps the old date.
                        if (rc == HttpURLConnection.HTTP_OK) {
                            modifiedOn(conn.getHeaderField("Last-Modified"));
                        }
                        // Reached only for 200 or 304 with no exception; any other status leaves
                        // the result false.
                        result = true;
                    }
                } catch (Throwable t) {
                    Log.e("NPS", "download", t);
                } finally {
                    // Each close has its own try, so a failure in one still lets the others run.
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Throwable ignore) {}
                    }
                    if (os != null) {
                        try {
                            os.close();
                        } catch (Throwable ignore) {}
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Throwable ignore) {}
                    }
                }
                return (result);
            }              /*-- doInBackground ----------------------------------------*/

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the UI thread, so queue handling and any dialog or list changes happen
                // there.
                onLoadFileComplete(result);
            }               /*-- onPostExecute -----------------------------------------*/
        }

        /**
         * Store rows for the overall period are appended to group 0, and the fresh date is stored
         * as the last store-overall date.
         */
        private class LoadStoreOverall extends LoadFile {

            public LoadStoreOverall() {
                // The stored date is read when loadAllFiles queues this task, which comes after
                // refresh has cleared it.
                super(STORE_OVERALL_URL,STORE_OVERALL_FILENAME, BMFConnectPreferences.getInstance().getLastStoreOverallDate());
            }

            @Override
            protected void processLine(String[] tokens) {
                NPSScore score = new NPSScore(tokens);
                _currentScores.addOverall(score);
            }

            @Override
            protected void modifiedOn(String modifiedDate) {
                BMFConnectPreferences.getInstance().setLastStoreOverallDate(modifiedDate);
            }
        }

        /**
         * Store rows for the quarter are appended to group 1, and the fresh date is stored as the
         * last store-quarter date.
         */
        private class LoadStoreQtr extends LoadFile {

            public LoadStoreQtr() {
                super(STORE_QTR_URL,STORE_QTR_FILENAME, BMFConnectPreferences.getInstance().getLastStoreQtrDate());
            }

            @Override
            protected void processLine(String[] tokens) {
                NPSScore score = new NPSScore(tokens);
                _currentScores.addQtr(score);
            }

            @Override
            protected void modifiedOn(String modifiedDate) {
                BMFConnectPreferences.getInstance().setLastStoreQtrDate(modifiedDate);
            }
        }

        /**
         * Company overall rows are inserted at the front of group 0, ahead of store rows.
         */
        private class LoadCompanyOverall extends LoadFile {

            public LoadCompanyOverall() {
                super(COMPANY_OVERALL_URL,COMPANY_OVERALL_FILENAME, BMFConnectPreferences.getInstance().getLastCompanyOverallDate());
            }

            @Override
            protected void processLine(String[] tokens) {
                NPSScore score = new NPSScore(tokens);
                _currentScores.setCompanyOverall(score);
            }

            @Override
            protected void modifiedOn(String modifiedDate) {
                BMFConnectPreferences.getInstance().setLastCompanyOverallDate(modifiedDate);
            }
        }

        /**
         * Company quarter rows are inserted at the front of group 1, ahead of store rows.
         */
        private class LoadCompanyQtr extends LoadFile {

            public LoadCompanyQtr() {
                super(COMPANY_QTR_URL,COMPANY_QTR_FILENAME, BMFConnectPreferences.getInstance().getLastCompanyQtrDate());
            }

            @Override
            protected void processLine(String[] tokens) {
                NPSScore score = new NPSScore(tokens);
                _currentScores.setCompanyQtr(score);
            }

            @Override
            protected void modifiedOn(String modifiedDate) {
                BMFConnectPreferences.getInstance().setLastCompanyQtrDate(modifiedDate);
            }
        }
    }
