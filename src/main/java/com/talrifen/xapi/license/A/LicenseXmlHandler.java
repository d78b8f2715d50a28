package com.talrifen.xapi.license.A;

import com.talrifen.xapi.license.License;
import com.talrifen.xapi.util.SequenceReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Per-parse state lives in fields, so one instance must not parse two documents at the same time.
 */
class LicenseXmlHandler extends DefaultHandler {
	private Log log = LogFactory.getLog(LicenseXmlHandler.licenseXmlHandlerClass == null ? (licenseXmlHandlerClass = classForName("com.talrifen.xapi.license.A.LicenseXmlHandler")) : licenseXmlHandlerClass);

	private List elements = new ArrayList();
	private StringBuffer text = new StringBuffer();

	private boolean collecting;

	private boolean needsDecoding = false;

	private License license;

	// 로거 생성에 사용되는 클래스 캐시
	static Class licenseXmlHandlerClass;

	/**
	 * 라이선스 핸들링하는 생성자
	 */
	public LicenseXmlHandler() {
	}
	/**
	 * @param    inputStream 라이선스 XML의 InputStream 객체를 나타냅니다.
	 * @return   생성한 License 객체를 반환합니다.
	 * @throws   IOException 라이선스를 읽거나 파싱하는 중에 문제가 있을 때 발생합니다.
	*/
	public License parse(InputStream inputStream) throws IOException {
		final String UTF_8 = "UTF-8";
		// Reads up to the first '>' so the XML declaration, if present, can be inspected before
		// parsing.
		byte[] headerBytes = readHeader(inputStream);

		// This must run before parseSource. It also sets needsDecoding, which parseSource reads.
		String encoding = detectEncoding(headerBytes);
		// Replays the consumed header ahead of the rest so the parser sees the whole document.
		InputStream in = new SequenceInputStream(new ByteArrayInputStream(headerBytes), inputStream);

		InputSource source = new InputSource(in);
		if (log.isTraceEnabled()) {
			log.trace(new StringBuffer("load(): encoding=").append(encoding).toString());
		}
		// With no encoding attribute, UTF-8 is assumed.
		if (encoding == null) {
			source.setEncoding(UTF_8);
		} else {
			source.setEncoding(encoding);
		}

		return parseSource(source);
	}
	/**
	 * @param    reader 라이선스 XML의 Reader 객체를 나타냅니다.
	 * @return   생성한 License 객체를 반환합니다.
	 * @throws   IOException 라이선스를 읽거나 파싱하는 중에 문제가 있을 때 발생합니다.
	*/
	public License parse(Reader reader) throws IOException {
		final String UTF_8 = "UTF-8";
		char[] headerChars = readHeader(reader);

		String encoding = detectEncoding(headerChars);
		Reader rd = new SequenceReader(new CharArrayReader(headerChars), reader);

		InputSource source = new InputSource(rd);
		if (encoding == null) {
			source.setEncoding(UTF_8);
		} else {
			source.setEncoding(encoding);
		}

		return parseSource(source);
	}
	/**
	 * license 요소에서 License를 생성하고, 값을 담는 요소에서 텍스트 수집을 시작한다.
	 */
	public void startElement(java.lang.String uri, java.lang.String localName, java.lang.String qName, org.xml.sax.Attributes attributes) throws org.xml.sax.SAXException{
		// Every element is pushed, even before a license exists, so the stack index in endElement
		// stays in step with the nesting.
		elements.add(qName);

		// Values are collected only from this element onward. Elements before it are tracked but
		// otherwise ignored.
		if ("license".equals(qName)) {
			license = new License();
			license.addFeature(License.KEY_LICENSE_VERSION, attributes.getValue("version"));
		}

		if (license == null) {
			return;
		}

		// Each value element clears the buffer so that text from an earlier element does not carry
		// over.
		if ("name".equals(qName) || "version".equals(qName) || "function".equals(qName)) {
			text.setLength(0);
			collecting = true;
		} else if ("developerCount".equals(qName) || "rootDomain".equals(qName) || "targetPlatform".equals(qName)) {
			text.setLength(0);
			collecting = true;
		} else if ("cpuCoreCount".equals(qName) || "ipAddress".equals(qName)) {
			text.setLength(0);
			collecting = true;
		} else if ("activation".equals(qName)) {
			text.setLength(0);
			collecting = true;
		} else if ("term".equals(qName)) {
			text.setLength(0);
			collecting = true;

			String unit = attributes.getValue("unit");
			// Unit values other than month or year are not recorded.
			if ("month".equals(unit) || "year".equals(unit)) {
				license.addFeature(License.KEY_DATE_TERM_UNIT, unit);
			}
		} else if ("key".equals(qName)) {
			text.setLength(0);
			collecting = true;
		} else {
			// Unlisted elements turn collection off. The buffer is cleared only at the next value
			// element.
			collecting = false;
		}
	}
	/**
	 * 수집한 데이타를 최종적으로 license에 addFeature 한다.
	*/
	public void endElement(java.lang.String uri, java.lang.String localName, java.lang.String qName) throws org.xml.sax.SAXException{
		if (license == null) {
			return;
		}

		if ("name".equals(qName)) {
			// The stack still holds this element on top, so size() - 2 is its parent. Whether name
			// means product or customer depends on that parent.
			Object parentTag = elements.get(elements.size() - 2);
			if ("product".equals(parentTag)) {
				if (log.isTraceEnabled()) {
					log.trace(new StringBuffer("endElement(): productName=").append(text).toString());
				}
				license.addFeature(License.KEY_PRODUCT_NAME, text.toString());
			} else if ("customer".equals(parentTag)) {
				if (log.isTraceEnabled()) {
					log.trace(new StringBuffer("endElement(): customerName=").append(text).toString());
				}
				license.addFeature(License.KEY_CUSTOMER_NAME, text.toString());
			}
		} else if ("version".equals(qName)) {
			license.addFeature(License.KEY_PRODUCT_VERSION, text.toString());
		} else if ("function".equals(qName)) {
			license.addFeature(License.KEY_PRODUCT_FUNCTION, text.toString());
		} else if ("developerCount".equals(qName)) {
			license.addFeature(License.KEY_CUSTOMER_DEVELOPER_COUNT, text.toString());
		} else if ("rootDomain".equals(qName)) {
			license.addFeature(License.KEY_CUSTOMER_DOMAIN, text.toString());
		} else if ("targetPlatform".equals(qName)) {
			license.addFeature(License.KEY_CUSTOMER_TARGET_PLATFORM, text.toString());
		} else if ("cpuCoreCount".equals(qName)) {
			license.addFeature(License.KEY_SERVER_CPU_CORE_COUNT, text.toString());
		} else if ("ipAddress".equals(qName)) {
			license.addFeature(License.KEY_SERVER_IP_ADDRESS, text.toString());
		} else if ("activation".equals(qName)) {
			license.addFeature(License.KEY_DATE_ACTIVATION, text.toString());
		} else if ("term".equals(qName)) {
			license.addFeature(License.KEY_DATE_TERM, text.toString());
		} else if ("key".equals(qName)) {
			license.addFeature(License.KEY_SERIAL_KEY, text.toString());
		}

		// Popped last so that the parent lookup above still sees this element.
		elements.remove(elements.size() - 1);
	}
	/**
	 * Parser가 획득한 데이타를 수집 중인 텍스트에 추가한다.
	 * @param 	   chars 캐릭터 배열을 나타냅니다.
	 * @param 	   start 시작 위치를 나타냅니다.
	 * @param 	   length 길이를 나타냅니다.
	 * @throws   SAXException 처리 중 에러가 발생한 경우
	 */
	public void characters(char[] chars, int start, int length) throws org.xml.sax.SAXException{
		if (collecting) {
			text.append(chars, start, length);
		}
	}
	/**
	 * Security 설정이 된 파서팩토리를 통하여 파싱을 수행한다.
	 * @param 	   source 파싱할 XML 데이터
	 * @return     생성한 License 객체를 반환합니다.
	 * @throws     IOException 파서를 생성하거나 XML을 읽거나 파싱하는 중에 에러가 발생한 경우
	 */
	private License parseSource(InputSource source) throws IOException {
		try {
			// State is reset so the handler can be reused. The result is null if the document has
			// no license element.
			elements.clear();
			license = null;

			if (needsDecoding) {
				source = decodeSource(source);
			}

			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// A parser that does not recognize or support a feature throws a SAXException subtype.
			// It is ignored so the remaining settings still apply.
			try { parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);} catch (SAXException se) {}
			try { parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);} catch (SAXException se) {}
			try { parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);} catch (SAXException se) {}
			try { parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);} catch (SAXException se) {}

			SAXParser parser = parserFactory.newSAXParser();
			parser.parse(source, this);

			return license;
		} catch (ParserConfigurationException e) {
			if (log.isErrorEnabled()) {
				log.error("Could not load license", e);
			}

			// Only the message is carried into the IOException.
			throw new IOException(e.getMessage());
		} catch (SAXException e) {
			if (log.isErrorEnabled()) {
				log.error("Could not load license", e);
			}

			throw new IOException(e.getMessage());
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("Could not load license", e);
			}

			throw e;
		}
	}
	/**
	 * 인코딩된 라이선스 데이터를 디코딩하여 새로운 source 객체로 반환한다.
	 * 입력은 5바이트 단위로 읽으며, 각 단위의 앞 4문자를 변환표로 해석한다.
	 * @param 	   source 인코딩된 라이선스 데이터
	 * @return     디코딩된 데이터를 담은 source 객체
	 * @throws     IOException 데이터를 읽는 중에 문제가 있을 때 발생
	 */
	private InputSource decodeSource(InputSource source) throws IOException {		
		// A character's position in this table is its 6-bit value, and position 64 marks padding.
		char[] decodeTable = { '6', 'y', 'F', '.', '*', 'k', 'T', 'a', 'H', 'd', 'o', 'M', '5', 'K', 'z', 'P', 'U',
				'i', 'g', 'x', 'v', '3', 'b', 'X', '{', '<', 'Q', '[', 'I', 'm', '7', ']', 's', '!', 'n', 'w', 'C',
				'E', '9', '~', 'R', '2', 'V', 'c', 'S', 'j', 'W', '4', 'p', 'L', '0', '-', '^', '@', 'l', '_', 'A',
				't', 'e', '}', 'h', 'q', 'N', '#', '$', 'u', '+', '%', 'f', '/', 'r', 'G', 'Y', 'J', 'Z', ';', ')',
				'|', '&', '(', '=', '1', ':', 'B', 'D', '8', '>', '?', 'O' };

		InputStream in = source.getByteStream();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		byte temp = -1;
		byte[] block = new byte[1024];
		
		int reads = 0;
		while ((reads = in.read(block)) != -1) {
			buffer.write(block, 0, reads);
		}
		

        byte[] received = buffer.toByteArray();
        byte[] sent = new byte[received.length];

        byte a = 0;
        byte b = 0;
        byte c = 0;
        byte d = 0;

        byte hi = 0;
        byte md = 0;
        byte lo = 0;
        
        // Each 5-byte block yields up to three bytes from its first four characters, and the fifth
        // byte is skipped. sent is sized to the input, which is more than the output can need.
        for (int bi = 0, ci = 0; ci < received.length; ci += 5) {
			// A character not found in the table leaves its variable at the previous value.
			for (int i = 0; i < 65; i++) {
				if (received[ci] == decodeTable[i])
					a = (byte) i;
				if (received[ci + 1] == decodeTable[i])
					b = (byte) i;
				if (received[ci + 2] == decodeTable[i])
					c = (byte) i;
				if (received[ci + 3] == decodeTable[i])
					d = (byte) i;
			}
			// Four 6-bit values pack into three bytes. Example: a=1, b=2, c=3, d=4 give hi = 4, md
			// = 32 and lo = 196 (stored as -60).
			hi = (byte) ((a << 2) | (b >> 4));
			md = (byte) (((b & 15) << 4) | (c >> 2));
			lo = (byte) (((c & 3) << 6) | d);
			sent[bi++] = hi;
			// A value of 64 in c or d marks padding, so that block carries fewer bytes.
			if (c != 64) {
				sent[bi++] = md;
			}
			if (d != 64) {
				sent[bi++] = lo;
			}
		}

		// 디코딩된 데이터는 첫 번째 0 바이트 앞까지만 사용
		byte[] cutData = null;
		int iii = -1;
		for (int i = 0; i < sent.length; i++) {
			if (sent[i] == 0) {
				iii = i;
				break;
			} 
		}
		cutData = new byte[iii];
		System.arraycopy(sent, 0, cutData, 0, iii);

		InputStream decodedStream = new ByteArrayInputStream(G.C(new String(cutData, "UTF-8")));
		InputSource decodedSource = new InputSource(decodedStream);
		buffer.close();

		decodedStream.close();

		return decodedSource;
	}
	/**
	 * @param 	   inputStream InputStream 객체를 나타냅니다.
	 * @return     첫 번째 '>'까지(또는 스트림 끝까지) 읽은 데이터를 바이트 배열로 반환
	 * @throws     IOException 데이터를 읽지 못하는 경우 발생
	 */
	private byte[] readHeader(InputStream inputStream) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int b;
		do {
			b = inputStream.read();
			buffer.write(b);
		} while (!(b == -1 || b == '>'));

		return buffer.toByteArray();
	}
	/**
	 * @param 	   reader 데이터를 읽어올 Reader
	 * @return     첫 번째 '>'까지(또는 끝까지) 읽은 데이터를 char 배열 형태로 반환
	 * @throws     IOException 데이터를 읽지 못하는 경우 발생
	 */
	private char[] readHeader(Reader reader) throws IOException {
		CharArrayWriter writer = new CharArrayWriter();
		int b;
		do {
			b = reader.read();
			writer.write(b);
		} while (!(b == -1 || b == '>'));

		return writer.toCharArray();
	}
	/**
	 * XML 인코딩 방식을 찾는다.
	 * @param 	   bytes Binary 데이터가 들어 있다.
	 * @return     인코딩 방식을 반환한다.
	 */
	private String detectEncoding(byte[] bytes) {
		// Uses the platform default charset, which covers the ASCII text of a declaration.
		return detectEncoding(new String(bytes));
	}
	/**
	 * @param 	   chars Char 데이터가 들어 있다.
	 * @return     인코딩 방식을 반환한다.
	 */
	private String detectEncoding(char[] chars) {
		return detectEncoding(new String(chars));
	}
	/**
	 * 헤더 정보에서 인코딩 값을 찾아 앞뒤 여백을 제거하여 반환 한다.
	 * XML 선언이 없으면 디코딩이 필요한 데이터로 표시한다.
	 * @param 	   xml XML의 헤더 데이터를 가지고 있다.
	 * @return     인코딩 방식, 찾지 못한 경우 <code>null</code>
	 */
	private String detectEncoding(String xml) {
		// If the header has no "<?xml", the data is treated as encoded and decodeSource runs.
		needsDecoding = !(xml.indexOf("<?xml") >= 0);

		
		int encodingIndex = xml.indexOf("encoding");

		if (encodingIndex != -1) {
			// Example: encoding = " EUC-KR " gives "EUC-KR" after trim. Only double quotes are
			// recognized, so a single-quoted value returns null.
			int equalsCharIndex = xml.indexOf('=', encodingIndex + 8);
			if (equalsCharIndex != -1) {
				int startQuoteCharIndex = xml.indexOf('\"', equalsCharIndex + 1);
				if (startQuoteCharIndex != -1) {
					int endQuoteCharIndex = xml.indexOf('\"', startQuoteCharIndex + 1);
					if (endQuoteCharIndex != -1) {
						String encoding = xml.substring(startQuoteCharIndex + 1, endQuoteCharIndex).trim();
						if (encoding.length() > 0) {
							return encoding;
						}
					}
				}
			}
		}

		return null;
	}
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
