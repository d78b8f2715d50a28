/*
 * Writes diagnostic text for the jar holding this class: the raw contents of its manifest, then
 * either license details with any log entries or a note that Apache Commons Logging is missing.
 * info drives the sequence, chooses the branch by whether LogFactory can be loaded, and flushes
 * the writer at the end without closing it. main sends the same report to standard output.
 */
package com.talrifen.xapi.util;

import com.talrifen.xapi.license.A.D;
import com.talrifen.xapi.license.InvalidLicenseException;
import com.talrifen.xapi.license.License;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.List;

/**
 * 매니페스트와 라이선스 정보를 출력한다.
 */
public class JarInfo {

	public JarInfo() {
	}

	public void info(OutputStream os) throws IOException {
		// Wraps the stream in a writer using the platform default charset; because the writer is
		// only flushed, the caller's stream stays open.
		info(new OutputStreamWriter(os));
	}
	public void info(Writer writer) throws IOException {
		infoManifest(writer);

		// The license branch runs only if the Commons Logging class can be loaded; otherwise a
		// one-line notice is written.
		if (checkClasspath()) {
			infoLicense(writer);
		} else {
			infoClasspath(writer);
		}

		writer.flush();
	}

	private void infoManifest(Writer writer) throws IOException {
		String newline = System.getProperty("line.separator"); 
		writer.write("--- Manifest ---");
		writer.write(newline);

		// Locates this class's own resource. Inside a jar, the URL's file part holds the jar path,
		// then '!', then the entry path.
		URL url = getClass().getResource("/com/talrifen/xapi/util/JarInfo.class");
		String protocol = url.getProtocol();
		String host = url.getHost();
		String file = url.getFile();
		int index = file.indexOf('!');
		// When the class is loaded from a directory rather than a jar there is no '!', so no
		// manifest is read and only a message is written.
		if (index == -1) {
			writer.write("File not found");
			writer.flush();
			return;
		}

		URL manifest;
		{
			StringBuffer sb = new StringBuffer();
			// Keeps everything up to and including '!' and appends the manifest entry, so the new
			// URL names META-INF/MANIFEST.MF inside the same jar.
			sb.append(file.substring(0, index + 1));
			sb.append("/META-INF/MANIFEST.MF");

			manifest = new URL(protocol, host, sb.toString());
		}

		InputStream in = manifest.openStream();
		Reader reader = new InputStreamReader(in);
		try {
			char[] chars = new char[1024];
			while (true) {
				int read = reader.read(chars);
				if (read == -1) {
					break;
				}
				writer.write(chars, 0, read);
			}
	
			writer.flush();
		} finally {
			// Close failures are swallowed so they cannot replace an exception already thrown by
			// the copy loop.
			try {
				reader.close();
			} catch (IOException ignore) {
			}
			try {
				in.close();
			} catch (IOException ignore) {
			}
		}
	}

	private void infoLicense(Writer writer) throws IOException {
		License license;
		try {
			int logMode = 0;
			license = License.getInstance(logMode);

			// The D.B list is written in both the success and exception branches, so its entries
			// appear whether or not the license loads.
			writeLogs(writer, D.B);
			writeLicense(writer, license);
		} catch (InvalidLicenseException e) {
			writeLogs(writer, D.B);
			writeThrowable(writer, e);
		}
	}

	private void writeLogs(Writer writer, List logs) throws IOException {
		int size = logs.size();
		if (size > 0) {
			String newline = System.getProperty("line.separator"); 
			writer.write("--- Log ---");
			writer.write(newline);

			for (int i =0; i < size; i++) {
				writer.write(logs.get(i).toString());
				writer.write(newline);
			}
			writer.write(newline);
		}
	}

	private void writeLicense(Writer writer, License license) throws IOException {
		String newline = System.getProperty("line.separator"); 
		writer.write("--- License ---");
		writer.write(newline);

		// Each of these nine feature names is printed as "name: value", with a missing feature
		// shown as an empty value.
		String[] names = {
			"product.name",
			"product.version",
			"product.function",
			"customer.name",
			"server.cpuCoreCount",
			"server.ipAddress",
			"date.activation",
			"date.term",
			"date.term.unit"
		};
		for (int i = 0; i < names.length; i++) {
			String name = names[i];

			String value = license.getFeature(name);
			if (value == null) {
				value = "";
			}

			writer.write(name);
			writer.write(": ");
			writer.write(value);

			writer.write(newline);
		}

		// The expiry notice is added only when the product name equals one specific string and
		// isValidTime returns false.
		if ("talrifen platform".equals(license.getProductName()) && !license.isValidTime()) {
			writer.write(newline);

			writer.write("License has expired");
		}
	}

	private void writeThrowable(Writer writer, Throwable exception) throws IOException {
		String newline = System.getProperty("line.separator"); 
		writer.write("--- Exception ---");
		writer.write(newline);

		String trace = toString(exception);
		writer.write(trace);
	}

	private boolean checkClasspath() {
		try {
			// Any Throwable, including linkage errors, is treated as the library being absent.
			Class.forName("org.apache.commons.logging.LogFactory");

			return true;
		} catch (Throwable ignore) {
		}

		return false;
	}

	private void infoClasspath(Writer writer) throws IOException {
		String newline = System.getProperty("line.separator"); 
		writer.write("--- Log ---");
		writer.write(newline);

		writer.write("Apache Commons Logging not found.");
	}

	private String toString(Throwable throwable) throws IOException {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);

		// Renders the stack trace into a string; closing the PrintWriter flushes its buffered text
		// into the StringWriter before toString is read.
		throwable.printStackTrace(printWriter);
		printWriter.close();

		stringWriter.close();

		return stringWriter.toString();
	}

	public static void main(String[] args) throws IOException {
		new JarInfo().info(System.out);
	}
}
