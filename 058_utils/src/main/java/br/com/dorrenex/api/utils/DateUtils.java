/*
 * Converts between Date and String with SimpleDateFormat, guessing the layout of loosely typed
 * values from their length and separators. Parse failures print a stack trace and return null.
 * fixTimezone shifts the given Date in place rather than returning a copy.
 */
package br.com.dorrenex.api.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	public static Date fixTimezone(Date value) {
		int offset = value.getTimezoneOffset();
		// getTimezoneOffset gives minutes, positive west of UTC, so 180 means UTC-3; an offset of
		// 120 gives timeDiff -60, moving the clock back an hour.
		if (offset != 180) {
			int timeDiff = offset - 180;
			int minutes = value.getMinutes();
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
				e.printStackTrace();
			}
		    return null;
		}
		return null;
	}	

	public static String format(Date value, String dateFormat) {
		if (value != null) {
		    SimpleDateFormat df = new SimpleDateFormat(dateFormat);
		    return df.format(value);
		}
		return "";
	}
	
	public static Date getDate(Object value) {
		
		if (value == null) {
            return null;
        }
	    
		if (value instanceof Date) {
			return (Date)value;
		}

		try {
			SimpleDateFormat formato;
			String df;
			String strDate = String.valueOf(value);
			// Length selects the pattern; a 10-character string with neither '-' nor '/' falls
			// through to the later checks.
			if (strDate.equals("") || 
					strDate.length() < 8) {
				return null;
			} else if (strDate.length() == 8) {
				formato = new SimpleDateFormat("yyyyMMdd");
				return formato.parse(strDate);
			} else if (strDate.length() == 10 ) {
				if (strDate.indexOf('-') > 0) {
					formato = new SimpleDateFormat("yyyy-MM-dd");
					return formato.parse(strDate);
				} else if (strDate.indexOf('/') > 0) {
					formato = new SimpleDateFormat("dd/MM/yyyy");
					return formato.parse(strDate);
				}
			}
			
			// Any 'T' past the first character forces the day-first slashed layout.
			if (strDate.indexOf('T') > 0) {
				formato = new SimpleDateFormat("dd/MM/yyyy'T'HH:mm:ss");
				return formato.parse(strDate);
			}
			if (strDate.length() != 19) {
				return null;
			}
			// A dash after index 3 marks year-first, as in "2014-05-01 10:00:00", where it sits at
			// index 4.
			df = (strDate.indexOf("-") > 3 ? "yyyy-MM-dd HH:mm:ss" : "dd/MM/yyyy HH:mm:ss");
			formato = new SimpleDateFormat(df);
			return formato.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

}
