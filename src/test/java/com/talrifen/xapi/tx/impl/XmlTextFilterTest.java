package com.talrifen.xapi.tx.impl;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import org.junit.Test;

/**
 * The text filters under the PlatformXml and MiXml readers: XmlCodec and the empty-element
 * stream and reader.
 */
public class XmlTextFilterTest {

	@Test
	public void xmlCodecDecodesWhatItEncodesAndKeepsTheRest() {
		XmlCodec codec = new XmlCodec();
		String text = "a\tb <c>&\"'\r\n";
		assertEquals(text, codec.decode(codec.encode(text)));
		assertEquals("A", codec.decode("&#65;"));
		// what is no known reference stays as it is, up to the end
		assertEquals("&#123; &x; &abcd; <& b", codec.decode("&#123; &x; &abcd; &lt;& b"));
		assertEquals("<&a", codec.decode("&lt;&a"));
	}

	@Test
	public void emptyElementsAreMarkedWhenReadAtAnOffset() throws Exception {
		String marked = " empty=\"true\"/><b>";
		EmptyElementInputStream in = new EmptyElementInputStream(new ByteArrayInputStream("/><b>".getBytes("UTF-8")));
		byte[] bytes = new byte[64];
		int n = in.read(bytes, 3, 61);
		assertEquals(marked.substring(0, 5), new String(bytes, 3, n, "UTF-8"));

		EmptyElementReader reader = new EmptyElementReader(new StringReader("/><b>"));
		char[] chars = new char[64];
		n = reader.read(chars, 3, 61);
		assertEquals(marked.substring(0, 5), new String(chars, 3, n));
	}
}
