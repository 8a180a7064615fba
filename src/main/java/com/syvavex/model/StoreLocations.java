package com.syvavex.model;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The stores, read from a CSV of store number and city with a header line first, which lies
 * beside the NPS files on the report server.
 */
public class StoreLocations {
	private static final String STORES_URL = "https://mail.store-reports.example/svc/files/nps/stores.csv";

	public interface StoreLocationsListener {
		void onStoreLocationsReady();
		void onStoreLocationsError();
	}

	private Map<String, StoreLocation> _stores = new HashMap<String, StoreLocation>();

	public StoreLocations() {
	}

	public StoreLocation findWithStoreNumber(String storeNumber) {
		return _stores.get(storeNumber);
	}

	/**
	 * Downloads the list in the background; the listener is called on the main thread.
	 */
	public void loadAsync(final StoreLocationsListener listener) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection)new URL(STORES_URL).openConnection();
					conn.setReadTimeout(120000);
					conn.setConnectTimeout(20000);
					LineNumberReader lr = new LineNumberReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
					lr.readLine(); // header
					for (String line = lr.readLine(); line != null; line = lr.readLine()) {
						String[] tokens = line.split(",");
						if (tokens.length >= 2) {
							_stores.put(tokens[0].trim(), new StoreLocation(tokens[1].trim()));
						}
					}
					return true;
				} catch (Throwable t) {
					Log.e("StoreLocations", "load", t);
					return false;
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					listener.onStoreLocationsReady();
				} else {
					listener.onStoreLocationsError();
				}
			}
		}.execute();
	}
}
