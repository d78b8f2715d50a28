/*
 * STAND-IN. The maker's decoder for hidden licence text is not part of this source. This class
 * decodes nothing: it refuses every input, so an encoded licence is refused as unreadable.
 */
package com.talrifen.xapi.license.A;

import java.io.IOException;

/**
 * 인코딩된 라이선스 텍스트를 XML로 바꾸는 자리. 여기서는 항상 거부한다.
 */
class G {

	private G() {
	}

	/**
	 * @param    text 인코딩된 라이선스 텍스트
	 * @return   반환하지 않습니다.
	 * @throws   IOException 항상 발생합니다.
	 */
	static byte[] C(String text) throws IOException {
		throw new IOException("Encoded license is not supported");
	}
}
