// Small working stand-in, written for this project, for the DigestUtils helper of the
// com.kk.app.demo library, since no registry serves that library. It hands on to commons-codec.
package com.kk.app.demo.dao;

public class DigestUtils {

	/** MD5 of the string's UTF-8 bytes, as 32 lower-case hex digits. */
	public static String md5Hex(String data) {
		return org.apache.commons.codec.digest.DigestUtils.md5Hex(data);
	}
}
