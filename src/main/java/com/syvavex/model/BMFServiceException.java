/*
 * Checked exception thrown by BMFService, which passes the failing method's name as the message
 * and the underlying Throwable as the cause.
 */
package com.syvavex.model;

public class BMFServiceException extends Exception {

	public BMFServiceException(){
		super();
	}
	
	public BMFServiceException(String detailMessage){
		super(detailMessage);
	}
	
	public BMFServiceException(Throwable t){
		super(t);
	}
	
	public BMFServiceException(String detailMessage, Throwable t){
		super(detailMessage, t);
	}
	
	private static final long serialVersionUID = 1L;
}
