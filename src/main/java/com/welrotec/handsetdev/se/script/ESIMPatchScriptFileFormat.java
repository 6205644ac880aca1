package com.welrotec.handsetdev.se.script;

/**
 * Formats of the eSIM patch script XML file (root attribute "format").
 * @see ESIMPatchScriptFileFormatHelper
 */
public enum ESIMPatchScriptFileFormat
{
    UNKNOWN_FORMAT,
    FORMAT_1_0,
    FORMAT_1_0_1,
    FORMAT_1_0_2,
    FORMAT_2_0
}
