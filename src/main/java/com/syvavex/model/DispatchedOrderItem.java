/*
 * Serializable description and quantity of one item on a dispatched order, exposed through getters
 * only.
 */
package com.syvavex.model;

import java.io.Serializable;

public class DispatchedOrderItem implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private String _description;
	private int _quantity;
	
	public String getDescription(){
		return _description;
	}
	
	public int getQuantity(){
		return _quantity;
	}
}
