package com.syvavex.model;

import com.syvavex.xml.MiniDomXmlParser;
import com.syvavex.xml.ParserException;
import com.syvavex.xml.XMLNode;
import com.syvavex.xml.XmlUtil;

import java.io.InputStream;

/**
 * The sign-in service's answer: &lt;auth&gt;&lt;err id="0"/&gt;&lt;location&gt;12&lt;/location&gt;&lt;/auth&gt;.
 * The err element's id is the error code (-1 when absent) and its text the description.
 */
public class AuthResponse {
	private int _errorCode = -1;
	private String _errorDescription;
	private String _location;

	public AuthResponse(InputStream input) throws ParserException {
		XMLNode root = new MiniDomXmlParser().parse(input);
		XMLNode err = root.nodeWithElementName("err", false);
		if (err != null) {
			_errorCode = XmlUtil.toInt(err.getAttribute("id"), -1);
			_errorDescription = err.getValue();
		}
		_location = root.valueForElementAtPath("/location");
	}

	public int getErrorCode() {
		return _errorCode;
	}

	public String getErrorDescription() {
		return _errorDescription;
	}

	public String getLocation() {
		return _location;
	}
}
