/*
 * Converts between java.util.Date, text and java.time values, each method working in the JVM's
 * default time zone. Bad input never throws: the parsing methods print the stack trace and return
 * null, and format returns an empty string for null, so callers must check results. getDate picks
 * a SimpleDateFormat pattern from the length and separators of its input. fixTimezone,
 * atStartOfDay and getDifferenceDays read the default zone through Date, Calendar and ZoneId.
 */
package br.com.dorrenex.api.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/**
	 * Shifts the given Date in place and returns the same instance, so the caller's object changes
	 * too. getTimezoneOffset gives minutes behind UTC, so 180 is UTC-03:00. With an offset of 120
	 * (UTC-02:00), timeDiff is -60 and the time moves back one hour; setMinutes rolls the overflow
	 * into hours and days.
	 */
	public static Date fixTimezone(Date value) {

		int offset = value.getTimezoneOffset();
		if (offset != 180) {
			int timeDiff = offset-180;
			int minutes = value.getMinutes();
			value.setMinutes(minutes+timeDiff);
		}

		return value;
	}

	/**
	 * Returns null for null, blank or unparseable text. DateFormat.parse(String) may stop before
	 * the end of the text, so trailing characters after a valid prefix are ignored.
	 */
	public static Date toDate(String value, String dateFormat) {

		if (value != null) {
			SimpleDateFormat df = new SimpleDateFormat(dateFormat);
			if (value.trim().length() == 0) return null;
			try {
				return df.parse(value);
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}
		} else
			return null;

	}

	public static String format(Date value, String dateFormat) {
		if (value != null) {
			SimpleDateFormat df = new SimpleDateFormat(dateFormat);
			return  df.format(value);
		} else
			return "";
	}
	
    /**
     * Converte o valor passado em uma data. Os formatos válidos são:
     * AAAAMMDD, AAAAMMDDHHMMSS, AAAA-MM-DD, DD/MM/AAAA, AAAA-MM-DDTHH:mm:ss..., DD/MM/AAAATHH:mm:ss...,
     * AAAA-MM-DD HH:mm:ss e DD/MM/AAAA HH:mm:ss
     *
     * @param value data ou texto a converter
     * @return java.util.Date válida ou null
     */
    public static Date getDate(Object value) {
        if (value == null)
            return null;
        if (value instanceof Date)
            return ((Date) value);
        try {
            // Non-Date objects go through String.valueOf, so a Long 20180926 parses like the text
            // "20180926".
            String strDate = String.valueOf(value);
            if (strDate.equals("") || strDate.length() < 8)
                return null;
            // Lengths 8 and 14 are read as digits only; length 10 needs '-' or '/' after the first
            // character, otherwise it falls through to the later checks.
            if (strDate.length() == 8)
            {
                SimpleDateFormat formato = new SimpleDateFormat("yyyyMMdd");
                return formato.parse(strDate);
            }
            if (strDate.length() == 14) {
                SimpleDateFormat formato = new SimpleDateFormat("yyyyMMddHHmmss");
                return formato.parse(strDate);
            }
            if (strDate.length() == 10) {
                if (strDate.indexOf('-') > 0)
                {
                    SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");
                    return formato.parse(strDate);
                }
            	else if (strDate.indexOf('/') > 0)
                {
                    SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
                    return formato.parse(strDate);
                }
            }

            // Truncating to 19 characters drops any offset suffix, so the time is read in the
            // default zone rather than in the offset written in the text.
            if (strDate.indexOf('T') > 0) {
            	// 2018-09-26T00:00:00-03:00
            	if (strDate.length() > 19) {
                    strDate = strDate.substring(0,19);
            	}
                SimpleDateFormat formato;
                if (strDate.indexOf("/") > 0)
                	formato = new SimpleDateFormat("dd/MM/yyyy'T'HH:mm:ss");
                else
                	formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                return formato.parse(strDate);
            }  
            // Without a 'T', only the 19-character forms with a space separator are left; any
            // other length yields null.
            if (strDate.length() != 19)
                return null;
            // '-' beyond index 3 means the text starts with a year: "2018-09-26 10:00:00" has it
            // at 4, while "26/09/2018 10:00:00" gives -1.
            String df = (strDate.indexOf("-") > 3 ? "yyyy-MM-dd HH:mm:ss" : "dd/MM/yyyy HH:mm:ss"); 
            SimpleDateFormat formato = new SimpleDateFormat(df);
            return formato.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

	/** A mesma data às 00:00:00.000. */
	public static Date atStartOfDay(Date value) {
		// Calendar.getInstance uses the default zone, so this is local midnight; the argument
		// itself is not modified.
		Calendar cal = Calendar.getInstance();
		cal.setTime(value);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/** Dias inteiros de from até to (negativo quando to vem antes). */
	public static int getDifferenceDays(Date from, Date to) {
		// Converting both values to local dates drops the time of day: 26 Sep 23:00 to 27 Sep
		// 01:00 counts as 1 day although only 2 hours apart.
		LocalDate a = from.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		LocalDate b = to.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		return (int) ChronoUnit.DAYS.between(a, b);
	}

	/** Deslocamento do fuso horário local, como "-03:00". */
	public static String getTimeZone() {
		// Pattern XXX prints "Z" for a zero offset, so the replace makes UTC read "+00:00" like
		// any other offset.
		return new SimpleDateFormat("XXX").format(new Date()).replace("Z", "+00:00");
	}
}
