/*
 * A named serializable list of ProductLocation, filled by Product's constructor.
 */
package com.syvavex.model;

import java.util.ArrayList;

public class ProductLocations extends ArrayList<ProductLocation> {
	private static final long serialVersionUID = 1L;
}
