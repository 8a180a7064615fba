/*
 * A named serializable list of Product, filled by ProductResponse in document order.
 */
package com.syvavex.model;

import java.util.ArrayList;

public class Products extends ArrayList<Product> {
	private static final long serialVersionUID = 1L;
}
