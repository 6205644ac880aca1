/*
 * Maps a format version string to its MultiscriptPatchFileFormat constant.
 */
package com.welrotec.handsetdev.se.multiscript;

/** Helper for multiscriptPatchFileFormat */
public class MultiscriptPatchFileFormatHelper 
{
	
	public static MultiscriptPatchFileFormat getMultiscriptFileFormat(String formatValue) {
		MultiscriptPatchFileFormat fileFormat = MultiscriptPatchFileFormat.UNKNOWN_FORMAT;
		// The value is trimmed first, so ' 1.2 ' selects FORMAT_1_2; any other text, e.g. '1.3' or
		// '1', keeps UNKNOWN_FORMAT, and a null argument throws NullPointerException.
		switch(formatValue.trim()) {
		case "1.0":
			fileFormat = MultiscriptPatchFileFormat.FORMAT_1_0;
			break;
		case "1.1":
			fileFormat = MultiscriptPatchFileFormat.FORMAT_1_1;
			break;
		case "1.2":
			fileFormat = MultiscriptPatchFileFormat.FORMAT_1_2;
			break;
		}
		return fileFormat;
	}
	
}
