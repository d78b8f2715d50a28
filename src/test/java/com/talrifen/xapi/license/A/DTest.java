/*
 * Checks that a licence loaded through D.A is refused with the expected InvalidLicenseException
 * type for each bad input: a missing or unreadable source, an expired term, a server mismatch, or
 * a key that does not match the content. Inputs come from an XML stream built by xml, from a
 * Properties set built by props, or from a temporary file given by path and by URL. The refused
 * helper runs each load and then checks D after the refusal.
 */
package com.talrifen.xapi.license.A;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.junit.Test;

import com.talrifen.xapi.license.InvalidLicenseException;
import com.talrifen.xapi.license.License;

public class DTest {

	/**
	 * Wraps a fixed licence document around the given date element, so only the date part changes
	 * between cases.
	 */
	private static InputStream xml(String date) throws Exception {
		String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<license version=\"1.0\">"
				+ "<product><name>talrifen platform</name><version>1.0</version><function>0</function></product>"
				+ "<customer><name>test</name></customer>" + date + "<key>ABCD-EFGH</key></license>";
		return new ByteArrayInputStream(text.getBytes("UTF-8"));
	}

	/**
	 * Starts from a fixed product, serial key and activation date, then sets one more key, which
	 * replaces any of those three if it names one of them.
	 */
	private static Properties props(String key, String value) {
		Properties p = new Properties();
		p.setProperty(License.KEY_PRODUCT_NAME, License.PRODUCT_TALRIFEN_PLATFORM);
		p.setProperty(License.KEY_SERIAL_KEY, "ABCD-EFGH");
		p.setProperty(License.KEY_DATE_ACTIVATION, "2000-01-01");
		p.setProperty(key, value);
		return p;
	}

	private interface Load {
		void run() throws Exception;
	}

	/**
	 * Runs the load and requires an InvalidLicenseException of the given type. Any other exception
	 * propagates and fails the test. The exception message is used as the assertion text, so a
	 * wrong type shows the reason.
	 */
	private static void refused(int type, Load load) throws Exception {
		try {
			load.run();
			fail("licence accepted");
		} catch (InvalidLicenseException e) {
			assertEquals(e.getMessage(), type, e.getType());
		}
		// These two checks follow every refusal, so each failed load must leave D in this state
		// whatever the cause.
		assertFalse(D.B());
		assertFalse(D.B.isEmpty());
	}

	@Test
	public void refusesMissingLicence() throws Exception {
		refused(InvalidLicenseException.LICENSE_NOT_FOUND, () -> D.A(License.TYPE_SERVER, "no-such-licence.xml"));
		// Since no load in this class succeeds, getInstance is also refused as not found.
		refused(InvalidLicenseException.LICENSE_NOT_FOUND, () -> License.getInstance());
		refused(InvalidLicenseException.LICENSE_NOT_FOUND, () -> D.A(License.TYPE_SERVER, (InputStream) null));
		// Text without an XML declaration counts as encoded, and encoded licences are not read.
		refused(InvalidLicenseException.LICENSE_NOT_FOUND,
				() -> D.A(License.TYPE_SERVER, new ByteArrayInputStream("0123456789".getBytes("UTF-8"))));
	}

	@Test
	public void refusesExpiredLicence() throws Exception {
		// Both a one-year term and a twelve-month term from 2000-01-01 are long past, so both are
		// expired.
		refused(InvalidLicenseException.LICENSE_EXPIRED,
				() -> D.A(License.TYPE_SERVER, xml("<date><activation>2000-01-01</activation><term unit=\"year\">1</term></date>")));
		refused(InvalidLicenseException.LICENSE_EXPIRED,
				() -> D.A(License.TYPE_SERVER, xml("<date><activation>2000-01-01</activation><term unit=\"month\">12</term></date>")));
		assertTrue(D.B.toString(), D.B.toString().indexOf("expired") != -1);

		// The same by file name and by URL.
		File file = File.createTempFile("licence", ".xml");
		// The finally block deletes the temporary file even when a check fails.
		try {
			Files.copy(xml("<date><activation>2000-01-01</activation><term unit=\"year\">1</term></date>"), file.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			refused(InvalidLicenseException.LICENSE_EXPIRED, () -> D.A(License.TYPE_SERVER, file.getPath()));
			refused(InvalidLicenseException.LICENSE_EXPIRED, () -> D.A(License.TYPE_SERVER, file.toURI().toURL()));
		} finally {
			file.delete();
		}
	}

	@Test
	public void refusesServerMismatchAndEveryKey() throws Exception {
		// A core count of 0 and an address that does not match the host are each refused with
		// their own type.
		refused(InvalidLicenseException.INVALID_CPU_CORE_COUNT, () -> D.A(License.TYPE_SERVER, props(License.KEY_SERVER_CPU_CORE_COUNT, "0")));
		refused(InvalidLicenseException.INVALID_IP_ADDRESS, () -> D.A(License.TYPE_SERVER, props(License.KEY_SERVER_IP_ADDRESS, "203.0.113.254")));
		// A 900-year term has not expired, so this refusal comes from the key not matching the
		// content, as it also does when a customer name is added.
		refused(InvalidLicenseException.INVALID_KEY,
				() -> D.A(License.TYPE_SERVER, xml("<date><activation>2000-01-01</activation><term unit=\"year\">900</term></date>")));
		refused(InvalidLicenseException.INVALID_KEY, () -> D.A(License.TYPE_SERVER, props(License.KEY_CUSTOMER_NAME, "test")));
	}
}
