/*
 * Converts between Date values and text in given patterns, turning null input into null or an
 * empty string. getDate infers a pattern from the shape of any value, while fixTimezone mutates
 * and returns its argument so the local wall-clock time reads as it would in UTC-3.
 */
package br.com.dorrenex.api.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    // Shifts the date by the difference between the local timezone offset and UTC-3 (180 minutes)
    public static Date fixTimezone(Date value) {
        // The offset is in minutes, positive west of UTC; at UTC it is 0, so timeDiff is -180 and
        // the time moves three hours earlier.
        int offset = value.getTimezoneOffset();
        if (offset != 180) {
            int timeDiff = offset - 180;
            int minutes = value.getMinutes();
            // Minutes outside 0-59 roll over into hours and days.
            value.setMinutes(minutes + timeDiff);
        }
        return value;
    }

    public static Date toDate(String value, String dateFormat) {
        if (value != null) {
            SimpleDateFormat df = new SimpleDateFormat(dateFormat);
            try {
                return df.parse(value);
            } catch (ParseException e) {
                // Unparseable text is logged and treated like null input.
                e.printStackTrace();
                return null;
            }
        } else
            return null;
    }

    public static String format(Date value, String dateFormat) {
        if (value != null) {
            SimpleDateFormat df = new SimpleDateFormat(dateFormat);
            return df.format(value);
        } else
            return "";
    }

    // Picks the parse pattern from the length and separators of the value's text form
    public static Date getDate(Object value) {
        if (value == null)
            return null;

        if (value instanceof Date)
            return (Date) value;

        SimpleDateFormat formato;
        try {
            // Non-Date values go through String.valueOf, so an 8-digit number is read as yyyyMMdd.
            String strDate = String.valueOf(value);

            if (strDate.equals("") || strDate.length() < 8)
                return null;

            if (strDate.length() == 8) {
                formato = new SimpleDateFormat("yyyyMMdd");
                return formato.parse(strDate);
            }

            if (strDate.length() == 10) {
                if (strDate.indexOf('-') > 0) {
                    formato = new SimpleDateFormat("yyyy-MM-dd");
                    return formato.parse(strDate);
                }
                // A 10-character value with neither separator falls through to the 'T' check.
                if (strDate.indexOf('/') > 0) {
                    formato = new SimpleDateFormat("dd/MM/yyyy");
                    return formato.parse(strDate);
                }
            }

            // Reached for any other length of 8 or more, whenever a T follows the first character.
            if (strDate.indexOf('T') > 0) {
                formato = new SimpleDateFormat("dd/MM/yyyy'T'HH:mm:ss");
                return formato.parse(strDate);
            }

            return null;

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

}
