/*
 * Holds the settings that PlatformRequest and PlatformResponse read while moving data: content
 * type, charset, an ordered list of protocol types, a DataTypeChanger and the verbose flag. The
 * getCurrent methods supply defaults for unset values, and the order of the protocol list decides
 * how streams are wrapped.
 */
package com.talrifen.xapi.tx;

import com.talrifen.xapi.license.InvalidLicenseException;
import com.talrifen.xapi.license.License;
import com.talrifen.xapi.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * What a request and a response share: content type, charset, protocol types, DataTypeChanger,
 * the verbose flag and the licence check. The licence check is on unless this package turns it
 * off.
 */
public class PlatformTransaction {

	private String contentType;

	private String charset;

	/**
	 * Created by the first addProtocolType; null means no protocol types.
	 */
	private List protocolTypes;

	private DataTypeChanger dataTypeChanger;

	private boolean verbose;

	private boolean checkLicense = true;

	public PlatformTransaction() {
	}

	public PlatformTransaction(String contentType, String charset) {
		this.contentType = contentType;
		this.charset = charset;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * With no list any index yields null; otherwise an index outside 0 to count-1 throws from the
	 * list.
	 */
	public String getProtocolType(int index) {
		return protocolTypes == null ? null : (String) protocolTypes.get(index);
	}

	/**
	 * Order matters: the first type added wraps the raw stream and the last wraps all the others.
	 */
	public void addProtocolType(String protocolType) {
		if (protocolTypes == null) {
			protocolTypes = new ArrayList();
		}
		// A type may appear at most once, null included.
		if (protocolTypes.contains(protocolType)) {
			throw new IllegalArgumentException("Duplicate protocol type: " + protocolType);
		}
		protocolTypes.add(protocolType);
	}

	public int getProtocolTypeCount() {
		return protocolTypes == null ? 0 : protocolTypes.size();
	}

	public DataTypeChanger getDataTypeChanger() {
		return dataTypeChanger;
	}

	public void setDataTypeChanger(DataTypeChanger dataTypeChanger) {
		this.dataTypeChanger = dataTypeChanger;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	boolean isCheckLicense() {
		return checkLicense;
	}

	void setCheckLicense(boolean checkLicense) {
		this.checkLicense = checkLicense;
	}

	/**
	 * Refuses when the check is on and no valid, unexpired server licence is loaded.
	 */
	void checkLicense() throws PlatformException {
		// With the check off, no licence is loaded at all.
		if (!isCheckLicense()) {
			return;
		}
		try {
			// An InvalidLicenseException, from loading or from the expiry test below, is rethrown
			// wrapped in PlatformException.
			License license = License.getInstance(License.TYPE_SERVER);
			if (!license.isValidTime()) {
				throw new InvalidLicenseException(InvalidLicenseException.LICENSE_EXPIRED);
			}
		} catch (InvalidLicenseException e) {
			throw new PlatformException("License check failed", e);
		}
	}

	boolean isCurrentVerbose() {
		return isVerbose();
	}

	String getCurrentContentType() {
		// A content type that StringUtils.isEmpty reports empty falls back to PlatformXml; the
		// charset below falls back to UTF-8 by the same rule.
		return StringUtils.isEmpty(contentType) ? "PlatformXml" : contentType;
	}

	String getCurrentCharset() {
		return StringUtils.isEmpty(charset) ? "UTF-8" : charset;
	}

	String toSimpleString() {
		String name = getClass().getName();
		// Simple class name plus hashCode in hex; a hash of 255 on a response gives
		// PlatformResponse@ff.
		return name.substring(name.lastIndexOf('.') + 1) + "@" + Integer.toHexString(hashCode());
	}
}
