/*
 * Runs JarInfo.main with System.out redirected to a UTF-8 buffer, then checks the captured report:
 * a manifest header with a file-not-found note, a log section saying the license was not found, an
 * exception section naming InvalidLicenseException, and no license section.
 */
package com.talrifen.xapi.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class JarInfoTest {

	@Test
	public void reportsManifestLogAndRefusal() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			JarInfo.main(new String[0]);
		} finally {
			// Restored in finally so later tests print to the real console even if main throws.
			System.setOut(out);
		}
		String report = buffer.toString("UTF-8");

		// Run from classes, not a jar: no manifest to print.
		assertTrue(report, report.startsWith("--- Manifest ---"));
		assertTrue(report, report.indexOf("File not found") != -1);
		assertTrue(report, report.indexOf("--- Log ---") != -1);
		assertTrue(report, report.indexOf("License not found") != -1);
		assertTrue(report, report.indexOf("--- Exception ---") != -1);
		assertTrue(report, report.indexOf("InvalidLicenseException") != -1);
		assertTrue(report, report.indexOf("--- License ---") == -1);
	}
}
