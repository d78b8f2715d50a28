package com.talrifen.xapi.util;

/**
 * 실행 중인 Java 환경의 정보를 제공한다.
 */
public class JavaEnvUtils {

	private JavaEnvUtils() {
	}

	/**
	 * Compares java.specification.version with the given version as numbers. Both "1.N" and "N"
	 * give N, so "1.4" is 4 and "17" is 17.
	 *
	 * @param   version   "1.4"과 같은 Java 버전을 나타냅니다.
	 * @return      <code>true</code> 실행 중인 Java가 그 버전 이상이고, <code>false</code> 그렇지 않거나 버전을 알 수 없습니다.
	 */
	public static boolean isAtLeastJavaVersion(String version) {
		int wanted = toNumber(version);
		int current = toNumber(System.getProperty("java.specification.version"));

		return wanted >= 0 && current >= wanted;
	}

	/**
	 * @return      버전의 주 번호, 알 수 없으면 -1
	 */
	private static int toNumber(String version) {
		if (version == null) {
			return -1;
		}

		String s = version.trim();
		if (s.startsWith("1.")) {
			s = s.substring(2);
		}

		// Only the leading digits count, so "1.4.2" gives 4.
		int end = 0;
		while (end < s.length() && Character.isDigit(s.charAt(end))) {
			end++;
		}

		return (end == 0) ? -1 : Integer.parseInt(s.substring(0, end));
	}
}
