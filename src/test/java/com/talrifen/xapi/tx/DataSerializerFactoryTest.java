/*
 * Exercises the JVM-wide registry that maps a format name to its serializer, part serializer and
 * deserializer, and the HTML and SsvExt writers it supplies. A lookup returns a new instance when
 * a class was registered and the same object when an instance was; bad names are refused and
 * implementations of the wrong kind are ignored. One test sends data through PlatformResponse to
 * show that the content type selects the registered format. The HTML and SsvExt tests write the
 * same sample through write and check the text, and the SsvExt output is read back with the
 * PlatformSsv deserializer.
 */
package com.talrifen.xapi.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrifen.xapi.data.DataSet;
import com.talrifen.xapi.data.PlatformData;
import com.talrifen.xapi.data.Variable;
import com.talrifen.xapi.tx.impl.PlatformSsvPartDataSerializer;
import com.talrifen.xapi.tx.impl.PlatformXmlDataDeserializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Writer;

import org.junit.Test;

/**
 * Job 7 (the format registry) and job 13 (PlatformHtml and PlatformSsvExt output). Custom
 * registrations use names starting with "Test", as the registry is shared by the whole JVM.
 */
public class DataSerializerFactoryTest {

	/** A custom format: writes the fixed text "fixed". */
	public static class FixedSerializer implements DataSerializer {
		/**
		 * Ignores every property.
		 */
		public void setProperty(String name, Object value) {
		}

		/**
		 * Writes the same five bytes whatever data, changer or charset it is given, and wraps an
		 * IOException in a PlatformException.
		 */
		public void writeData(OutputStream out, PlatformData data, DataTypeChanger changer, String charset) throws PlatformException {
			try {
				out.write("fixed".getBytes("UTF-8"));
			} catch (java.io.IOException e) {
				throw new PlatformException("write", e);
			}
		}

		/**
		 * The Writer path writes nothing; the response test gets its "fixed" body through the
		 * OutputStream path.
		 */
		public void writeData(Writer writer, PlatformData data, DataTypeChanger changer, String charset) {
		}
	}

