package com.welrotec.handsetdev.hdlib.convertor;

/**
 * @brief Conversions between bytes and hexa strings
 *
 */
public class StringConvertor {

	/**
	 * Spaces and line breaks between the digits are ignored: "90 00" gives 0x90, 0x00.
	 */
	public static byte[] hexStringToByteArray(String hexa_string) {
		if(hexa_string == null) throw new IllegalArgumentException("Hexa string is null");
		return DatatypeConverter.parseHexBinary(hexa_string.replaceAll("\\s", ""));
	}

	/**
	 * Upper-case hexa, the bytes separated by a space: "90 00".
	 */
	public static String bytesToString(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0 ; i < b.length ; i++) {
			if(i > 0) sb.append(" ");
			sb.append(String.format("%02X", b[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Upper-case hexa without separator: "9000".
	 */
	public static String bytesToStringWithoutSpace(byte[] b) {
		return DatatypeConverter.printHexBinary(b);
	}

	/**
	 * A hexa string as an int: "0102" gives 258.
	 */
	public static int parseHexaValue(String hexa_string) {
		return Integer.parseInt(hexa_string.trim(), 16);
	}
}
