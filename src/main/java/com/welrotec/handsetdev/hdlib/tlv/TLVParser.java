package com.welrotec.handsetdev.hdlib.tlv;

import com.welrotec.handsetdev.hdlib.convertor.DatatypeConverter;

/**
 * Scans a flat sequence of TLVs for the first one with the requested tag. Tags are one byte, or
 * 0xFF plus one byte. Lengths are one byte.
 */
public class TLVParser {

	private byte[] _tlvByteArray = null;
	private DatatypeConverter _datatypeConverter = new DatatypeConverter();
	
	public TLVParser(String tlv) {
		if(tlv!=null) {
			// Bad hex throws IllegalArgumentException. A null argument leaves the parser empty, so
			// getTLV returns null.
			_tlvByteArray = DatatypeConverter.parseHexBinary(tlv);
		}
	}
	
	public TLVParser(byte[] tlv) {
		if(tlv!=null) {
			_tlvByteArray = tlv;
		}
	}
	
	/*
	 * Public methods
	 */
	public TLV getTLV(int tag) throws InvalidTLVException {
		// Stays null when the container is empty, the tag is absent, or padding is reached first.
		TLV tlv = null;
		
		// Check TLV container instance
		if((_tlvByteArray != null) && ((_tlvByteArray.length)>0)) {
			int index = 0;
			int currentTLVTag;
			int currentTLVLength;
			byte[] currentTLVData;
			
			// Get first tag
			while(index<_tlvByteArray.length) {
				currentTLVData = null;
				currentTLVTag  = (_tlvByteArray[index] & 0xFF);
				index++;
				
				// Check end of TLV container padding
				if(currentTLVTag == 0) {
					// A zero tag byte ends the scan, and the remaining bytes are treated as
					// padding.
					break;
				}
				
				// Build whole tag value for 2 bytes tag
				if(currentTLVTag == 0xFF) {
					if(index<_tlvByteArray.length) {
						// For example, FF 21 gives 0xFF21, the same two-byte form that TLV builds.
						currentTLVTag = ((currentTLVTag << 8) & 0x0000FF00)|(_tlvByteArray[index] & 0x000000FF);
					} else {
						throw new InvalidTLVException("Unable to parse TLV (tag part)");
					}
					index++;
				}
				
				// Get length
				if(index<_tlvByteArray.length) {
					// for now the length is only 1 byte long
					currentTLVLength = (_tlvByteArray[index]&0xFF);
				} else {
					throw new InvalidTLVException("Unable to parse TLV (length part)");
				}
				index++;
				
				// Checked before copying or skipping, so a truncated value throws instead of
				// reading past the end.
				if((index+currentTLVLength)>_tlvByteArray.length) {
					throw new InvalidTLVException("Unable to parse TLV (length part)");
				}
				
				// Compare current tag to tag in order to check if value can be copied
				if(tag == currentTLVTag) {
					// A zero length gives a TLV with a null value, whose getLength is 0.
					if(currentTLVLength>0) {
						currentTLVData = new byte[currentTLVLength];
						System.arraycopy(_tlvByteArray, index, currentTLVData, 0, currentTLVLength);
					}
					tlv = new TLV(currentTLVTag, currentTLVData);
					break;
				} else {
					// Jump current index to next TLV according to current length data
					index+=currentTLVLength;
				}
			}
		}
		
		return tlv;
	}
	
	public TLV getTLV(String tag)  throws InvalidTLVException {
		return getTLV(convertHexStringToInteger(tag));
	}
	
	/**
	 * Accepts "9F" or "0x9F", and both give 0x9F. Non-hex text makes Integer.decode throw
	 * NumberFormatException.
	 */
	private int convertHexStringToInteger(String hexString) {
		int hexInteger = 0;
		if(hexString.startsWith("0x") || hexString.startsWith("0X")) {
				hexInteger = Integer.decode(hexString);
		} else {
			hexInteger = Integer.decode("0x"+hexString);
		}
		return hexInteger;
	}
}
