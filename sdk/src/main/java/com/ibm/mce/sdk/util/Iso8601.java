package com.ibm.mce.sdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Iso8601 {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n5725E28, 5725S01, 5725I03\n© Copyright Example Corp. 2015, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";

    //format: "YYYY-MM-DDTHH:MM:SS[.mmm]+/-HHMM" or "YYYY-MM-DDTHH:MM:SS[.mmm]Z"
    // SimpleDateFormat is not thread-safe, so the methods that use these are synchronized.
    private static final SimpleDateFormat[] SUPPORTED_FORMATS;

    static {
        SUPPORTED_FORMATS = new SimpleDateFormat[4];
        // toCalendar tries the formats in array order and takes the first that parses. Index 0 is
        // also the only output format, and it writes the offset of the default time zone, for
        // example "+0200" under UTC+2.
        SUPPORTED_FORMATS[0] = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", new Locale("en", "US"));
        SUPPORTED_FORMATS[1] = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", new Locale("en", "US"));
        // Pattern Z expects a numeric offset such as "+0000" and will not take a literal "Z".
        // Strings ending in "Z" therefore fall through to these two formats.
        SUPPORTED_FORMATS[2] = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", new Locale("en", "US"));
        SUPPORTED_FORMATS[3] = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", new Locale("en", "US"));

        // For the Z on the end
        SUPPORTED_FORMATS[2].setTimeZone(TimeZone.getTimeZone("UTC"));
        SUPPORTED_FORMATS[3].setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static String toString(Calendar c) {
        return toString(c.getTime());
    }

    /**
     * @param d
     *            the date
     * @return the iso8601 string, or "null" if d is null
     */
    public static synchronized String toString(Date d) {
        if (d == null) {
            return "null"; //$NON-NLS-1$
        }
        try {
            return SUPPORTED_FORMATS[0].format(d);
        } catch (Throwable t) {
        }

        // Formatting failed; try again with the current time
        d = new Date(System.currentTimeMillis());

        try {
            return SUPPORTED_FORMATS[0].format(d);
        } catch (Throwable t) {
        }

        // This is returned only if formatting the current time also fails.
        return "1970-01-01T00:00:00.000-0000"; //$NON-NLS-1$

    }

    /**
     * Parse an ISO8601 formatted string
     * 
     * @param dateTimeString
     *            an ISO8061 formatted string, or null or empty string
     * @return the parsed date, or null if dateTimeString is null or empty
     * @throws ParseException
     *             if dateTimeString is not a valid ISO8601 string
     */
    public static Date toDate(String dateTimeString) throws ParseException {
        // An empty string gives null rather than a ParseException.
        if (dateTimeString == null || dateTimeString.isEmpty()) {
            return null;
        }
        return toCalendar(dateTimeString).getTime();
    }

    public static synchronized Calendar toCalendar(String dateTimeString) throws ParseException {
        ParseException lastException = null;
        for (SimpleDateFormat f : SUPPORTED_FORMATS) {
            try {
                // parse reads from the start and ignores trailing text, and it is lenient by
                // default. A month of 13 rolls into the next year instead of failing.
                Date d = f.parse(dateTimeString);
                // The Calendar uses the default time zone; the instant it holds is the parsed one.
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                return c;
            } catch (ParseException pe) {
                lastException = pe;
            }
        }
        // This is only reached after all four formats fail, so the exception thrown is the one
        // from the last format.
        throw lastException;
    }

    /**
     * Returns date.toString(), or "null" for a null date. If Date.toString() throws, toString(date) is returned.
     */
    public static String toPrintableString(Date date) {
        try {
            if (date != null) {
                return date.toString();
            } else {
                return "null"; //$NON-NLS-1$
            }
        } catch (Throwable t) {
        }

        // Whatever happens, fallback to toString
        return toString(date);
    }
}
