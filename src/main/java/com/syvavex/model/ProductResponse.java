/*
 * Parses a product service reply: it reads an err element's id and text as AuthResponse does, then
 * turns each child of the root named product into a Product, in document order. The product list
 * starts empty and stays empty, not null, when there are no products.
 */
package com.syvavex.model;

import com.syvavex.xml.MiniDomXmlParser;
import com.syvavex.xml.ParserException;
import com.syvavex.xml.XMLNode;
import com.syvavex.xml.XmlUtil;

import java.io.InputStream;

/**
 * The product service's answer: an err element as in AuthResponse, then one product element per
 * product.
 */
public class ProductResponse {
	private int _errorCode = -1;
	private String _errorDescription;
	private Products _products = new Products();

	public ProductResponse(InputStream input) throws ParserException {
		XMLNode root = new MiniDomXmlParser().parse(input);
		XMLNode err = root.nodeWithElementName("err", false);
		if (err != null) {
			_errorCode = XmlUtil.toInt(err.getAttribute("id"), -1);
			_errorDescription = err.getValue();
		}
		// Only the root's own children are scanned, and children with other names are passed over.
		for (XMLNode node : root.getChildren()) {
			if (node.getName().equals("product")) {
				_products.add(new Product(node));
			}
		}
	}

	public int getErrorCode() {
		return _errorCode;
	}

	public String getErrorDescription() {
		return _errorDescription;
	}

	public Products getProducts() {
		return _products;
	}
}
