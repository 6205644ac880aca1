/*
 * Converts between hexadecimal text and byte arrays. Parsing reads two characters per byte, high
 * nibble first, and rejects null, odd-length or non-hex input with IllegalArgumentException.
 * Printing writes each byte as two uppercase hex digits.
 */
package com.welrotec.handsetdev.hdlib.convertor;

/**
 * @brief Converter aiming to simulate the (x)java.xml.bind.DatatypeConverter class
 *
 */
public class DatatypeConverter {

	public static byte[] parseHexBinary(String hexa_string) {
    if(hexa_string == null) throw new IllegalArgumentException("Hexa string is null");
    
    int len = hexa_string.length();
    
    if((len%2) != 0) throw new IllegalArgumentException("Invalid hexa string");
    
    byte[] byte_array = new byte[len/2];
    
    for(int i = 0 ; i < len ; i+=2) {
      char digit1 = hexa_string.charAt(i);
      char digit2 = hexa_string.charAt(i+1);
      
      if(!_isValidHexaDigit(digit1) || !_isValidHexaDigit(digit2)) throw new IllegalArgumentException("Invalid hexa string"); 
      
      // Example: "a5" gives (10 << 4) + 5 = 165, which is stored as the signed byte -91.
      byte_array[i/2] = (byte) ((Character.digit(digit1, 16) << 4) + Character.digit(digit2, 16));
    }
    
    return byte_array;
  }

	public static String printHexBinary(byte[] b) {
		if(b == null) throw new IllegalArgumentException("Invalid data");
		
		StringBuffer sb = new StringBuffer();
		
		for(byte d : b) {
			// Masking with 0xFF stops negative bytes from sign-extending, so 0x0A yields "a" and
			// is then padded to "0A".
			String zero_verif = Integer.toHexString(0x0ff & d);
			if(zero_verif.length() == 1) sb.append("0");
			
			sb.append(Integer.toHexString(0x0ff & d).toUpperCase()); 
		}

		return sb.toString();
  }
  
	private static boolean _isValidHexaDigit(char digit) {
		return ( (digit >= '0' && digit <= '9') || (digit >= 'A' && digit <= 'F') || (digit >= 'a' && digit <= 'f') ); 
	}
}
