package com.welrotec.handsetdev.se.script;

/**
 * The {@code ESIMPatchScriptFileFormatHelper} class is an
 * helper to convert string format into enum ESIMPatchScriptFileFormat format
 */
public class ESIMPatchScriptFileFormatHelper
{
    // ----------------------------------------------------------------------------------------------------------------
    // - Methods
    // ----------------------------------------------------------------------------------------------------------------
    /**
     * @brief {@brief Extract ESIMPatchScriptFileFormat format}
     * @param formatValue : format value
     * @return ESIMPatchScriptFileFormat
     */
    public static ESIMPatchScriptFileFormat getESIMPatchScriptFileFormat(final String formatValue)
    {
        // Any value other than the four listed versions yields UNKNOWN_FORMAT rather than an
        // exception.
        ESIMPatchScriptFileFormat fileFormat = ESIMPatchScriptFileFormat.UNKNOWN_FORMAT;
        
        // A null formatValue throws NullPointerException. Surrounding whitespace is ignored, so "
        // 2.0 " gives FORMAT_2_0, while "2" or "2.0.0" give UNKNOWN_FORMAT.
        final String trimmedValue = formatValue.trim();

        switch(trimmedValue){
            case "1.0":
                fileFormat = ESIMPatchScriptFileFormat.FORMAT_1_0;
                break;
            case "1.0.1":
                fileFormat = ESIMPatchScriptFileFormat.FORMAT_1_0_1;
                break;
            case "1.0.2":
                fileFormat = ESIMPatchScriptFileFormat.FORMAT_1_0_2;
                break;
            case "2.0":
                fileFormat = ESIMPatchScriptFileFormat.FORMAT_2_0;
                break;
        }
        
        return(fileFormat);
    }
}
