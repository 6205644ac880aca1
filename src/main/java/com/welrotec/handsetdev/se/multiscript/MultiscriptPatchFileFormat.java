package com.welrotec.handsetdev.se.multiscript;

/**
 * Formats of the multiscript patch XML file (root attribute "format").
 * @see MultiscriptPatchFileFormatHelper
 */
public enum MultiscriptPatchFileFormat {
	UNKNOWN_FORMAT,
	FORMAT_1_0,
	FORMAT_1_1,
	FORMAT_1_2
}
