/*
 * A checked exception with a message and a cause, declared by the response constructors that parse
 * XML.
 */
package com.syvavex.xml;

public class ParserException extends Exception {

	public ParserException(String detailMessage, Throwable t) {
		super(detailMessage, t);
	}

	private static final long serialVersionUID = 1L;
}
