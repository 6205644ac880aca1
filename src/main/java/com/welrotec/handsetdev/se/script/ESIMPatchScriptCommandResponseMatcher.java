package com.welrotec.handsetdev.se.script;

import com.welrotec.handsetdev.se.core.ILogPatcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The {@code ESIMPatchScriptCommandResponseMatcher} class is used
 * to manage pattern matching between Expected APDU response
 */
public class ESIMPatchScriptCommandResponseMatcher
{
    // ----------------------------------------------------------------------------------------------------------------
    // - Field(s)
    // ----------------------------------------------------------------------------------------------------------------
    private ILogPatcher _logPatcher = null;
    
    // ----------------------------------------------------------------------------------------------------------------
    // - Methods
    // ----------------------------------------------------------------------------------------------------------------
    /**
     * @brief {@brief Check if "value" is maching with "expectedValueWithJoker"}
     * @param value : Value
     * @param expectedValueWithJoker : Expected Value with or without pattern matching
     * @return boolean
     */
    boolean isMatching(String value,
                        String expectedValueWithJoker)
    {
        // Returns false without logging when either argument is null.
        boolean isMatching = false;
        
        if((value != null) && (expectedValueWithJoker != null)){
            // Spaces are removed and both sides are lowercased, so "90 00" and "9000" compare
            // equal.
            String valueWithoutSpace = value.replace(" ", "").toLowerCase().trim();
            String expectedValueWithoutSpace = expectedValueWithJoker.replace(" ", "").toLowerCase().trim();
            
            // Compare Strings "AsIs"
            if(valueWithoutSpace.compareToIgnoreCase(expectedValueWithoutSpace) == 0){
                isMatching = true;
            }else{
                // Construct bulb with joker
                // exemple : "21?00*?00??"
                // exemple : "21"
                // exemple : "*"
                String pattern = expectedValueWithoutSpace;

                // Reduction of multiple joker in one joker
                pattern = pattern.replace("**", "*");
                // "?*" and "*?" become "*", so they then also match zero characters, like "*".
                pattern = pattern.replace("?*", "*");
                pattern = pattern.replace("*?", "*");

                // Change syntax joker to regexp format
                pattern = pattern.replace("{", "\\w{");
                // Example: "21?00*?00??" reduces to "21?00*00??" and becomes "21\w00\w*00\w\w".
                // Likewise "61{2}" becomes "61\w{2}", meaning exactly two further characters.
                pattern = pattern.replace("*", "\\w*");
                // \w matches letters, digits and underscore, so each joker accepts any hex digit.
                pattern = pattern.replace("?", "\\w");
                
                // matches() requires the whole value to fit the pattern, not just a prefix of it.
                Pattern p = Pattern.compile("^" + pattern);
                Matcher m = p.matcher(valueWithoutSpace);
                isMatching = m.matches();
            }

            // Priority 2 : verbose logging
            writeLog(2, String.format("isMatching('%s','%s') => %s",
                                                 value,
                                                 expectedValueWithJoker,
                                                 isMatching ? "Yes" : "No"));
        }
        
        return(isMatching);
    }
    // ----------------------------------------------------------------------------------------------------------------
    // - Internal Methods
    // ----------------------------------------------------------------------------------------------------------------
    /**
     * @brief {@brief write log}
     * @param priority : logging type (Log.Error, Log.Warn, Log.Info, ...)
     * @param msg : message
     * @return {@link void}
     */
    private void writeLog(int priority, String msg)
    {
        // Logging is skipped when no logger is set.
        if(_logPatcher != null){
            _logPatcher.write(priority, msg);
        }    
    }

}
