package com.welrotec.handsetdev.hdlib.tlv;

/**
 * @brief class for manipulating Tag-Length-Value. 
 */
public class TLV {
	private int     _tag   = 0; 
	private byte[]  _value = null;

	/**
	 * @brief	Constructor. 
	 * @param 	tag   		TLV tag identifier.
	 * @param 	value 		TLV value
	 * @note	The length attribute of the TLV instance is equal to the data array length.
	 */
	public TLV(int tag, byte[] value) {
		_tag   = tag;
		// The array is kept by reference. Later changes to the caller's array show up in getValue
		// and getTLV.
		_value = value;
	}
	
	/////////////////////////////////////////////////////////////////
	//
	// Public methods
	//
	/////////////////////////////////////////////////////////////////
	/**
	 * @brief	Return the TLV tag.
	 * @return	The tag as it was set by	the constructor
	 */
	public int getTag() {
		return _tag;
	}
	
	/**
	 * @brief	Return the length attribute of the value.
	 * @return	Length attribute of the _value field.
	 */
	public int getLength() {
		// A null value counts as length 0.
		return (_value != null) ? _value.length : 0;
	}
	
	/**
	 * @brief	Return the value attribute of the TLV.
	 * @return	The value attribute of the TLV.
	 */
	public byte[] getValue() {
		return _value;
	}
	
	/**
	 * @brief 	Serialize the TLV.
	 * @return 	Return the byte array related to the TLV.
	 * @note	Supported tag format: 1-byte, 2-bytes
	 * @note	Supported length format: BER format 
	 */
	public byte[] getTLV() {
		byte[] tlvTagPart    = null; 
		byte[] tlvLengthPart = null;
	    byte[] tlv           = null;
		int index  = 0; 
		int tlvLen = 0;
		int i      = 0;
		
		// Tag part
		tlvTagPart = buildTagByteArray(_tag);
		
		// Length part
		if(_value != null) {
			// BER length: up to 127 uses one byte. 128 to 255 uses 0x81 nn. Larger lengths use
			// 0x82 hi lo; for example, 300 gives 82 01 2C.
			if(_value.length<=127) {
				tlvLengthPart = new byte[] {(byte) _value.length};
			} else if (_value.length<=255) {
				// 0x81 xx
				tlvLengthPart = new byte[] {(byte) 0x81, (byte) _value.length};
			} else {
				// 0x82 xxxx 
				tlvLengthPart = new byte[] {(byte) 0x82, (byte) ((_value.length >> 8) & 0xFF), (byte) (_value.length & 0xFF)};
			}
		} else {
			// A null value is encoded as length 0 with no value bytes.
			tlvLengthPart = new byte[] {(byte) 0};
		}
		
		// Tlv byte array calculated length
		tlvLen = tlvTagPart.length + tlvLengthPart.length + ((_value != null) ? _value.length: 0);
		// For example, a one-byte tag with a 3-byte value gives 1 + 1 + 3 = 5 bytes.
		tlv    = new byte[tlvLen];
		
		// Build TLV
		System.arraycopy(tlvTagPart, i, tlv, index, tlvTagPart.length);
		index += tlvTagPart.length;
		System.arraycopy(tlvLengthPart, i, tlv, index, tlvLengthPart.length);
		index += tlvLengthPart.length;
		if(_value != null) {
			// The value goes after the tag and length parts, at the offset reached so far.
			System.arraycopy(_value, i, tlv, index, _value.length);
		}
		
		return tlv;
	}
	
	/////////////////////////////////////////////////////////////////
	//
	// Privates methods
	//
	/////////////////////////////////////////////////////////////////
	/**
	 * @brief Convert the tag value into a byte array.
	 * @param tag Tag value related to the TLV 
	 * @return the Byte array related to the tag value
	 */
	private byte[] buildTagByteArray(int tag) {
		// Two bytes are emitted only when bits 8-15 are 0xFF, which matches the parser's 0xFF
		// prefix. Any other tag emits only its low byte; for example, 0x0157 gives 57.
		byte[] tlvTagPart=null;
		// Tag part
		if((tag & 0x0000FF00) == 0x0000FF00) {
			// 2 bytes tag
			tlvTagPart = new byte[] {(byte) ((tag >> 8) & 0xFF), (byte) (tag & 0xFF)};
		} else {
			// 1 byte tag
			tlvTagPart = new byte[] {(byte) (tag & 0xFF)};
		}
		return tlvTagPart;
	}
}
