/*
 * Splits a hex reply into data and a four-digit status word, and sets status either by a caller
 * regex or by a fixed list of accepted status words.
 */
package com.vivo.ese.gp.card;

import java.util.regex.Pattern;

public class RPDU {
    public Boolean status = false;
    private String response;
    private String sw;

    public RPDU(String rpdu, String regex) {
        // For example, 6F109000 gives response 6F10 and sw 9000; a reply shorter than four
        // characters makes substring throw.
        response = rpdu.substring(0, rpdu.length() - 4);
        sw = rpdu.substring(rpdu.length() - 4);
        // With a regex, status is true when find() succeeds within the sw, so the pattern must
        // anchor itself.
        if (!regex.equals("")) {
            Pattern p = Pattern.compile(regex);
            if (p.matcher(sw).find()) {
                status = true;
            }
        } else {
            if (sw.equals("9000")) {
                status = true;
            } else {
                // Only 9000 and the 61, 91, 92 and 6C families pass; 63xx and every other sw leave
                // status false.
                String error = sw.substring(0, 2);
                if (error.equals("61")) {
                    status = true;
                } else if (error.equals("91")) {
                    status = true;
                } else if (error.equals("92")) {
                    status = true;
                } else if (error.equals("63")) {
                    status = false;
                } else if (error.equals("6C")) {
                    status = true;
                }
            }
        }
    }

    public String getRPDU() {
        return response + sw;
    }

    public String getResponse() {
        return response;
    }

    public String getSw() {
        return sw;
    }
}
