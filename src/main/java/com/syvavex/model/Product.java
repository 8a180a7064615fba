/*
 * Reads one product element into strings by child path: sku, model, description, price, quantity,
 * image and thumbnail, all kept as text. When a locations element is present, it also builds a
 * ProductLocations list from that element's children. The product, its list and each
 * ProductLocation are all Serializable, so the whole object can go through Java serialization.
 */
package com.syvavex.model;

import com.syvavex.xml.XMLNode;

import java.io.Serializable;

/**
 * One product element. The image URLs come without a scheme; locations is null when the element
 * has none, as in search rows.
 */
public class Product implements Serializable {
	private static final long serialVersionUID = 1L;

	private String _skuNumber;
	private String _modelNumber;
	private String _description;
	private String _price;
	private String _quantity;
	private String _imageURL;
	private String _thumbnailURL;
	private ProductLocations _locations;

	public Product(XMLNode node) {
		_skuNumber = node.valueForElementAtPath("/sku");
		_modelNumber = node.valueForElementAtPath("/model");
		_description = node.valueForElementAtPath("/description");
		_price = node.valueForElementAtPath("/price");
		_quantity = node.valueForElementAtPath("/quantity");
		_imageURL = node.valueForElementAtPath("/image");
		_thumbnailURL = node.valueForElementAtPath("/thumbnail");
		// Every child of locations becomes a ProductLocation whatever its name; an empty locations
		// element gives an empty list, not null.
		XMLNode locations = node.nodeWithElementName("locations", false);
		if (locations != null) {
			_locations = new ProductLocations();
			for (XMLNode location : locations.getChildren()) {
				_locations.add(new ProductLocation(location));
			}
		}
	}

	public String getSkuNumber() {
		return _skuNumber;
	}

	public String getModelNumber() {
		return _modelNumber;
	}

	public String getDescription() {
		return _description;
	}

	public String getPrice() {
		return _price;
	}

	public String getQuantity() {
		return _quantity;
	}

	public String getImageURL() {
		return _imageURL;
	}

	public String getThumbnailURL() {
		return _thumbnailURL;
	}

	public ProductLocations getLocations() {
		return _locations;
	}
}
