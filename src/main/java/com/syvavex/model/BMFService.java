/*
 * Wraps HTTP calls to a remote service. authenticateWithResponse sends the credentials and parses
 * the reply into an AuthResponse; on error code 0 it stores the credentials and the location the
 * reply carries. The search methods then build query URLs that include that stored location, open
 * a connection and parse the body into a ProductResponse. A successful authentication therefore
 * has to come before any search, or the loc parameter is formatted from a null location. Every
 * failure is logged and rethrown as a BMFServiceException.
 */
package com.syvavex.model;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class BMFService {
	private String _username;
	private String _password;
	/**
	 * Location from the last successful authentication; each search URL sends it as loc.
	 */
	private String _location;
	/**
	 * Set only when a reply has error code 0, and cleared at the start of every authentication
	 * attempt.
	 */
	private boolean _authenticated = false;
	
	public boolean isAuthenticated(){
		return _authenticated;
	}
	
	/**
	 * Clears all stored state first, so a failed or throwing attempt never leaves an earlier login
	 * in place. The parsed response is returned whatever its code.
	 */
	public AuthResponse authenticateWithResponse(String username, String password) throws BMFServiceException{
		_username = null;
		_password = null;
		_location = null;
		_authenticated = false;
		
		try{
			// Both values are URL-encoded as UTF-8, so characters such as & or = in a password
			// cannot split the query.
			String authPage = 
				String.format("https://mail.furniture-store.example/svc/Service.svc/CheckLogin?emailaddress=%1$s&password=%2$s", URLEncoder.encode(username, "UTF-8"), URLEncoder.encode(password, "UTF-8"));
			URL url = new URL(authPage);
			
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			// getInputStream performs the request; a network failure or HTTP error status throws
			// into the catch below.
			AuthResponse resp = new AuthResponse(conn.getInputStream());
			
			if(resp.getErrorCode() == 0){
				_username = username;
				_password = password;
				_location = resp.getLocation();
				_authenticated = true;
			}
			
			return resp;
		}catch(Throwable t){
			Log.e("BMFConnect", "authenticate", t);
			throw new BMFServiceException("authenticate", t);
		}
	}
	
	/**
	 * Never throws. If authenticateWithResponse throws, the flag it reset stays false, so the
	 * result is false.
	 */
	public boolean authenticate(String username, String password){
		try{
			AuthResponse resp = authenticateWithResponse(username, password);
			
			switch(resp.getErrorCode())
			{
				case 0:
					_authenticated = true;
					_username = username;
					_password = password;
					break;
				case 101:
					Log.w("BMFConnect", "Bad username or password");
					break;
				// -1 is the code used when the err element has no id attribute.
				case -1:
					Log.e("BMFConnect", "No id attribute was present in the err element from the call to auth");
					break;
				default:
					Log.e("BMFConnect", String.format("Unknown error returned.  Code:%1$d  Description: %2$s", resp.getErrorCode(), resp.getErrorDescription()));
					break;	
			}
		}catch(Throwable t){
			Log.e("BMFConnect", "Exception during authenticate:" + t);
		}
		
		// Codes other than 0 leave the flag false.
		return _authenticated;
	}
	
	public enum QueryType{
		QUERYTYPE_BARCODE,
		QUERYTYPE_PRODUCTID,
		QUERYTYPE_PRODUCTDESCRIPTION
	}
	
	public ProductResponse searchInventoryWithProductIDString(String productID, QueryType queryType)throws BMFServiceException {
		try{
			// A null id becomes an empty query and whitespace is trimmed, so " 123 " is sent as
			// 123.
			String theQuery = productID == null ? "" : productID.trim();
			String productPage;
			
			switch(queryType){
			case QUERYTYPE_BARCODE:
				// The single-argument URLEncoder.encode uses the platform default charset, not the
				// explicit UTF-8 used for authentication.
				productPage = String.format("https://www.furniture-store.example/bmfconnect/productdetails_v3.asp?b=%1$s&loc=%2$s&ps=%3$s", URLEncoder.encode(theQuery), _location, "YOUR_SERVICE_PASSWORD");
				break;
				
			case QUERYTYPE_PRODUCTID:
				productPage = String.format("https://www.furniture-store.example/bmfconnect/productdetails_v3.asp?p=%1$s&loc=%2$s&ps=%3$s", URLEncoder.encode(theQuery), _location, "YOUR_SERVICE_PASSWORD");
				break;
				
			case QUERYTYPE_PRODUCTDESCRIPTION:
				productPage = String.format("https://www.furniture-store.example/bmfconnect/productsearch_v3.asp?d=%1$s&loc=%2$s&ps=%3$s", URLEncoder.encode(theQuery), _location, "YOUR_SERVICE_PASSWORD");
				break;
				
			// A null queryType throws NullPointerException at the switch, and the catch wraps it.
			default:
				return null;			
			}
			
			URL url = new URL(productPage);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			return new ProductResponse(conn.getInputStream());
		}catch(Throwable t){
			Log.e("BMFConnect", "searchInventoryWithProductIDString", t);
			throw new BMFServiceException("searchInventoryWithProductIDString", t);
		}
	}
	
	/**
	 * Unlike the inventory search, the id is not trimmed. A null id fails during encoding and
	 * surfaces as BMFServiceException.
	 */
	public ProductResponse searchCollectionWithProductIDString(String productID) throws BMFServiceException{
		try{
			String productPage = String.format("https://www.furniture-store.example/bmfconnect/collection_v3.asp?p=%1$s&loc=%2$s&ps=%3$s", URLEncoder.encode(productID), _location, "YOUR_SERVICE_PASSWORD");
			
			URL url = new URL(productPage);
			
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			return new ProductResponse(conn.getInputStream());
			
		}catch(Throwable t){
			Log.e("BMFConnect", "searchCollectionWithProductIDString", t);
			throw new BMFServiceException("searchCollectionWithProductIDString", t);
		}
	}
}
