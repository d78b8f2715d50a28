package com.talrifen.xapi.license;

import com.talrifen.xapi.license.A.D;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 라이선스 정보를 보관하고, 사용 기간과 제품 기능의 유효성을 확인합니다.
 */
public class License {
	/**
	 * A logger is created for each instance. The class reference is looked up once and then kept
	 * in licenseClass.
	 */
	private Log log = LogFactory.getLog(License.licenseClass == null ? (licenseClass = classForName("com.talrifen.xapi.license.License")) : licenseClass);

	public static final int TYPE_SERVER = 0;
	public static final int TYPE_CLIENT = 1;
	public static final int TYPE_TOOL = 2;
	public static final int TYPE_NEXUP = 3;

	// 라이선스 버전 정보
	public static final String KEY_LICENSE_VERSION = "license.version";

	// 제품 정보
	public static final String KEY_PRODUCT_NAME = "product.name";
	public static final String KEY_PRODUCT_VERSION = "product.version";
	public static final String KEY_PRODUCT_FUNCTION = "product.function";
	public static final String KEY_PRODUCT_FUNCTION_BINARY = "product.function.binary";
	public static final String KEY_PRODUCT_LICENSE_TYPE = "product.licenseType";

	// 라이선스를 사용하는 고객정보
	public static final String KEY_CUSTOMER_NAME = "customer.name";
	public static final String KEY_CUSTOMER_DEVELOPER_COUNT = "customer.developerCount";
	public static final String KEY_CUSTOMER_DOMAIN = "customer.rootDomain";
	public static final String KEY_CUSTOMER_TARGET_PLATFORM = "customer.targetPlatform";

	// 활성화 날짜, 기간
	public static final String KEY_DATE_ACTIVATION = "date.activation";
	public static final String KEY_DATE_TERM = "date.term";
	public static final String KEY_DATE_TERM_UNIT = "date.term.unit";

	// 서버 정보
	public static final String KEY_SERVER_CPU_CORE_COUNT = "server.cpuCoreCount";
	public static final String KEY_SERVER_IP_ADDRESS = "server.ipAddress";

	// 시리얼 키
	public static final String KEY_SERIAL_KEY = "key";

	// 제품 명칭
	public static final String PRODUCT_TALRIFEN_PLATFORM = "talrifen platform";
	public static final String PRODUCT_XPOP = "X-POP";
	public static final String PRODUCT_XPUSH = "X-PUSH";
	public static final String PRODUCT_XUP = "X-UP";
	public static final String PRODUCT_NEXUP = "Nex-UP";

	/**
	 * These fallbacks make a time-limited license fail isValidTime. An unparsable activation date
	 * lands far in the future, so now >= activationTime is false. An unparsable term gives an
	 * expiry at the epoch, so now < expireTime is false.
	 */
	private static long defaultActivationTime = 0;
	private static long defaultExpiredTime = 0;
	static {
		// Both fallbacks are built in the default time zone.
		Calendar calendar = Calendar.getInstance();

		// 2999/12/31 23:59:59
		calendar.set(2999, 11, 31, 23, 59, 59);
		defaultActivationTime = calendar.getTime().getTime();

		// 1970/01/01 00:00:00
		calendar.set(1970, 0, 1, 0, 0, 0);
		defaultExpiredTime = calendar.getTime().getTime();
	}

	/**
	 * Keys are the KEY_ constants. Values may be null, because addFeature stores whatever the
	 * caller supplies.
	 */
	private Map properties = new HashMap();

	private boolean initializedTime;
	private boolean isLimitByTime;
	private long activationTime;
	private long expireTime;

	private boolean initializedFunction;
	private String product;
	private int function;

	/**
	 * Once set, features can no longer change. That is what lets the time and function values be
	 * computed once and cached.
	 */
	private boolean frozen;

	// 로거 생성에 사용되는 License 클래스 캐시
	static Class licenseClass;

