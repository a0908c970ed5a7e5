// Stand-in for the reader vendor's library (com.smc5220.lib, not served by any registry): the
// parser of one reader frame. A frame is text, fields separated by '|':
//   select|uid|in|data|type|mime|securityCode|uri|lock
// select is the result code (0-4); in, data and lock are "1" or "0". Missing fields read as ""
// or false, so "4|04A1B2|1" is a tag-UID report of a tag that came in.
package com.smc5220.lib;

import android.util.Log;

public class HelperClass {
    private final String[] fields;

    public HelperClass(String data) {
        fields = (data == null ? "" : data).split("\\|", -1);
        if (SMC5220_Control.TAG) Log.i("SMC5220", "frame " + data);
    }

    private String field(int i) {
        return i < fields.length ? fields[i] : "";
    }

    /** The result code; -1 when the first field is not a number. */
    public int getSelect() {
        try {
            return Integer.parseInt(field(0));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getUID() { return field(1); }
    public boolean getIsIn() { return "1".equals(field(2)); }
    public boolean getIsData() { return "1".equals(field(3)); }
    public String getType() { return field(4); }
    public String getTagMIME() { return field(5); }
    public String getTagSecurityCode() { return field(6); }
    public String getTagURI() { return field(7); }
    public boolean getLock() { return "1".equals(field(8)); }
}
