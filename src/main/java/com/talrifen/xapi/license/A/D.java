/*
 * STAND-IN for the serial-key check. The maker's key algorithm is secret and is not part of this
 * source, so D refuses every key (InvalidLicenseException.INVALID_KEY). The other rules (found,
 * time, CPU core count, IP address) are judged for real. No licence file ships with this library.
 */
package com.talrifen.xapi.license.A;

import com.talrifen.xapi.license.InvalidLicenseException;
import com.talrifen.xapi.license.License;
import com.talrifen.xapi.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 라이선스를 읽어 판정하고, 판정을 통과한 라이선스를 보관한다.
 */
public class D {
	/**
	 * The default licence is looked up by this name on the class path, as x-api.properties is,
	 * and then as a file.
	 */
	private static final String DEFAULT_NAME = "x-api-license.xml";

	/**
	 * Lines logged while the last licence was loaded. Each load clears it first.
	 */
	public static final List B = Collections.synchronizedList(new ArrayList());

	// 로거 생성과 리소스 조회에 사용되는 클래스 캐시
	static Class dClass;

	private static Log log = LogFactory.getLog(dClass == null ? (dClass = classForName("com.talrifen.xapi.license.A.D")) : dClass);

	// 판정을 통과한 라이선스
	private static License license;

	private D() {
	}

	public static License C() {
		return B(License.TYPE_SERVER);
	}
	/**
	 * @return      로드된 라이선스, 없으면 기본 라이선스를 로드하여 반환합니다.
	 */
	public static synchronized License B(int type) {
		if (license == null) {
			return A(type);
		}
		return license;
	}
	public static synchronized boolean B() {
		return license != null;
	}
	public static License A(int type) throws InvalidLicenseException {
		return A(type, DEFAULT_NAME);
	}
	public static synchronized License A(int type, String name) throws InvalidLicenseException {
		begin(type, name);
		return judge(read(find(name)));
	}
	public static synchronized License A(int type, URL url) throws InvalidLicenseException {
		begin(type, url);
		return judge(read(url));
	}
	public static synchronized License A(int type, InputStream stream) throws InvalidLicenseException {
		begin(type, "stream");
		return judge(read(stream));
	}
	/**
	 * @param   properties     키는 License의 KEY_ 상수입니다.
	 */
	public static synchronized License A(int type, Properties properties) throws InvalidLicenseException {
		begin(type, "properties");

		License l = null;
		if (properties != null) {
			l = new License();
			Enumeration names = properties.propertyNames();
			while (names.hasMoreElements()) {
				String key = (String) names.nextElement();
				l.addFeature(key, properties.getProperty(key));
			}
		}
		return judge(l);
	}