	/**
	 * <em>The Convenience Factory Method</em>
	 *
	 * @return      적법한 <code>License</code> 객체를 반환합니다.
	*/
	public static License getInstance() {
        return D.C();
	}
	/**
	 * <em>The Convenience Factory Method</em>
	 *
	 * @param   type      <code>TYPE_SERVER</code>, <code>TYPE_CLIENT</code>, <code>TYPE_TOOL</code> 중에서 하나를 나타냅니다.
	 * @return      적법한 <code>License</code> 객체를 반환합니다.
	*/
	public static License getInstance(int type) {
        return D.B(type);
	}
	/**
	 * <em>The Convenience Factory Method</em>
	 *
	 * @param   type      <code>TYPE_SERVER</code>, <code>TYPE_CLIENT</code>, <code>TYPE_TOOL</code> 중에서 하나를 나타냅니다.
	 * @return      <code>License</code> 객체를 반환합니다.
	 * @throws  InvalidLicenseException         라이선스 파일을 읽는 중에 어떠한 에러가 발생했거나, 라이선스 정보가 유효하지 않을 때 발생합니다.
	*/
	public static License load(int type) throws InvalidLicenseException {
        return D.A(type);
	}
	/**
	 * <em>The Convenience Factory Method</em>
	 *
	 * @param   type      <code>TYPE_SERVER</code>, <code>TYPE_CLIENT</code>, <code>TYPE_TOOL</code> 중에서 하나를 나타냅니다.
	 * @param   url       라이선스 파일의 <code>java.net.URL</code> 객체를 나타냅니다.
	 * @return      <code>License</code> 객체를 반환합니다.
	 * @throws  InvalidLicenseException         라이선스 파일을 읽는 중에 어떠한 에러가 발생했거나, 라이선스 정보가 유효하지 않을 때 발생합니다.
	*/
	public static License load(int type, URL url) throws InvalidLicenseException {
        return D.A(type, url);
	}
	/**
	 * <em>The Convenience Factory Method</em>
	 *
	 * @param   type      <code>TYPE_SERVER</code>, <code>TYPE_CLIENT</code>, <code>TYPE_TOOL</code> 중에서 하나를 나타냅니다.
	 * @param   name      라이선스 파일의 이름을 나타냅니다.
	 * @return      <code>License</code> 객체를 반환합니다.
	 * @throws  InvalidLicenseException         라이선스 파일을 읽는 중에 어떠한 에러가 발생했거나, 라이선스 정보가 유효하지 않을 때 발생합니다.
	*/
	public static License load(int type, String name) throws InvalidLicenseException {
        return D.A(type, name);
	}
	/**
	 * <em>The Convenience Factory Method</em>
	 *
	 * @param   type      <code>TYPE_SERVER</code>, <code>TYPE_CLIENT</code>, <code>TYPE_TOOL</code> 중에서 하나를 나타냅니다.
	 * @param   stream    라이선스 파일의 <code>InputStream</code> 객체를 나타냅니다.
	 * @return      <code>License</code> 객체를 반환합니다.
	 * @throws  InvalidLicenseException         라이선스 파일을 읽는 중에 어떠한 에러가 발생했거나, 라이선스 정보가 유효하지 않을 때 발생합니다.
	*/
	public static License load(int type, InputStream stream) throws InvalidLicenseException {
        return D.A(type, stream);
	}
	/**
	 * <em>The Convenience Factory Method</em>
	 *
	 * @param   type      <code>TYPE_SERVER</code>, <code>TYPE_CLIENT</code>, <code>TYPE_TOOL</code> 중에서 하나를 나타냅니다.
	 * @param   properties     라이선스를 나타내는 <code>Properties</code> 객체를 나타냅니다.
	 * @return      <code>License</code> 객체를 반환합니다.
	 * @throws  InvalidLicenseException         라이선스 파일을 읽는 중에 어떠한 에러가 발생했거나, 라이선스 정보가 유효하지 않을 때 발생합니다.
	*/
	public static License load(int type, Properties properties) throws InvalidLicenseException {
        return D.A(type, properties);
	}
	/**
	 * @return      <code>true</code> 라이선스가 로드되었고, <code>false</code> 라이선스가 로드되지 않았습니다.
	*/
	public static boolean isLoaded() {
        return D.B();
	}
	/**
	 * @return      라이선스 버전을 문자열로 반환합니다.
	*/
	public String getLicenseVersion() {
		return getFeature(KEY_LICENSE_VERSION);
	}
	/**
	 * @return      제품의 이름을 문자열로 반환합니다.
	*/
	public String getProductName() {
		return getFeature(KEY_PRODUCT_NAME);
	}
	public void setProductName(String productName) {
		addFeature(KEY_PRODUCT_NAME, productName);
	}
	/**
	 * @return      제품의 버전을 문자열로 반환합니다.
	*/
	public String getProductVersion() {
		return getFeature(KEY_PRODUCT_VERSION);
	}
	public void setProductVersion(String productVersion) {
		addFeature(KEY_PRODUCT_VERSION, productVersion);
	}
	/**
	 * @return      라이선스를 발급받은 고객명을 반환합니다.
	*/
	public String getCustomerName() {
		return getFeature(KEY_CUSTOMER_NAME);
	}
	public void setCustomerName(String customerName) {
		addFeature(KEY_CUSTOMER_NAME, customerName);
	}
	/**
	 * @return      라이선스를 발급받을때 요청한 고객의 라이선스 대상으로 정보를 반환합니다.
	*/
	public String getCustomerDomain() {
        return getFeature(KEY_CUSTOMER_DOMAIN);
	}
	public void setCustomerDomain(String rootDomain) {
		addFeature(KEY_CUSTOMER_DOMAIN, rootDomain);
	}
	/**
	 * @return      서버 IP 주소를 문자열로 반환합니다.
	*/
	public String getServerIpAddress() {
        return getFeature(KEY_SERVER_IP_ADDRESS);
	}
	public void setServerIpAddress(String serverIpAddress) {
		addFeature(KEY_SERVER_IP_ADDRESS, serverIpAddress);
	}
	/**
	 * @return      시리얼 키를 문자열로 반환합니다.
	*/
	public String getSerialKey() {
        return getFeature(KEY_SERIAL_KEY);
	}
	public void setSerialKey(String serialKey) {
		addFeature(KEY_SERIAL_KEY, serialKey);
	}
	public String getFeature(String key) {
		return (String)properties.get(key);
	}
	public void addFeature(String key, String value) {
		checkFreeze();
		properties.put(key, value);
	}
	public String removeFeature(String key) {
		checkFreeze();
		return (String)properties.remove(key);
	}
	/**
	 * @return      <code>true</code> 유효한 사용 기간이고, <code>false</code> 유효하지 않은 시간이거나 라이선스가 고정(freeze)되지 않았습니다.
	*/
	public boolean isValidTime() {
		// An unfrozen license is never valid, so a license that is still being filled in cannot
		// pass a check.
		if (!frozen) {
			return false;
		}

		// Computed lazily after freeze, and the features it reads cannot change any more, so the
		// cached values stay consistent.
		if (!initializedTime) {
			initializeTime();
			initializedTime = true;
		}

		if (isLimitByTime) {
			long now = getCurrentTime();

			if (log.isTraceEnabled()) {
				log.trace(new StringBuffer("isValidTime(): now=").append(now).append(", expireTime=").append(expireTime).toString());
			}

			// Activation is inclusive and expiry is exclusive.
			return now >= activationTime && now < expireTime;
		}

		// A license type that names neither TimeByMonth nor TimeByYear has no time limit.
		return true;
	}
	/**
	 * @param	productName    제품이름을 나타냅니다.
	 * @param	functionCode   제품 기능코드를 나타냅니다.
	 * @return      <code>true</code> 요청한 제품의 기능을 사용할 수 있고, <code>false</code> 사용할 수 없습니다.
	 */
	public boolean isFunctionSupported(String productName, int functionCode) {
		// Every function check also requires a frozen license in its valid period.
		if (isValidTime()) {
			if (!initializedFunction) {
				initializeFunction();
				initializedFunction = true;
			}

			// The product name must match exactly, including case.
			if (product.equals(productName)) {
				// Full
				if (function == 0) {
					return true;
				}

				if (log.isTraceEnabled()) {
					log.trace(new StringBuffer("isFunctionSupported(): function=").append(Integer.toBinaryString(function)).append(", functionCode=").append(Integer.toBinaryString(functionCode)).append(", (function & functionCode)=").append(Integer.toBinaryString(function & functionCode)).toString());
				}

				// Every requested bit must be granted. Example: license bits "1101" give 13.
				// Asking for 5 (0101) yields 13 & 5 = 5, so it is supported. Asking for 2 yields
				// 0, so it is not.
				return (function & functionCode) == functionCode;
			}
		}

		return false;
	}
	/**
	 * @param	productName    제품이름을 나타냅니다.
	 * @param	functionBits   제품 기능 비트셋(bitset)을 나타냅니다. 하위 16비트만 사용됩니다.
	 * @return      <code>true</code> 요청한 제품의 기능을 사용할 수 있고, <code>false</code> 사용할 수 없습니다.
	 */
	public boolean isFunctionSupported(String productName, BitSet functionBits) {
		// size() is the BitSet's capacity in bits, not its highest set bit. Capping it at 16
		// ignores bits 16 and above.
		int size = functionBits.size();
		if (size > 16) {
			size = 16;
		}

		int functionCode = 0;
		for(int index = 0; index < size; index++){
		    if (functionBits.get(index)){
		        // Example: bits 0 and 2 set give 1 + 4 = 5.
		        functionCode += (int) Math.pow(2, index);
		    }
		}

		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer("isFunctionSupported(): functionBitSet=").append(functionBits).append(", functionCode=").append(functionCode).toString());
		}

		return isFunctionSupported(productName, functionCode);
	}
	/**
	 * This is one-way, with no unfreeze. After it, addFeature and removeFeature throw
	 * IllegalStateException.
	 */
	public void freeze() {
		this.frozen = true;
	}
	/**
	 * @return      <code>true</code> 시간제한 라이선스이고, <code>false</code> 시간제한 라이선스가 아닙니다.
	*/
	public boolean isLimitByTime() {
		String licenseType = getFeature(KEY_PRODUCT_LICENSE_TYPE);
		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer("isLimitByTime(): licenseType=").append(licenseType).toString());
		}

		// Matching is by substring, so any type text that contains TimeByMonth or TimeByYear
		// counts.
		return isLimitByMonth(licenseType) || isLimitByYear(licenseType);
	}
	/**
	 * @return      활성화된 시간을 밀리초로 표시한 값을 반환합니다.
	*/
	public long getActivationTime() {
        String dateStr = getFeature(KEY_DATE_ACTIVATION);

        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Parsing is lenient by default, so month 13 rolls into the next year instead of failing.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        try {
			Date date = dateFormat.parse(dateStr);

			if (log.isTraceEnabled()) {
				log.trace(new StringBuffer("getActivationTime(): date=").append(date).append(", dateStr=").append(dateStr).toString());
			}

			// The result is midnight at the start of the given day, in the default time zone.
			return date.getTime();
		} catch (ParseException e) {
			if (log.isErrorEnabled()) {
				log.error("Could not parse date", e);
			}

			return defaultActivationTime;
		}
	}
	/**
	 * @return      비활성화되는 시간을 밀리초로 표시한 값을 반환합니다.
	*/
	public long getExpireTime() {
		return getExpireTime(getActivationTime());
	}
	/**
	 * @return      현재의 시간을 밀리초로 표시한 값을 반환합니다.
	*/
	long getCurrentTime() {
        return System.currentTimeMillis();
	}
	/**
	 * 활성화 시간, 비활성화 시간을 계산하여 설정합니다.
	 */
	private void initializeTime() {
		isLimitByTime = isLimitByTime();
		activationTime = getActivationTime();
		// This uses the activationTime just computed, so both values come from the same parse.
		expireTime = getExpireTime(activationTime);

		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer("initializeTime(): isLimitByTime=").append(isLimitByTime).append(", activationTime=").append(new Date(activationTime)).append(", expireTime=").append(new Date(expireTime)).toString());
		}
	}
	/**
	 * @param	   licenseType    라이선스 타입을 나타냅니다.
	 * @return      <code>true</code> 월 단위 기간제한 라이선스이고, <code>false</code> 그렇지 않습니다.
	 */
	private boolean isLimitByMonth(String licenseType) {
		if (licenseType == null) {
			return false;
		}

		return licenseType.indexOf("TimeByMonth") != -1;
	}
	/**
	 * @param	   licenseType    라이선스 타입을 나타냅니다.
	 * @return      <code>true</code> 연 단위 기간제한 라이선스이고, <code>false</code> 그렇지 않습니다.
	 */
	private boolean isLimitByYear(String licenseType) {
		if (licenseType == null) {
			return false;
		}

		return licenseType.indexOf("TimeByYear") != -1;
	}
	/**
	 * @param	    activationTime    활성화시간을 나타냅니다.
	 * @return      비활성화되는 시간을 밀리초로 표시한 값을 반환합니다.
	 */
	private long getExpireTime(long activationTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(activationTime));

		String termStr = getFeature(KEY_DATE_TERM);

	    int term;
		try {
			// A null or non-numeric term ends up at the epoch fallback below.
			term = Integer.parseInt(termStr);

			// Months are used only when the type contains TimeByMonth, and every other type adds
			// years. Example: a term of 12 adds twelve calendar months under TimeByMonth and
			// twelve years otherwise.
			if (isLimitByMonth(getFeature(KEY_PRODUCT_LICENSE_TYPE))) {
				calendar.add(Calendar.MONTH, term);
			} else {
				calendar.add(Calendar.YEAR, term);
			}

			return calendar.getTime().getTime();
		} catch (NumberFormatException e) {
			if (log.isErrorEnabled()) {
				log.error("Could not parse int", e);
			}

			return defaultExpiredTime;
		}
	}
	/**
	 * 라이선스의 제품명, 기능코드를 설정합니다.
	 */
	private void initializeFunction() {
		product = getProduct();
		function = getFunction();
	}
	/**
	 * 라이선스의 제품명을 반환합니다.
	 *
	 * @return      라이선스의 제품명을 문자열로 반환합니다.
	 */
	private String getProduct() {
		return getFeature(KEY_PRODUCT_NAME);
	}
	/**
	 * 라이선스의 기능코드를 반환합니다.
	 *
	 * @return      라이선스의 기능코드를 정수로 반환합니다.
	 */
	private int getFunction() {
		// The value is binary text, so "1101" becomes 13. More than 31 significant digits overflow
		// int, and parseInt then throws NumberFormatException.
		String functionStr = getFeature(KEY_PRODUCT_FUNCTION_BINARY);

		// 2진수의 문자열 값을 정수로 변환
		int function = Integer.parseInt(functionStr, 2);

		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer("getFunction(): function=").append(Integer.toBinaryString(function)).append(", functionStr=").append(functionStr).toString());
		}

		return function;
	}
	/**
	 * Freezing의 상태를 확인하여 <code>IllegalStateException</code>을 발생시킵니다.
	 */
	private void checkFreeze() {
		if (frozen) {
			throw new IllegalStateException("License is frozen");
		}
	}
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked lookup failure into an Error so this can be used in field
            // initializers.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
