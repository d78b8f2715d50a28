package com.talrifen.xapi.license;

import com.talrifen.xapi.util.JavaEnvUtils;

/**
 * 유효한 라이선스 정보가 아닌 경우, {@link License}를 통해서 발생합니다.
 *
 * @see com.talrifen.xapi.license.License
*/
public class InvalidLicenseException extends RuntimeException {

	/**
	 * Keep this value unchanged so serialized instances stay readable by this class.
	 */
	private static final long serialVersionUID = 5198133818309898834L;

	/**
	 * Type codes run from 0 to 5. getType returns whichever code the thrower passed.
	 */
	public static final int LICENSE_FROZEN = 0;

	public static final int LICENSE_NOT_FOUND = 1;

	public static final int INVALID_KEY = 2;

	public static final int LICENSE_EXPIRED = 3;

	public static final int INVALID_CPU_CORE_COUNT = 4;

	public static final int INVALID_IP_ADDRESS = 5;

	/**
	 * This is not checked against the codes above. Any int is stored as given, and setType can
	 * replace it later.
	 */
	private int type;

	/**
	 * <code>InvalidLicenseException</code>을 생성합니다.
	 *
	 * @param   type      <code>LICENSE_FROZEN</code>, <code>LICENSE_NOT_FOUND</code>, <code>INVALID_KEY</code>, <code>LICENSE_EXPIRED</code>, <code>INVALID_CPU_CORE_COUNT</code>, <code>INVALID_IP_ADDRESS</code> 중에서 하나를 나타냅니다.
	*/
	public InvalidLicenseException(int type) {
		this.type=type;
	}

	/**
	 * <code>InvalidLicenseException</code>을 생성합니다.
	 *
	 * @param   type      <code>LICENSE_FROZEN</code>, <code>LICENSE_NOT_FOUND</code>, <code>INVALID_KEY</code>, <code>LICENSE_EXPIRED</code>, <code>INVALID_CPU_CORE_COUNT</code>, <code>INVALID_IP_ADDRESS</code> 중에서 하나를 나타냅니다.
	 * @param   message   예외 메시지(detail message)를 표시합니다.
	*/
	public InvalidLicenseException(int type, String message) {
		super(message);
		this.type=type;
	}

	/**
	 * <code>InvalidLicenseException</code>을 생성합니다.
	 *
	 * @param   type      <code>LICENSE_FROZEN</code>, <code>LICENSE_NOT_FOUND</code>, <code>INVALID_KEY</code>, <code>LICENSE_EXPIRED</code>, <code>INVALID_CPU_CORE_COUNT</code>, <code>INVALID_IP_ADDRESS</code> 중에서 하나를 나타냅니다.
	 * @param   cause     예외의 원인을 나타냅니다. Java 1.4 이상에서만 설정됩니다.
	*/
	public InvalidLicenseException(int type, Throwable cause) {
		this(type);
		// On runtimes older than 1.4 the cause is dropped instead of failing, so callers then see
		// only the type.
		if(JavaEnvUtils.isAtLeastJavaVersion("1.4")){
			// this(type) leaves the cause unset, so this first and only initCause call does not
			// throw IllegalStateException.
			initCause(cause);
		}
	}

	/**
	 * <code>InvalidLicenseException</code>을 생성합니다.
	 *
	 * @param   type      <code>LICENSE_FROZEN</code>, <code>LICENSE_NOT_FOUND</code>, <code>INVALID_KEY</code>, <code>LICENSE_EXPIRED</code>, <code>INVALID_CPU_CORE_COUNT</code>, <code>INVALID_IP_ADDRESS</code> 중에서 하나를 나타냅니다.
	 * @param   message   예외 메시지(detail message)를 표시합니다.
	 * @param   cause     예외의 원인을 나타냅니다. Java 1.4 이상에서만 설정됩니다.
	*/
	public InvalidLicenseException(int type, String message, Throwable cause) {
		this(type, message);
		// super(message) sets no cause, so initCause here is the first call and does not throw.
		if(JavaEnvUtils.isAtLeastJavaVersion("1.4")){
			initCause(cause);
		}
	}

	/**
	 * <code>InvalidLicenseException</code>의 타입을 반환합니다.
	 *
	 * @return      <code>LICENSE_FROZEN</code>, <code>LICENSE_NOT_FOUND</code>, <code>INVALID_KEY</code>, <code>LICENSE_EXPIRED</code>, <code>INVALID_CPU_CORE_COUNT</code>, <code>INVALID_IP_ADDRESS</code>를 반환합니다.
	*/
	public int getType() {
        return type;
	}

	/**
	 * <code>InvalidLicenseException</code>의 타입을 설정합니다.
	 *
	 * @param   type   <code>LICENSE_FROZEN</code>, <code>LICENSE_NOT_FOUND</code>, <code>INVALID_KEY</code>, <code>LICENSE_EXPIRED</code>, <code>INVALID_CPU_CORE_COUNT</code>, <code>INVALID_IP_ADDRESS</code> 중에서 하나를 나타냅니다.
	*/
	public void setType(int type) {
        this.type=type;
	}
}
