/*
 * Holds one location row of a product as four strings read from its code, description, quantity
 * and nextpo children; Product builds one for each child of its locations element.
 */
package com.syvavex.model;

import com.syvavex.xml.XMLNode;

import java.io.Serializable;

public class ProductLocation implements Serializable {
	private static final long serialVersionUID = 1L;

	private String _code;
	private String _description;
	private String _quantity;
	private String _nextPO;

	public ProductLocation(XMLNode node) {
		_code = node.valueForElementAtPath("/code");
		_description = node.valueForElementAtPath("/description");
		_quantity = node.valueForElementAtPath("/quantity");
		_nextPO = node.valueForElementAtPath("/nextpo");
	}

	public String getCode() {
		return _code;
	}

	public String getDescription() {
		return _description;
	}

	public String getQuantity() {
		return _quantity;
	}

	public String getNextPO() {
		return _nextPO;
	}
}
