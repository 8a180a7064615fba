/*
 * Keeps an in-memory map of dispatched delivery orders keyed by order number, refreshes it from
 * two HTTPS XML services, and answers lookups by service unit and day, order number or phone
 * number. A refresh fills a FIFO queue of AsyncTasks: the export request merges orders into the
 * map, then the status request updates statuses and computes each service unit's current stop.
 * Each task reports back through onTaskComplete on the main thread, which starts the next task.
 * When the queue empties, the map is serialized to a cache file and the listener is told it is
 * ready; any failure drops the rest of the queue, reloads the last cached map and reports an
 * error. This object's monitor guards the map and is shared by the background tasks and the
 * synchronized query methods.
 */
package com.syvavex.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.syvavex.util.Lang;
import com.syvavex.xml.MiniDomXmlParser;
import com.syvavex.xml.XMLNode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class DispatchedOrdersCollection {

	/**
	 * Called once at the end of each refresh run from onTaskComplete, with either the ready or the
	 * error method but never both.
	 */
	public interface DispatchedOrdersCollectionListener {
		public void onDispatchedOrdersCollectionReady(DispatchedOrdersCollection collection);
		public void onDispatchedOrdersCollectionError(DispatchedOrdersCollection collection);
	}
	
	
	private Context _context;
	private DispatchedOrdersCollectionListener _listener;
	/**
	 * Null until a load method runs; the query methods dereference it, so one of the load methods
	 * must be called before any lookup.
	 */
	private OrderMap _orders;
	/**
	 * The head is always the task currently running; it is removed only after it succeeds, so
	 * element() in onTaskComplete names the next task to start.
	 */
	private Queue<AsyncTask<Void,Void,Boolean>> _processQueue = new LinkedList<AsyncTask<Void,Void,Boolean>>();


    private static final int TIMEOUT = 40 * 1000; //40 seconds


    public DispatchedOrdersCollection(Context context, DispatchedOrdersCollectionListener listener) {
		_context = context;
		_listener = listener;
	}


    /**
     * Reads the cache file's modification time, so it reflects the last successful persist, or 0
     * when no file exists; it works before the map is loaded.
     */
    public long lastRefreshDate() {
        return OrderMap.lastUpdate(_context);
    }


    //**********************************************************************************************************
    //***  INTERNAL MANAGEMENT  ********************************************************************************
    //**********************************************************************************************************
	public void loadAndStartQueue() {

		Log.d("Dispatch", "DispatchedOrdersCollection.loadAndStartQueue");

		//load the orders from disk cache
		synchronized(this) {
			if (_orders == null)
				_orders = OrderMap.load(_context);
			// Clearing after loading lets the export request rebuild the map from scratch, so the
			// disk copy only serves as the fallback that onTaskComplete reloads on failure.
			_orders.clear(); //need to clear it to prevent out-dated info from staying there
		}

		//clear our queue and start it
		_processQueue.clear();
		Date today = new Date();
		// Export must run before status, because the status pass only updates orders already in
		// the map and computes stops from them.
		_processQueue.add(new RDIExportRequest(today));
		_processQueue.add(new OrderStatusRequest(today));
		processQueue();
	}


    /**
     * Status-only refresh keeps the existing orders and only updates statuses and current stops,
     * so orders the export service no longer lists stay in the map.
     */
    public void loadAndStartStatusQueue() {

        Log.d("Dispatch", "DispatchedOrdersCollection.loadAndStartStatusQueue");

        //load the orders from disk cache
        synchronized(this) {
            if (_orders == null)
                _orders = OrderMap.load(_context);
        }

        //clear our queue and start it
        _processQueue.clear();
        Date today = new Date();
        _processQueue.add(new OrderStatusRequest(today));
        processQueue();
    }


	private void processQueue() {
		// Starts the head task without removing it; onTaskComplete removes it only after it
		// succeeds.
		_processQueue.element().execute();
	}

	@SuppressWarnings("deprecation")
	private void onTaskComplete(boolean result) {
		// On failure any merges already made in this run are discarded by replacing the map with
		// the cached copy, and queued tasks never start.
		if (!result) {

			//clear our queue
			_processQueue.clear();

			//reload the orders from disk cache
			synchronized(this) {
				Log.i("Dispatch", "DispatchedOrdersCollection.onTaskComplete, reload from cache");
				_orders = OrderMap.load(_context);
			}

			_listener.onDispatchedOrdersCollectionError(this);
		} else {
			// Example: after loadAndStartQueue, the export success removes itself and starts the
			// status task; the status success empties the queue, which triggers persist and the
			// ready callback.
			_processQueue.remove();
			if (_processQueue.size() == 0) {
				synchronized(this) {
					Log.i("Dispatch", "DispatchedOrdersCollection.onTaskComplete, persist orders");
					_orders.persist();
				}
				_listener.onDispatchedOrdersCollectionReady(this);
			} else {
				_processQueue.element().execute();
			}
		}
	}



	private class RDIExportRequest extends AsyncTask<Void, Void, Boolean> {

		private Date _rdiExportDate;

		public RDIExportRequest(Date theDate) {
			_rdiExportDate = theDate;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Log.i("Dispatch", "DispatchedOrdersCollection.RDIExportRequest, start");

			HttpsURLConnection connection = null;
			try {

				String exportWebService = "https://retailer.dispatch.example/orders/api/rdi_export.xml";

	            URL url = new URL(exportWebService);
	            connection = getConnection(url);

	            // POST the request body if needed
	            OutputStream stream = connection.getOutputStream();
	            // Sends the form-encoded request body built for this task's date; the response is
	            // read only after the output stream is closed.
	            stream.write(getRequestBody(_rdiExportDate).getBytes("UTF-8"));
	            stream.close();


	            InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
	            MiniDomXmlParser parser = new MiniDomXmlParser();
	            XMLNode root = parser.parse(input);

				// Parsing happens outside the lock, so UI-thread queries block only while the
				// merge itself runs.
				synchronized (DispatchedOrdersCollection.this) {

					//iterate through nodes and add to our map
					for (XMLNode serviceOrderNode : root.getChildren()) {
						// Each child of the root is one order. An equal schedule date also
						// replaces the stored order, so among duplicates the later one in the
						// response wins. Example: stored order on day D, new one on D replaces it,
						// new one on D-1 is ignored.
						DispatchedOrder newOrder = new DispatchedOrder(serviceOrderNode);
						DispatchedOrder existingOrder = _orders.get(newOrder.getOrderNumber());

						//we add orders if it's the first time we've seen this order (obviously) OR if
						//the order date is more recent than the date we've already seen this order on.
						if (existingOrder == null)
							_orders.put(newOrder.getOrderNumber(), newOrder);
						else if (newOrder.getScheduleDate() >= existingOrder.getScheduleDate())
							_orders.put(newOrder.getOrderNumber(), newOrder);
					}
				}

				//ASK - is is a good idea to force this?
				System.gc();
				return true;

			} catch (Throwable t) {

				//ASK - is there something we can do on error on RDIExportRequest? perhaps load previous?
				Log.e("Dispatch", "RDIExportRequest", t);
				// Any Throwable, including network, parse or node errors, makes the task fail;
				// orders merged before the error stay until onTaskComplete reloads the cache.
				return false;

			} finally {
				// Errors from disconnect are swallowed so they cannot replace the task's return
				// value.
				if (connection != null)
					try {if (connection != null) connection.disconnect();} catch (Throwable t) {}
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// onPostExecute runs on the main thread, so the queue is only changed from that
			// thread.
			onTaskComplete(result);
		}
	}



	private class OrderStatusRequest extends AsyncTask<Void, Void, Boolean> {

		private Date _orderStatusDate;

		public OrderStatusRequest(Date theDate) {
			_orderStatusDate = theDate;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Log.i("Dispatch", "DispatchedOrdersCollection.OrderStatusRequest, start");

    		HttpsURLConnection connection = null;
            try {
            	String statusWebService = "https://retailer.dispatch.example/orders/api/status.xml";

            	URL url = new URL(statusWebService);
	            connection = getConnection(url);

	            // POST the request body if needed
	            OutputStream stream = connection.getOutputStream();
	            stream.write(getRequestBody(_orderStatusDate).getBytes("UTF-8"));
	            stream.close();


	            InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
	            MiniDomXmlParser parser = new MiniDomXmlParser();
	            XMLNode root = parser.parse(input);


				//iterate through the nodes and update our map
				synchronized (DispatchedOrdersCollection.this) {
					for (XMLNode serviceOrderNode : root.getChildren()) {
						// Status nodes are matched by their id attribute; ids not already in the
						// map are skipped, so this pass never adds orders.
						String orderNumber = serviceOrderNode.getAttribute("id");

						DispatchedOrder existingOrder = _orders.get(orderNumber);
						if (existingOrder != null)
							existingOrder.updateStatus(serviceOrderNode);
					}

					//ASK - is is a good idea to force this?
					System.gc();


					////////////////////////////////////////////////////////
					// PASS II calculate stops

					//this is what we're going to store our services units to current stop number
					Map<String, Integer> suStops = new HashMap<String,Integer>();

					//sort this guy by stop number
					List<DispatchedOrder> ordersByStop = new ArrayList<DispatchedOrder>(_orders.values());
					// The ascending stop order matters: the first pass of
					// currentStopForServiceUnit returns the first matching started order it meets,
					// which is the lowest-numbered one. Comparing instead of subtracting avoids
					// int overflow.
					Collections.sort(ordersByStop, new Comparator<DispatchedOrder>() {
						@Override
						public int compare(DispatchedOrder lhs, DispatchedOrder rhs) {
							return (lhs.getStopNumber() < rhs.getStopNumber()) ? -1 : ((lhs.getStopNumber() > rhs.getStopNumber()) ? 1 : 0);
						}
					});


					//now loop through all the orders
					for (Map.Entry<String,DispatchedOrder> ent : _orders.entrySet()) {

						DispatchedOrder order = ent.getValue();

						//ASK - why on earth did I have to add the suStop stuff here?
						// The stop is computed once per service unit and day, and then reused for
						// that unit's other orders on the same day.
						String suKey = order.getServiceUnit() + " " + beginningDateForDate(order.getScheduleDate()).getTime();
						Integer suStop = suStops.get(suKey);
						if (suStop == null) {
							suStop = currentStopForServiceUnit(order.getServiceUnit(), order.getScheduleDate(), ordersByStop);
							suStops.put(suKey, suStop);
						}
						order.setCurrentStop(suStop);
					} //end of for
				}


				return true; //we were successful

			} catch (Throwable t) {

				//ASK - is there something we can do on error? perhaps load previous?
				Log.e("Dispatch", "OrderStatusRequest", t);
				// A failed status pass leaves partly updated orders until onTaskComplete reloads
				// the cache.
				return false; //we failed
            }finally {
				if (connection != null)
					try {if (connection != null) connection.disconnect();} catch (Throwable t) {}
            }
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Same hand-off as in the export task: the result goes to onTaskComplete on the main
			// thread.
			onTaskComplete(result);
		}

		/**
		 * Finds a service unit's current stop among its orders on the day of onDate, in three
		 * passes. Example with stops 1 to 5: if stop 4 is "In Transit", the result is 4. With no
		 * started orders and stops 3 and 4 "Scheduled", it returns 3 - 1 = 2. With nothing started
		 * or scheduled, it returns the highest stop, 5. Status and unit names are compared
		 * ignoring case.
		 */
		private int currentStopForServiceUnit(String serviceUnit, long onDate, List<DispatchedOrder> ordersByStopNumber) {

			// The window runs from local midnight to 23:59:59.999 of that day, and both ends are
			// inclusive.
			long startDate = beginningDateForDate(onDate).getTime();
			long endDate = endingDateForDate(onDate).getTime();

			// PASS I - first let's look and see if anyone is marked as being on a stop
			//	ok, a little odd here, but we execute through all the sorted (by stop number) objects for the
			//	service unit until we find one that matches the status we're looking for [this works b/c we are
			//	working down the sorted list which are store by stop number.
			for (DispatchedOrder order : ordersByStopNumber) {
				if (order.getServiceUnit().equalsIgnoreCase(serviceUnit) && order.getScheduleDate() >= startDate && order.getScheduleDate() <= endDate) {
					if (order.getStatus().equalsIgnoreCase("Started") || order.getStatus().equalsIgnoreCase("In Transit"))
						return order.getStopNumber();
				}
			}

			// PASS II - let's see if there are any orders we haven't started yet
			//	the stop number we want here is whatever the lowest stop number is - 1, because
			//	that is the last completed stop. We're doing this extra work here because absolutely
			//	anything that isn't scheduled is considered to be finished. In reality, we may have
			//	packages that were rescheduled or cancelled and what we really want is the last stopped
			//	that was intended to be completed.
			int stopNumber = Integer.MAX_VALUE;
			for (DispatchedOrder order : ordersByStopNumber) {
				if (order.getServiceUnit().equalsIgnoreCase(serviceUnit) && "Scheduled".equalsIgnoreCase(order.getStatus()))
					if (order.getScheduleDate() >= startDate && order.getScheduleDate() <= endDate)
						if (order.getStopNumber() < stopNumber)
							stopNumber = order.getStopNumber();
			}
			// MAX_VALUE is left only when no scheduled order matched; if the lowest scheduled stop
			// is 1, the result is 0.
			if (stopNumber < Integer.MAX_VALUE)
				//we have a scheduled order, so return the stop number just before that one.
				return stopNumber - 1;


			// PASS III - ok, we've verified that there are no started orders and everyone is either done
			//	or scheduled to be done, so now let's just look through and see which order has the
			//	highest stop number. That will be, by default, the last completed stop.
			stopNumber = 0;
			for (DispatchedOrder order : ordersByStopNumber) {
				if (order.getServiceUnit().equalsIgnoreCase(serviceUnit) && order.getScheduleDate() >= startDate && order.getScheduleDate() <= endDate)
					if (order.getStopNumber() > stopNumber)
						stopNumber = order.getStopNumber();
			}

			//highest stop number, or 0 if the service unit has no orders on this date
			return stopNumber;
		}
	}



    //**********************************************************************************************************
    //***  SERVICE UNIT STOPS  **********************************************************************************
    //**********************************************************************************************************
    public List<String> serviceUnitsByDate() {

		Log.d("Dispatch", "DispatchedOrdersCollection.serviceUnitsByDate");

		//we find distinct service units for today and tomorrow
		Date today = beginningDateForDate(new Date());
		// Tomorrow starts just after the last millisecond of today, also on 23- and 25-hour days;
		// each query then rebuilds its own window from this value.
		Date tomorrow = new Date(endingDateForDate(today).getTime() + 1);

		List<String> serviceUnitsToday = distinctServiceUnitsForDate(today);
		List<String> serviceUnitsTomorrow = distinctServiceUnitsForDate(tomorrow);


		// Labels take the form "unit - Mon d"; for example, unit A on the fifth of March gets "A -
		// Mar 5".
		DateFormat formatter = new SimpleDateFormat("MMM d", Locale.US);
		String todayStr = formatter.format(today);
		String tomorrowStr = formatter.format(tomorrow);


		//combined together our list of service untis, with todays first followed by tomorrow
		List<String> combinedServiceUntis = new ArrayList<String>(serviceUnitsToday.size() + serviceUnitsTomorrow.size());

		// Today's units come first, then tomorrow's, and each group is sorted by name; a unit that
		// runs on both days appears twice with different labels.
		for (String serviceUnit : serviceUnitsToday)
			combinedServiceUntis.add(serviceUnit + " - " + todayStr);
		for (String serviceUnit : serviceUnitsTomorrow)
			combinedServiceUntis.add(serviceUnit + " - " + tomorrowStr);

		return combinedServiceUntis;
	}


	public synchronized List<String> distinctServiceUnitsForDate(Date theDate) {

		// The set removes exact duplicate names only, case-sensitively, while
		// dispatchedOrdersForServiceUnit matches names ignoring case.
		Log.d("Dispatch", "DispatchedOrdersCollection.distinctServiceUnitsForDate");

		long startDate = beginningDateForDate(theDate).getTime();
		long endDate = endingDateForDate(theDate).getTime();

		//we hold on to a unique marked set which is just a key for a service unit
		Set<String> serviceUnitsSet = new HashSet<String>();

		//execture through the orders until we reach the end
		Iterator<Map.Entry<String,DispatchedOrder>>	iter = _orders.entrySet().iterator();
		while (iter.hasNext()) {
			DispatchedOrder order = iter.next().getValue();
			if (order.getScheduleDate() >= startDate && order.getScheduleDate() <= endDate)
				serviceUnitsSet.add(order.getServiceUnit());
		}

		//sort the service units by name
		List<String> serviceUnits = new ArrayList<String>(serviceUnitsSet);
		Collections.sort(serviceUnits, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				// Natural String order is case-sensitive, so uppercase names sort before lowercase
				// ones.
				return lhs.compareTo(rhs);
			}
		});


		return serviceUnits;
	}


	public synchronized List<DispatchedOrder> dispatchedOrdersForServiceUnit(String serviceUnit, Date onDate) {

		// Returns a new list owned by the caller, but its elements are the same order objects the
		// refresh tasks update in place.
		Log.d("Dispatch", "DispatchedOrdersCollection.dispatchedOrdersForServiceUnit");

		long startDate = beginningDateForDate(onDate).getTime();
		long endDate = endingDateForDate(onDate).getTime();

		//we'll need this to hold on to our objects
		List<DispatchedOrder> dispatchedOrders = new ArrayList<DispatchedOrder>();

		//execture through the orders until we reach the end
		Iterator<Map.Entry<String,DispatchedOrder>>	iter = _orders.entrySet().iterator();
		while (iter.hasNext()) {
			DispatchedOrder order = iter.next().getValue();
			if (order.getServiceUnit().equalsIgnoreCase(serviceUnit))
				if (order.getScheduleDate() >= startDate && order.getScheduleDate() <= endDate)
					dispatchedOrders.add(order);
		}

		//sort our list by stop number
		Collections.sort(dispatchedOrders, new Comparator<DispatchedOrder>() {
			@Override
			public int compare(DispatchedOrder lhs, DispatchedOrder rhs) {
				// Sorting ascending by stop number gives the delivery sequence for that unit and
				// day.
				return (lhs.getStopNumber() < rhs.getStopNumber()) ? -1 : ((lhs.getStopNumber() > rhs.getStopNumber()) ? 1 : 0);
			}
		});

		return dispatchedOrders;
	}


	public List<List<DispatchedOrder>> dispatchedOrdersGroupedByDateAndServiceUnit() {

		// Inner lists follow the same order as the labels from serviceUnitsByDate, so index i of
		// one matches index i of the other if the map does not change between the calls. Each
		// inner call takes the lock separately.
		Log.d("Dispatch", "DispatchedOrdersCollection.dispatchedOrdersGroupedByDateAndServiceUnit");

		//we find distinct service units for today and tomorrow
		Date today = beginningDateForDate(new Date());
		Date tomorrow = new Date(endingDateForDate(today).getTime() + 1);

		List<String> serviceUnitsToday = distinctServiceUnitsForDate(today);
		List<String> serviceUnitsTomorrow = distinctServiceUnitsForDate(tomorrow);


		List<List<DispatchedOrder>> allDispatchedOrders = new ArrayList<List<DispatchedOrder>>();
		for (String serviceUnit : serviceUnitsToday)
			allDispatchedOrders.add(dispatchedOrdersForServiceUnit(serviceUnit, today));
		for (String serviceUnit : serviceUnitsTomorrow)
			allDispatchedOrders.add(dispatchedOrdersForServiceUnit(serviceUnit, tomorrow));

		return allDispatchedOrders;
	}



	//**********************************************************************************************************
	//***  FIND DISPATCHED ORDER  *******************************************************************************
	//**********************************************************************************************************
	public synchronized int getOrderCount() {
		return (_orders == null) ? 0 : _orders.size();
	}


	public synchronized DispatchedOrder dispatchedOrderForOrderNumber(String orderNumber) {

		//first check to see if we were passed an empty order number - a dud
		if (Lang.isEmpty(orderNumber))
			return null;


		//return whatever we find back in a direct look-up on the map
        return _orders.get(orderNumber);
	}


	/**
	 * Scans every order and returns the first whose first or second phone number equals the
	 * argument exactly; which order wins among several matches depends on map iteration order.
	 * Calling equals on the argument tolerates null phone fields.
	 */
	public synchronized DispatchedOrder dispatchedOrderForPhoneNumber(String phoneNumber) {

		//first check to see if we were passed an empty phone number
		if (Lang.isEmpty(phoneNumber))
			return null;


		//loop through the dispatched orders and return when we find an order with this phone number
		Iterator<Map.Entry<String,DispatchedOrder>>	iter = _orders.entrySet().iterator();
		while (iter.hasNext()) {
			DispatchedOrder order = iter.next().getValue();
			if (phoneNumber.equals(order.getPhoneNumber1()) || phoneNumber.equals(order.getPhoneNumber2()))
				return order;
        }

		//we checked on every delivery and did not find this phone number
		return null;
	}



    //**********************************************************************************************************
    //***  UTILITY METHODS  *************************************************************************************
    //**********************************************************************************************************
	private String getRequestBody(Date date) {
		StringBuffer sbContent = new StringBuffer();
		// Fixed account fields come first, followed by the day in yyyy-MM-dd form, taken from the
		// default time zone.
		sbContent.append("api_key=YOUR_API_KEY&code=YOUR_ACCOUNT_CODE");
		DateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		sbContent.append("&date=" + f.format(date));
		return sbContent.toString();
	}


	/**
	 * Each timeout applies separately, 40 s to connect and 40 s per read; doOutput must be true
	 * before the tasks can write the POST body.
	 */
	private HttpsURLConnection getConnection(URL url) throws ProtocolException, IOException {
        HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();

        // configure the connection
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");

        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("Accept", "*/*");

        return connection;
	}
	

	private Date beginningDateForDate(Date theDate) {
		return beginningDateForDate(theDate.getTime());
	}

    /**
     * Truncates to midnight in the default time zone, so the result depends on the device's zone
     * setting.
     */
    private Date beginningDateForDate(long theDate) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(theDate);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
	
	private Date endingDateForDate(Date theDate) {
        return endingDateForDate(theDate.getTime());
	}

	/**
	 * Sets the last millisecond of the day, so range checks using <= cover the whole day.
	 */
	private Date endingDateForDate(long theDate) {
		Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(theDate);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}

	

	//****************************************************************************************************************
	//****************************************************************************************************************
	//****************************************************************************************************************
	@SuppressWarnings("serial")
	private static class OrderMap extends HashMap<String, DispatchedOrder> {

		/**
		 * Every load path calls setFile and so resets this field; persist writes to it.
		 */
		private File _cacheFile;

		public OrderMap() {
			//we use this constructor when we have to create the map as opposed to reconstituting it
		}

        public static long lastUpdate(Context context) {
            File f = getCacheFile(context);
            // Returns 0 when the file does not exist, which callers can read as "never refreshed".
            return (f.exists()) ? f.lastModified() : 0;
        }

		private void setFile(File f) {
			_cacheFile = f;
		}

		private static File getCacheFile(Context context) {
			return new File(context.getCacheDir(), "orders.map");
		}

        public long lastUpdate() {
            return (_cacheFile != null && _cacheFile.exists()) ? _cacheFile.lastModified() : 0;
        }


		/**
		 * Never returns null. A missing file on first run, a changed class or a corrupt file all
		 * yield an empty map bound to the same file, and the error is logged.
		 */
		public static OrderMap load(Context context) {

			ObjectInputStream ois = null;
			File f = getCacheFile(context);

			try {
				ois = new ObjectInputStream(new FileInputStream(f));
				OrderMap orders = (OrderMap)ois.readObject();
				orders.setFile(f);
				return orders;
			} catch (Throwable t) {

                // there was a problem reading objects from our cache file. Let's just
                // assume that it is corrupted and create a new, empty cache
				OrderMap orders = new OrderMap();
				orders.setFile(f);
				Log.e("Dispatch", "OrderMap.load", t);
				return orders;

			} finally {
				if (ois != null)
					try {ois.close();} catch (Throwable t) {}
			}
		}

		/**
		 * Serializes the whole map, including every DispatchedOrder. On a write failure the file
		 * is deleted so the next load starts empty instead of reading a half-written map. Errors
		 * on close are only logged.
		 */
		public void persist() {

			ObjectOutputStream oos = null;
			try {
				oos = new ObjectOutputStream(new FileOutputStream(_cacheFile));
				oos.writeObject(this);
			} catch(Throwable t) {

				//we had a problem writing the map to file. Ok, delete the
				//file in that case so that we don't reload a broken map
				if (_cacheFile.exists())
					_cacheFile.delete();

			} finally { try { if (oos != null) oos.close(); } catch (Throwable t) { Log.e("Dispatch", "OrderMap.persist", t);}}
		}
	}
}
