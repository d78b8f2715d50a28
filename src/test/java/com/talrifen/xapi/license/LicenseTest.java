package com.talrifen.xapi.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.BitSet;
import java.util.Calendar;

import org.junit.Test;

/**
 * Checks License's time validity, function support and freezing. The at helper builds an anonymous
 * subclass whose getCurrentTime returns noon of a chosen day, adds features as key-value pairs and
 * then freezes the licence, so each check runs against a fixed clock. Validity and function
 * support both require a frozen licence, and a frozen licence refuses changes.
 */
public class LicenseTest {

	/** A frozen licence whose clock reads the given day (default time zone, noon). */
	private static License at(final int year, final int month, final int day, String[] features) {
		// Overriding getCurrentTime fixes the clock; noon places the time well inside the chosen
		// day.
		License license = new License() {
			long getCurrentTime() {
				Calendar c = Calendar.getInstance();
				c.clear();
				c.set(year, month - 1, day, 12, 0, 0);
				return c.getTimeInMillis();
			}
		};
		// The array alternates keys and values, so its length must be even.
		for (int i = 0; i < features.length; i += 2) {
			license.addFeature(features[i], features[i + 1]);
		}
		// Freezing comes last, so every feature is in place before the checks, which need a frozen
		// licence.
		license.freeze();
		return license;
	}

	private static String[] timed(String type, String activation, String term) {
		return new String[] {License.KEY_PRODUCT_LICENSE_TYPE, type, License.KEY_DATE_ACTIVATION, activation, License.KEY_DATE_TERM, term};
	}

	@Test
	public void validTimeFollowsTypeTermAndDates() {
		// A two-month term from 2020-01-15 covers 15 January through 14 March. The day before
		// activation and 15 March are invalid, so the end date is exclusive.
		String[] month = timed("TimeByMonth", "2020-01-15", "2");
		assertFalse(at(2020, 1, 14, month).isValidTime());
		assertTrue(at(2020, 1, 15, month).isValidTime());
		assertTrue(at(2020, 3, 14, month).isValidTime());
		assertFalse(at(2020, 3, 15, month).isValidTime());

		String[] year = timed("TimeByYear", "2020-01-15", "2");
		// In the same way, a two-year term ends before 2022-01-15.
		assertTrue(at(2022, 1, 14, year).isValidTime());
		assertFalse(at(2022, 1, 15, year).isValidTime());

		// Bad dates or terms fail a time-limited licence.
		assertFalse(at(2020, 6, 1, timed("TimeByYear", "2020/01/15", "2")).isValidTime());
		// A non-numeric term fails, just as a date written with slashes does.
		assertFalse(at(2020, 6, 1, timed("TimeByYear", "2020-01-15", "two")).isValidTime());

		// Without a time limit any dates pass, but only once frozen.
		assertTrue(at(1990, 1, 1, timed("Full", "bad", "bad")).isValidTime());
		// An unfrozen licence is never time-valid, even when it has no features.
		assertFalse(new License().isValidTime());
	}

	@Test
	public void functionSupportedByCodeAndBitSet() {
		// The function value 1101 is binary: code 5 (101) and code 13 (1101) use only bits it has,
		// while code 2 (10) needs a bit it lacks.
		String[] features = {License.KEY_DATE_ACTIVATION, "2000-01-01", License.KEY_DATE_TERM, "1",
				License.KEY_PRODUCT_NAME, License.PRODUCT_TALRIFEN_PLATFORM, License.KEY_PRODUCT_FUNCTION_BINARY, "1101"};
		License license = at(2020, 1, 1, features);
		assertTrue(license.isFunctionSupported(License.PRODUCT_TALRIFEN_PLATFORM, 5));
		assertTrue(license.isFunctionSupported(License.PRODUCT_TALRIFEN_PLATFORM, 13));
		assertFalse(license.isFunctionSupported(License.PRODUCT_TALRIFEN_PLATFORM, 2));
		// A product other than the licensed one is not supported.
		assertFalse(license.isFunctionSupported(License.PRODUCT_XUP, 5));

		// Bits 0 and 2 make 5, which is supported. Bit 16 lies above the low 16 bits and is
		// ignored. Adding bit 1 asks for a function outside 1101.
		BitSet bits = new BitSet();
		bits.set(0);
		bits.set(2);
		bits.set(16); // ignored: only the low 16 bits count
		assertTrue(license.isFunctionSupported(License.PRODUCT_TALRIFEN_PLATFORM, bits));
		bits.set(1);
		assertFalse(license.isFunctionSupported(License.PRODUCT_TALRIFEN_PLATFORM, bits));

		// Index 7 holds the function value; 0 sets no function limit, so code 2 becomes supported.
		features[7] = "0"; // full licence
		assertTrue(at(2020, 1, 1, features).isFunctionSupported(License.PRODUCT_TALRIFEN_PLATFORM, 2));

		// Expired or unfrozen licences support nothing.
		License expired = at(2030, 1, 1, new String[] {License.KEY_PRODUCT_NAME, License.PRODUCT_TALRIFEN_PLATFORM,
				License.KEY_PRODUCT_FUNCTION_BINARY, "0", License.KEY_PRODUCT_LICENSE_TYPE, "TimeByYear",
				License.KEY_DATE_ACTIVATION, "2020-01-01", License.KEY_DATE_TERM, "1"});
		// A one-year term from 2020 has expired by 2030, so even an unrestricted function value
		// supports nothing.
		assertFalse(expired.isFunctionSupported(License.PRODUCT_TALRIFEN_PLATFORM, 1));
		License open = new License();
		open.setProductName(License.PRODUCT_TALRIFEN_PLATFORM);
		open.addFeature(License.KEY_PRODUCT_FUNCTION_BINARY, "0");
		// This licence is never frozen, so nothing is supported.
		assertFalse(open.isFunctionSupported(License.PRODUCT_TALRIFEN_PLATFORM, 1));
	}

	@Test
	public void freezeStopsChanges() {
		License license = at(2020, 1, 1, new String[] {License.KEY_CUSTOMER_NAME, "c"});
		// After freeze, both addFeature and removeFeature throw IllegalStateException, and the
		// customer name keeps its value.
		try {
			license.addFeature(License.KEY_CUSTOMER_NAME, "other");
			fail("addFeature after freeze");
		} catch (IllegalStateException expected) {
		}
		try {
			license.removeFeature(License.KEY_CUSTOMER_NAME);
			fail("removeFeature after freeze");
		} catch (IllegalStateException expected) {
		}
		assertEquals("c", license.getCustomerName());
	}
}
