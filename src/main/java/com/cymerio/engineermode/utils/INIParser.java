package com.cymerio.engineermode.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads an ini file: "[section]" lines open a section, "key=value" lines fill it, and lines
 * starting with ';' or '#' are comments. Names and values are trimmed.
 */
public class INIParser {
    private HashMap<String, HashMap<String, String>> mSections =
            new HashMap<String, HashMap<String, String>>();

    public void LoadFile(String path) throws IOException {
        mSections.clear();
        HashMap<String, String> section = null;
        BufferedReader br = new BufferedReader(new FileReader(path));
        try {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    String name = line.substring(1, line.length() - 1).trim();
                    section = mSections.get(name);
                    if (section == null) {
                        section = new HashMap<String, String>();
                        mSections.put(name, section);
                    }
                } else if (section != null && line.indexOf('=') > 0) {
                    int pos = line.indexOf('=');
                    section.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
                }
            }
        } finally {
            br.close();
        }
    }

    /**
     * Returns null when the section or the key is missing.
     */
    public String getValue(String section, String key) {
        HashMap<String, String> values = mSections.get(section);
        return values == null ? null : values.get(key);
    }
}
