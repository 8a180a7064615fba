package com.syvavex.xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A SAX Handler to parse a general XML file and
 * generate an easy-to-use tree of XMLNode objects.
 * <p>
 * The root node will be returned upon the parse()
 * method returning. External entities are not resolved.
 * Mixed (text and child node) elements should be avoided.
*/
public class MiniDomXmlParser extends HandlerBase {

	/**
	 * Parse state lives in these fields, so one parser instance must not run two parses at once.
	 * parse() clears it each time.
	 */
	private XMLNode _rootNode;
	private XMLNode _currentNode;
	private StringBuilder _currentElementValue;

	/**
	 * Creates a MiniDOM from an inputstream
	 * @param inputStream the XML input stream to parse
	 * @return the root XMLNode in the resulting MiniDOM
	 * @throws ParserException if the inputstream cannot be read
	 */
	public XMLNode parse(InputStream inputStream) throws ParserException {
		try {

			// _currentElementValue is not reset here. startDocument creates it before any
			// characters callback.
			this._rootNode = null;
			this._currentNode = null;

			// Use the default (non-validating) parser
			SAXParserFactory factory = SAXParserFactory.newInstance();

			// Parse the input
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(new InputSource(inputStream), this);
			// The result is the first element started, or null if the parser reported no elements.
			return this._rootNode;

		} catch (Throwable t) {
			// Every failure, including I/O and SAX errors, is wrapped in a single ParserException.
			throw new ParserException("MiniDomXmlParser.parse", t);
		}
	}

	/**
	 * Create a MiniDOM from a local file
	 * @param fileName the File to read 
	 * @return the root XMLNode in the XML document (MiniDOM)
	 * @throws ParserException if the file cannot be parsed:
	 *                         either it does not exist or 
	 *                         contains invalid XML
	 */
	 public XMLNode parse(File fileName)
	 throws ParserException {
		 BufferedInputStream bis = null;
		 try {
			 // The stream is always closed in finally, and close errors are ignored so they cannot
			 // hide the parse result or its exception.
			 bis = new BufferedInputStream(new FileInputStream(fileName), 8192);
			 return this.parse(bis);
		 } 
		 catch (Throwable t) {
			 throw new ParserException("MiniDomXmlParser.parse", t);
		 }
		 finally {
			 try {
				 if (bis != null) bis.close();
			 } catch (Throwable t){}
		 }
	 }


	 // ---------------------------------------------------------
	 // Helper methods
	 // ---------------------------------------------------------

	 private void buildTree(final Node parentNode, final XMLNode parentXmlNode) {
		 NodeList contents = parentNode.getChildNodes();
		 for (int index=0; index < contents.getLength(); index++) {
			 Node childNode = contents.item(index);
			 if (childNode.getNodeName().equals("#text")) {
				 String value = childNode.getNodeValue();
				 parentXmlNode.appendValue(value);
			 }
			 else {
				 XMLNode childXmlNode = new XMLNode();
				 childXmlNode.setName(childNode.getNodeName());
				 childXmlNode.setAttributes(XmlUtil.getAttributesAsMap(childNode.getAttributes()));
				 parentXmlNode.addChild(childXmlNode);

				 // Recursive call to add children
				 this.buildTree(childNode, childXmlNode);
			 }
		 }
	 }

	 // ---------------------------------------------------------
	 // SAX Callback functions
	 // ---------------------------------------------------------

	 // External entities resolve to empty content instead of being fetched
	 @Override
	 public InputSource resolveEntity(String publicId, String systemId)
	 throws SAXException {
		 // Returning an empty source stops the parser from opening external entity URLs or files.
		 return new InputSource(new StringReader(""));
	 }

	 @Override
	 public void startDocument() throws SAXException {
		 this._currentElementValue = new StringBuilder();
	 }


	 @Override
	 public void startElement (String elementName, AttributeList attribs)
	 throws SAXException {

		 XMLNode newNode = new XMLNode(elementName);
		 for (int i=0; i<attribs.getLength(); i++) {
			 newNode.setAttribute(attribs.getName(i), attribs.getValue(i));
		 }

		 // Add this as a child to the current node 
		 if (this._currentNode != null) {
			 // The child is added with the flag set to false. The node's parent must still be set,
			 // since endElement climbs back up with getParent.
			 this._currentNode.addChild(newNode, false);
		 }

		 // Now modify the current node to be this new node 
		 this._currentNode = newNode;

		 if (this._rootNode == null) {
			 this._rootNode = this._currentNode;
		 }

		 // The text buffer restarts at each start tag, so a mixed element keeps only the text
		 // after its last child. This is why mixed content should be avoided.
		 this._currentElementValue = new StringBuilder();
	 }


	 @Override
	 public void characters (char buf [], int offset, int len)
	 throws SAXException {
		 this._currentElementValue.append(buf, offset, len);
	 }


	 @Override
	 public void endElement(String elementName)
	 throws SAXException
	 {
		 // This runs on the closing tag, so each node's value is the text gathered since the last
		 // start tag. The move to the parent returns to the enclosing element, or null after the
		 // root.
		 this._currentNode.setValue(this._currentElementValue.toString());
		 this._currentNode = this._currentNode.getParent();
		 this._currentElementValue = new StringBuilder();
	 }

}