	@Test
	public void everyRegisteredTypeHasItsImplementations() {
		// Each name has a serializer and a deserializer named after it. Only the first three also
		// have a part serializer, which the index check selects.
		String[] types = { "PlatformXml", "PlatformBinary", "PlatformSsv", "MiXml", "MiBinary" };
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i] + "DataSerializer", DataSerializerFactory.getSerializer(types[i]).getClass().getSimpleName());
			assertEquals(types[i] + "DataDeserializer", DataSerializerFactory.getDeserializer(types[i]).getClass().getSimpleName());
			if (i < 3) {
				assertEquals(types[i] + "PartDataSerializer", DataSerializerFactory.getPartSerializer(types[i]).getClass().getSimpleName());
			} else {
				assertNull(DataSerializerFactory.getPartSerializer(types[i]));
			}
		}
		// PlatformHtml and PlatformSsvExt are output only and have no deserializer.
		assertEquals("PlatformHtmlDataSerializer", DataSerializerFactory.getSerializer("PlatformHtml").getClass().getSimpleName());
		assertEquals("PlatformSsvExtDataSerializer", DataSerializerFactory.getSerializer("PlatformSsvExt").getClass().getSimpleName());
		assertNull(DataSerializerFactory.getDeserializer("PlatformHtml"));
		assertNull(DataSerializerFactory.getDeserializer("PlatformSsvExt"));

		// Built in as classes: each lookup makes its own instance.
		assertNotSame(DataSerializerFactory.getSerializer("PlatformXml"), DataSerializerFactory.getSerializer("PlatformXml"));

		// Unknown names return null rather than throwing.
		assertNull(DataSerializerFactory.getSerializer("TestUnknown"));
		assertNull(DataSerializerFactory.getPartSerializer("TestUnknown"));
		assertNull(DataSerializerFactory.getDeserializer("TestUnknown"));
	}

	@Test
	public void customImplementationsAreFoundUnderTheTrimmedType() throws Exception {
		// The padded name is trimmed when registered, so the lookup by "TestFixed" finds it.
		DataSerializerFactory.registerSerializer(" TestFixed ", FixedSerializer.class);
		DataSerializerFactory.registerPartSerializer("TestFixed", PlatformSsvPartDataSerializer.class);
		DataSerializerFactory.registerDeserializer("TestFixed", PlatformXmlDataDeserializer.class);
		DataSerializer shared = new FixedSerializer();
		// Registering an instance rather than a class makes every lookup return that same object.
		DataSerializerFactory.registerSerializer("TestShared", shared);

		DataSerializer byClass = DataSerializerFactory.getSerializer("TestFixed");
		assertTrue(byClass instanceof FixedSerializer);
		assertNotSame(byClass, DataSerializerFactory.getSerializer("TestFixed"));
		assertTrue(DataSerializerFactory.getPartSerializer("TestFixed") instanceof PlatformSsvPartDataSerializer);
		assertTrue(DataSerializerFactory.getDeserializer("TestFixed") instanceof PlatformXmlDataDeserializer);
		assertSame(shared, DataSerializerFactory.getSerializer("TestShared"));

		// A response finds the custom format by its content type.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PlatformResponse response = new PlatformResponse(out);
		// With the licence check switched off, sending does not depend on it. The content type
		// TestShared picks the shared FixedSerializer, whose output is the whole body.
		response.setCheckLicense(false);
		response.setContentType("TestShared");
		response.setData(new PlatformData());
		response.sendData();
		assertEquals("fixed", out.toString("UTF-8"));
	}

	@Test
	public void registrationRefusesMissingTypesAndWrongObjects() {
		// Null, empty and blank names are each refused with IllegalArgumentException.
		String[] badTypes = { null, "", "   " };
		for (int i = 0; i < badTypes.length; i++) {
			try {
				DataSerializerFactory.registerSerializer(badTypes[i], FixedSerializer.class);
				fail("registered under \"" + badTypes[i] + "\"");
			} catch (IllegalArgumentException expected) {
			}
		}

		// The later registrations under TestKeep are a deserializer class and a plain string,
		// neither of them a serializer, so the first registration stays in place.
		DataSerializerFactory.registerSerializer("TestKeep", FixedSerializer.class);
		DataSerializerFactory.registerSerializer("TestKeep", PlatformXmlDataDeserializer.class);
		DataSerializerFactory.registerSerializer("TestKeep", "not a serializer");
		assertTrue(DataSerializerFactory.getSerializer("TestKeep") instanceof FixedSerializer);

		// Implementations of the wrong kind under a new name leave nothing registered, so both
		// lookups give null.
		DataSerializerFactory.registerDeserializer("TestWrongKind", FixedSerializer.class);
		DataSerializerFactory.registerPartSerializer("TestWrongKind", new FixedSerializer());
		assertNull(DataSerializerFactory.getDeserializer("TestWrongKind"));
		assertNull(DataSerializerFactory.getPartSerializer("TestWrongKind"));
	}

	@Test
	public void htmlShowsVariablesColumnsAndRowsEscaped() throws Exception {
		// The sample has one variable with characters HTML must escape and a dataset with a
		// constant column and two rows.
		String html = write("PlatformHtml", sample());

		assertTrue(html, html.contains("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />"));
		assertTrue(html, html.contains("<p>Variable count=1</p>"));
		// The regexes allow any whitespace between cells; <, & and the quotes in the value must
		// appear as entities.
		assertTrue(html, html.matches("(?s).*<td>v</td>\\s*<td>STRING</td>\\s*<td>a&lt;b &amp; &quot;c&quot;</td>.*"));
		assertTrue(html, html.contains("<p>DataSet index=0, name=ds</p>"));
		// The constant column is listed with its kind, type, size 32 and value K.
		assertTrue(html, html.matches("(?s).*<td>k</td>\\s*<td>constant</td>\\s*<td>STRING</td>\\s*<td>32</td>\\s*<td>K</td>.*"));
		assertTrue(html, html.contains("<p>Data row=2</p>"));
		// The second row, index 1, carries class odd and the first has none; é appears unescaped
		// in the UTF-8 page.
		assertTrue(html, html.matches("(?s).*<th>c</th>\\s*</tr>\\s*<tr>\\s*<td>x&gt;y</td>\\s*</tr>\\s*<tr class=\"odd\">\\s*<td>\u00e9</td>.*"));
		assertTrue(html, html.trim().endsWith("</html>"));
	}

	@Test
	public void ssvExtWrapsSsvRecordsInAComment() throws Exception {
		String text = write("PlatformSsvExt", sample());

		String head = "<!--[if lt IE 9]><comment><![endif]--><noscript>";
		String tail = "</noscript></comment>";
		// Constant column k is written once, in the _Const_ record with its type, size and value,
		// not in each row.
		assertTrue(text, text.startsWith(head + "SSV:UTF-8\u001ev:STRING=a<b & \"c\"\u001eDataset:ds\u001e_Const_\u001fk:STRING(32)=K\u001e"));
		assertTrue(text, text.endsWith("\u001eN\u001fx>y\u001eN\u001f\u00e9\u001e" + tail));

		// With the head and tail removed, what is left reads back through the PlatformSsv
		// deserializer with the original values.
		String ssv = text.substring(head.length(), text.length() - tail.length());
		PlatformData read = DataSerializerFactory.getDeserializer("PlatformSsv").readData(new ByteArrayInputStream(ssv.getBytes("UTF-8")), null, "UTF-8");
		assertEquals("a<b & \"c\"", read.getVariable("v").getString());
		assertEquals("\u00e9", read.getDataSet("ds").getString(1, "c"));
		assertEquals("K", read.getDataSet("ds").getString(0, "k"));
	}

	/**
	 * Writes into memory with a null type changer, then decodes the bytes as UTF-8, the same
	 * charset passed to the serializer.
	 */
	private static String write(String type, PlatformData data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataSerializerFactory.getSerializer(type).writeData(out, data, null, "UTF-8");
		return out.toString("UTF-8");
	}

	/**
	 * Each newRow result is passed straight to set as the row index, which gives rows 0 and 1.
	 */
	private static PlatformData sample() {
		PlatformData data = new PlatformData();
		data.addVariable(new Variable("v", 2, "a<b & \"c\""));
		DataSet ds = new DataSet("ds");
		ds.addConstantColumn("k", "K");
		ds.addColumn("c", 2);
		ds.set(ds.newRow(), "c", "x>y");
		ds.set(ds.newRow(), "c", "\u00e9");
		data.addDataSet(ds);
		return data;
	}
}
