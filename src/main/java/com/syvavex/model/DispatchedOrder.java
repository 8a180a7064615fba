/*
 * Holds one delivery order. It is filled from an XML order node by updateOrder, which the
 * constructor calls, and later refreshed from a status response node by updateStatus. Values are
 * read by element path, numeric fields get 0 as the fallback passed to XmlUtil, and phone numbers
 * have their punctuation removed. Apart from setCurrentStop, only these two update methods change
 * the state.
 */
package com.syvavex.model;

import com.syvavex.util.Lang;
import com.syvavex.xml.XMLNode;
import com.syvavex.xml.XmlUtil;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DispatchedOrder implements Serializable{
	private static final long serialVersionUID = 1L;
	
	// Order details
	private String _orderNumber;
	/**
	 * Amount read from the order node; 0 is the fallback passed to XmlUtil.toFloat.
	 */
	private float _orderAmount;
	
	// Service details
	private String _serviceUnit;
	
	// Customer details
	private String _firstName, _lastName;
	private String _phoneNumber1;
	private String _phoneNumber2;
	
	private String _status;
	private String _onTime;
	
	/**
	 * Epoch milliseconds for midnight of the scheduled day in the device's default time zone, or 0
	 * if the date could not be parsed.
	 */
	private long _scheduledDate;
	private String _scheduledTimeWindow;
	/**
	 * Read only from a status response, with 0 as the fallback.
	 */
	private int _plannedServiceTime;
	private int _stopNumber;
	/**
	 * Changed only through setCurrentStop.
	 */
	private int _currentStop;
	
	/**
	 * Epoch milliseconds parsed from plannedArrivalTime. It keeps its previous value when parsing
	 * fails.
	 */
	private long _expectedTimeOfArrival;
	
	// Address details
	private String _deliveryAddress;
	private String _deliveryCity;
	private String _deliveryState;
	private String _deliveryZip;
	private float _deliveryLatitude;
	private float _deliveryLongitude;
	
	// Items on the order
	private List<DispatchedOrderItem> _items;
	
	public DispatchedOrder(XMLNode orderNode){
		updateOrder(orderNode);
	}
	
	/**
	 * Overwrites most fields on every call. The scheduled date is kept when the source is empty or
	 * shorter than 10 characters, and the time window is kept unless both ends are present.
	 */
	public void updateOrder(XMLNode orderNode){
		DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		
		_orderNumber = orderNode.getAttribute("order_number");
		
		_firstName = orderNode.valueForElementAtPath("//service_order/customer/first_name");
		_lastName = orderNode.valueForElementAtPath("//service_order/customer/last_name");
		// The helper turns a null or empty number into null.
		_phoneNumber1 = stripFormattingFromPhoneNumber(orderNode.valueForElementAtPath("//service_order/customer/phone1"));
		_phoneNumber2 = stripFormattingFromPhoneNumber(orderNode.valueForElementAtPath("//service_order/customer/phone2"));
		_deliveryAddress = orderNode.valueForElementAtPath("//service_order/customer/address1");
		_deliveryCity = orderNode.valueForElementAtPath("//service_order/customer/city");
		_deliveryState = orderNode.valueForElementAtPath("//service_order/customer/state");
		_deliveryZip = orderNode.valueForElementAtPath("//service_order/customer/zip");
		_deliveryLatitude = XmlUtil.toFloat(orderNode.valueForElementAtPath("//service_order/customer/latitude"), 0);
		_deliveryLongitude = XmlUtil.toFloat(orderNode.valueForElementAtPath("//service_order/customer/longitude"), 0);
		
		_status = orderNode.valueForElementAtPath("//service_order/status");
		_stopNumber = XmlUtil.toInt(orderNode.valueForElementAtPath("//service_order/stop_number"), 0);
		
		_serviceUnit = orderNode.valueForElementAtPath("//service_order/service_unit");
		
		_orderAmount = XmlUtil.toFloat(orderNode.valueForElementAtPath("//service_order/amount"), 0);
		
		try{
			String scheduleDate = orderNode.valueForElementAtPath("//service_order/scheduled_at");
			
			if(!Lang.isEmpty(scheduleDate)){
				// Only the first 10 characters are parsed, so a value shaped yyyy-MM-ddTHH:mm is
				// cut to its yyyy-MM-dd prefix.
				if(scheduleDate.length() >= 10){
					Date d = dateFormatter.parse(scheduleDate.substring(0, 10));
					_scheduledDate = d.getTime();
				}
			}
		}catch(Throwable t){
			// unparseable date, fall back to 0
			_scheduledDate = 0;
		}
		
		String timeWindow1 = orderNode.valueForElementAtPath("//service_order/time_window_start");
		String timeWindow2 = orderNode.valueForElementAtPath("//service_order/time_window_end");
		// With start 08:00 and end 10:00 the window becomes "08:00 - 10:00".
		if(!Lang.isEmpty(timeWindow1) && !Lang.isEmpty(timeWindow2)){
			_scheduledTimeWindow = timeWindow1 + " - " + timeWindow2;
		}
	}
	
	/**
	 * Applies a status response. Service unit and status are overwritten even when the elements
	 * are absent, and the time window comes from beginTimeFrame and endingTimeFrame.
	 */
	public void updateStatus(XMLNode responseNode) {
		try{
			DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
			// Expects a numeric zone offset such as -0500 after the time. A missing element or bad
			// format is caught and the previous ETA is kept.
			_expectedTimeOfArrival = dateFormatter.parse(responseNode.valueForElementAtPath("//service_order/plannedArrivalTime")).getTime();
		}catch(Throwable t){
			// not worried about this error.
		}
		_serviceUnit = responseNode.valueForElementAtPath("//service_order/service_unit");
		_status = responseNode.valueForElementAtPath("//service_order/status");
		
		String timeWindow1 = responseNode.valueForElementAtPath("//service_order/beginTimeFrame");
		String timeWindow2 = responseNode.valueForElementAtPath("//service_order/endingTimeFrame");
		if(!Lang.isEmpty(timeWindow1) && !Lang.isEmpty(timeWindow2)){
			_scheduledTimeWindow = timeWindow1 + " - " + timeWindow2;
		}
		
		// A missing element resets the planned service time to 0.
		_plannedServiceTime = XmlUtil.toInt(responseNode.valueForElementAtPath("//service_order/plannedServiceTime"), 0);
	}
	
	/**
	 * Trims, then removes hyphens, parentheses and spaces, so "(555) 123-4567" becomes 5551234567.
	 * Other characters, such as dots or a plus sign, remain.
	 */
	private String stripFormattingFromPhoneNumber(String number){
		if(number == null || number.length() == 0){
			return null;
		}
		
		number = number.trim();
		number = number.replace("-", "");
		number = number.replace("(", "");
		number = number.replace(")", "");
		number = number.replace(" ", "");
		
		return number;
	}
	
	public String getOrderNumber(){
		return _orderNumber;
	}
	
	public float getOrderAmount(){
		return _orderAmount;
	}
	
	public String getServiceUnit(){
		return _serviceUnit;
	}
	
	public String getPhoneNumber1(){
		return _phoneNumber1;
	}
	
	public String getPhoneNumber2(){
		return _phoneNumber2;
	}
	
	public String getFirstName(){
		return _firstName;
	}
	
	public String getLastName(){
		return _lastName;
	}
	
	public String getStatus(){
		return _status;
	}
	
	public String getOnTime(){
		return _onTime;
	}
	
	public long getScheduleDate(){
		return _scheduledDate;
	}
	
	public String getScheduleTimeWindow(){
		return _scheduledTimeWindow;
	}
	
	public long getExpectedTimeOfArrival(){
		return _expectedTimeOfArrival;
	}
	
	public int getPlannedServiceTime(){
		return _plannedServiceTime;
	}
	
	public int getStopNumber(){
		return _stopNumber;
	}
	
	public int getCurrentStop(){
		return _currentStop;
	}
	
	/**
	 * Protected, so only subclasses and classes in this package can set the current stop.
	 */
	protected void setCurrentStop(int currentStop){
		_currentStop = currentStop;
	}
	
	public String getDeliveryAddress(){
		return _deliveryAddress;
	}
	
	public String getDeliveryCity(){
		return _deliveryCity;
	}
	
	public String getDeliveryState(){
		return _deliveryState;
	}
	
	public String getDeliveryZip(){
		return _deliveryZip;
	}
	
	/**
	 *
	 * @return The latitude or 0 if this is unknown.
	 */
	public float getDeliveryLatitude(){
		return _deliveryLatitude;
	}
	
	/**
	 *
	 * @return The longitude or 0 if this is unknown.
	 */
	public float getDeliveryLongitude(){
		return _deliveryLongitude;
	}
	
	public List<DispatchedOrderItem> getItems(){
		return _items;
	}
}
