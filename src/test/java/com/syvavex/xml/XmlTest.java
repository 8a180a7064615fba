package com.syvavex.xml;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Parse, query by path, edit and write. */
public class XmlTest {
	private static XMLNode parse(String xml) throws ParserException {
		return new MiniDomXmlParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void parseQueryEditWrite() throws Exception {
		XMLNode root = parse("<orders><order id=\"1\"><name>Sofa &amp; Chair</name></order>"
				+ "<order id=\"2\"><name>Table</name></order></orders>");
		assertEquals("Sofa & Chair", root.valueForElementAtPath("/orders/order/name"));
		assertEquals("Sofa & Chair", root.valueForElementAtPath("//order/name"));
		XMLNode second = root.nodeAtPath("/order", Collections.singletonMap("id", "2"), false);
		assertEquals("Table", second.valueForElementAtPath("/name"));
		assertNull(root.valueForElementAtPath("/order/price"));
		assertNull(root.valueForElementAtPath("order/name"));

		root.setValue("899", "/order/price", null, true);
		assertEquals("899", root.valueForElementAtPath("/order/price"));
		assertTrue(root.dirty());

		root.deleteNodeAtPath("/order/name", null);
		assertEquals(
				"<?xml version=\"1.0\"?>\n<orders><order id=\"1\"><price>899</price></order><order id=\"2\"><name>Table</name></order></orders>",
				root.formattedXML(false, false));
	}

	@Test
	public void createdNodeIsWrittenAsDirty() throws Exception {
		XMLNode root = parse("<orders><order id=\"1\"/></orders>");
		root.setDirtyRecursive(false);
		root.nodeAtPath("/orders/order", Collections.singletonMap("id", "2"), true);
		assertEquals("<?xml version=\"1.0\"?>\n<orders><order id=\"2\"/></orders>", root.formattedXML(true, false));
	}

	@Test
	public void textDecodesAsItWasEncoded() {
		assertEquals("a &lt; b", XmlUtil.decodeXML(XmlUtil.encodeXML("a &lt; b")));
		assertEquals("sofa", XmlUtil.decodeXML("_x0073_ofa"));
	}

	@Test
	public void smallestColourIsRead() {
		assertEquals(0x01020304, XmlUtil.asColor(XmlUtil.asARGB(0x01020304), 7));
	}

	@Test
	public void treeSurvivesSerialization() throws Exception {
		XMLNode root = parse("<orders><order id=\"1\"><name>Sofa</name></order></orders>");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(root);
		XMLNode copy = (XMLNode) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(root.formattedXML(false, false), copy.formattedXML(false, false));
	}

	@Test(expected = ParserException.class)
	public void malformedInputIsAParserException() throws Exception {
		parse("<orders><order></orders>");
	}
}
