/*
 * Holds one store's city, as StoreLocations builds it from each CSV row.
 */
package com.syvavex.model;

public class StoreLocation {
	private String _city;

	public StoreLocation(String city) {
		_city = city;
	}

	public String getCity() {
		return _city;
	}
}
