package com.welrotec.handsetdev.hdlib.convertor;

/**
 * @brief Provides integer conversion tools. 
 *
 */
public class IntegerConvertor {

	/* 
	 * ########################## Signed ##########################
	 */
	/**
	 * @brief Build a signed short out of two signed bytes
	 * @param b1 First signed byte
	 * @param b2 Second signed byte
	 * @return A signed short
	 */
	public static short convertSignedTwoBytesToShort(byte b1, byte b2) {
    // Little-endian: b1 is the low byte. It is masked so its sign bits do not overwrite the high
    // byte. For example, b1=0x34 and b2=0x12 give 0x1234.
    return (short) ((b1 & 0xFF) | b2 << 8);
  }
	
	/**
	 * @brief Build a signed int out of two signed bytes
	 * @param b1 First signed byte
	 * @param b2 Second signed byte
	 * @return A signed int (integer)
	 */
	public static int convertSignedTwoBytesToInt(byte b1, byte b2) {
    // b2 is not masked, so the result is sign-extended. For example, b1=0x00 and b2=0x80 give
    // -32768.
    return  (b2 << 8 | (b1 & 0xFF));
  }
	
	/**
	 * @brief Build a signed int (integer) out of four signed bytes
	 * @param b1 First signed byte
	 * @param b2 Second signed byte
	 * @param b3 Third signed byte
	 * @param b4 Fourth signed byte
	 * @return A signed int (integer)
	 */
	public static int convertSignedFourBytesToInt(byte b1, byte b2, byte b3, byte b4) {
    // b4 keeps its sign as the top byte. The lower bytes are masked so they cannot spread sign
    // bits.
    return b4 << 24 | (b3 & 0xFF) << 16 | (b2 & 0xFF) << 8 | (b1 & 0xFF);
  }
	
	/* 
	 * ########################## Unsigned ##########################
	 */
	/**
	 * @brief Build an unsigned short out of two signed bytes
	 * @param b1 First signed byte
	 * @param b2 Second signed byte
	 * @return An unsigned short
	 */
	public static short convertUnsignedTwoBytesToShort(byte b1, byte b2) {
		// The bits are the same as the unsigned value, but the short reads values above 0x7FFF as
		// negative. For example, 0xFF,0xFF gives -1.
		return (short)( (b2 & 0xFF) << 8 | (b1 & 0xFF));
	}
	
	/**
	 * @brief Build an unsigned int (integer) out of two signed bytes
	 * @param b1 First signed byte
	 * @param b2 Second signed byte
	 * @return An unsigned int (integer)
	 */
	public static int convertUnsignedTwoBytesToInt(byte b1, byte b2) {
		// The result is always in the range 0 to 65535.
		return (b2 & 0xFF) << 8 | (b1 & 0xFF);
  }
	
	/**
	 * @brief Build an unsigned long (integer) out of four signed bytes
	 * @param b1 First signed byte
	 * @param b2 Second signed byte
	 * @param b3 Third signed byte
	 * @param b4 Fourth signed byte
	 * @return A unsigned long (integer)
	 * @note An Android long is signed
	 */
	public static long convertUnsignedFourBytesToInt(byte b1, byte b2, byte b3, byte b4) {
		// The cast to long comes before the shift, so a b4 of 0x80 or more stays positive. For
		// example, four 0xFF bytes give 4294967295.
		return ((long)(b4 & 0xFF) << 24) | (b3 & 0xFF) << 16 | (b2 & 0xFF) << 8 | (b1 & 0xFF);
  }
}