	private static void begin(int type, Object source) {
		B.clear();
		log(new StringBuffer("load(): type=").append(type).append(", source=").append(source).toString());
	}
	/**
	 * The rules run in this order: found, time, CPU core count, IP address, key. Only a licence
	 * that passes all of them is kept.
	 */
	private static License judge(License l) {
		if (l == null) {
			throw refuse(InvalidLicenseException.LICENSE_NOT_FOUND, "License not found", null);
		}

		addTimeLimit(l);
		l.freeze();
		log(new StringBuffer("license: product=").append(l.getProductName()).append(", customer=").append(l.getCustomerName()).toString());

		String time = new StringBuffer("activation=").append(l.getFeature(License.KEY_DATE_ACTIVATION)).append(", term=")
				.append(l.getFeature(License.KEY_DATE_TERM)).append(", type=").append(l.getFeature(License.KEY_PRODUCT_LICENSE_TYPE)).toString();
		boolean validTime;
		try {
			validTime = l.isValidTime();
		} catch (RuntimeException e) {
			// License cannot parse a missing activation date, so such a licence has no valid time.
			throw refuse(InvalidLicenseException.LICENSE_EXPIRED, "License has no valid time: " + time, e);
		}
		if (!validTime) {
			throw refuse(InvalidLicenseException.LICENSE_EXPIRED, "License has expired: " + time, null);
		}
		checkCpuCoreCount(l);
		checkIpAddress(l);
		checkKey(l);

		license = l;
		return l;
	}
	/**
	 * The XML form records the term and its unit but no licence type, while License limits time
	 * by the type alone. A licence with a term and no type is therefore limited by month when its
	 * unit says so and by year otherwise (the unit License itself falls back to).
	 */
	private static void addTimeLimit(License l) {
		if (l.getFeature(License.KEY_PRODUCT_LICENSE_TYPE) == null && l.getFeature(License.KEY_DATE_TERM) != null) {
			String unit = l.getFeature(License.KEY_DATE_TERM_UNIT);
			l.addFeature(License.KEY_PRODUCT_LICENSE_TYPE, "month".equals(unit) ? "TimeByMonth" : "TimeByYear");
		}
	}
	/**
	 * An unreadable count is refused, and so is a machine with more cores than licensed.
	 */
	private static void checkCpuCoreCount(License l) {
		String count = l.getFeature(License.KEY_SERVER_CPU_CORE_COUNT);
		if (StringUtils.isEmpty(count)) {
			return;
		}

		int cores = Runtime.getRuntime().availableProcessors();
		String message = new StringBuffer("cpuCoreCount: licensed=").append(count).append(", available=").append(cores).toString();
		if (StringUtils.toInt(count.trim(), -1) < cores) {
			throw refuse(InvalidLicenseException.INVALID_CPU_CORE_COUNT, message, null);
		}
		log(message);
	}
	/**
	 * The licensed addresses are separated by commas, semicolons or spaces, and one of them must
	 * belong to this machine.
	 */
	private static void checkIpAddress(License l) {
		String addresses = l.getFeature(License.KEY_SERVER_IP_ADDRESS);
		if (StringUtils.isEmpty(addresses)) {
			return;
		}

		Set local = localAddresses();
		StringTokenizer tokens = new StringTokenizer(addresses, ",; ");
		while (tokens.hasMoreTokens()) {
			if (local.contains(tokens.nextToken())) {
				log(new StringBuffer("ipAddress: licensed=").append(addresses).toString());
				return;
			}
		}
		throw refuse(InvalidLicenseException.INVALID_IP_ADDRESS, new StringBuffer("ipAddress: licensed=").append(addresses).append(", local=").append(local).toString(), null);
	}
	/**
	 * STAND-IN: the maker's serial-key algorithm is secret, so no key is ever accepted.
	 */
	private static void checkKey(License l) {
		throw refuse(InvalidLicenseException.INVALID_KEY, "License key refused: this build has no key check and accepts no key", null);
	}

	private static Set localAddresses() {
		Set set = new HashSet();
		try {
			Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration addresses = ((NetworkInterface) interfaces.nextElement()).getInetAddresses();
				while (addresses.hasMoreElements()) {
					set.add(((InetAddress) addresses.nextElement()).getHostAddress());
				}
			}
		} catch (SocketException e) {
			log("Could not list network interfaces: " + e);
		}
		return set;
	}
	/**
	 * @return      이름의 클래스 경로 리소스, 없으면 그 이름의 파일, 둘 다 없으면 <code>null</code>
	 */
	private static URL find(String name) {
		if (name == null) {
			return null;
		}

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL url = (loader == null) ? null : loader.getResource(name);
		if (url == null) {
			url = dClass.getResource("/" + name);
		}
		if (url == null) {
			File file = new File(name);
			if (file.isFile()) {
				try {
					url = file.toURI().toURL();
				} catch (MalformedURLException ignore) {
				}
			}
		}
		return url;
	}
	private static License read(URL url) {
		if (url == null) {
			return null;
		}

		InputStream in = null;
		try {
			in = url.openStream();
			return read(in);
		} catch (IOException e) {
			throw refuse(InvalidLicenseException.LICENSE_NOT_FOUND, "Could not read license: " + url, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignore) {
				}
			}
		}
	}
	/**
	 * The caller's stream is read but not closed.
	 */
	private static License read(InputStream in) {
		if (in == null) {
			return null;
		}

		try {
			return new LicenseXmlHandler().parse(in);
		} catch (IOException e) {
			throw refuse(InvalidLicenseException.LICENSE_NOT_FOUND, "Could not read license", e);
		} catch (RuntimeException e) {
			// Malformed encoded input can fail inside the handler with a runtime exception.
			throw refuse(InvalidLicenseException.LICENSE_NOT_FOUND, "Could not read license", e);
		}
	}
	private static InvalidLicenseException refuse(int type, String message, Throwable cause) {
		log(cause == null ? message : message + ": " + cause);
		return (cause == null) ? new InvalidLicenseException(type, message) : new InvalidLicenseException(type, message, cause);
	}
	private static void log(String line) {
		B.add(line);
		if (log.isDebugEnabled()) {
			log.debug(line);
		}
	}
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
