/*
 * Converts between Date values and text with SimpleDateFormat, and shifts a Date's minutes by its
 * time-zone offset. getDate chooses the pattern from the length and separators of its input, while
 * toDate and format take the pattern from the caller. Parse failures print a stack trace and
 * return null instead of throwing. A new SimpleDateFormat is built on each call, so no formatter
 * is shared between calls.
 */
package br.com.dorrenex.api.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	/**
	 * Changes and returns the same Date object: the minutes move by the current offset minus 180,
	 * so an offset of 120 gives timeDiff -60 and moves the date back an hour, while an offset of
	 * 180 leaves it untouched.
	 */
	public static Date fixTimezone(Date value) {

		int offset = value.getTimezoneOffset();
		if (offset != 180) {
			int timeDiff = offset - 180;
			int minutes = value.getMinutes();
			value.setMinutes(minutes + timeDiff);
		}
		return value;
	}

	/**
	 * Converte a data.
	 * 
	 * @param value
	 * @param dateFormat - yyyy-MM-dd
	 * @return
	 */
	public static Date toDate(String value, String dateFormat) {
		if (value != null) {
			SimpleDateFormat df = new SimpleDateFormat(dateFormat);
			// A blank or whitespace-only string returns null rather than reaching the parser.
			if (value.trim().length() == 0) {
				return null;
			}
			try {
				return df.parse(value);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Format the data.
	 * 
	 * @param value
	 * @param dateFormat - yyyy-MM-dd
	 * @return
	 */
	public static String format(Date value, String dateFormat) {
		if (value != null) {
			SimpleDateFormat df = new SimpleDateFormat(dateFormat);
			return df.format(value);
		}
		return "";
	}
	

	/**
	 * Conversor de datas
	 * 
	 * @param value
	 * @return
	 */
	public static Date getDate(Object value) {
		try {
			if (value == null) {
				return null;
			}
			if (value instanceof Date) {
				return (Date) value;
			}
			String strDate = String.valueOf(value);
			// Anything shorter than eight characters can't match a pattern below, so it returns
			// null at once; after that the branch is picked by length, e.g. eight digits use
			// yyyyMMdd and fourteen use yyyyMMddHHmmss.
			if (strDate.equals("") || strDate.length() < 8) {
				return null;
			}
			SimpleDateFormat formato;
			String df;
			if (strDate.length() == 8) {
				formato = new SimpleDateFormat("yyyyMMdd");
				return formato.parse(strDate);
			} else if (strDate.length() == 14) {
				formato = new SimpleDateFormat("yyyyMMddHHmmss");
				return formato.parse(strDate);
			} else if (strDate.length() == 10 && (strDate.indexOf('-') > 0 || strDate.indexOf('/') > 0)) {
				if (strDate.indexOf('-') > 0) {
					formato = new SimpleDateFormat("yyyy-MM-dd"); // yyyy-MM-dd
																	// - ONLY
				} else {
					formato = new SimpleDateFormat("dd/MM/yyyy"); // dd/MM/yyyy -
																	// ONLY
				}
				return formato.parse(strDate);
			} else if (strDate.length() == 25) {
				if (strDate.indexOf("-") > 3) {
					df = "yyyy-MM-dd'T'HH:mm:ss";
				} else {
					df = "dd/MM/yyyy HH:mm:ss";
				}
				formato = new SimpleDateFormat(df);
				return formato.parse(strDate);
			} else if (strDate.indexOf('T') > 0) {
				if (strDate.length() > 19) {
					strDate = strDate.substring(0, 19);
				}
				if (strDate.indexOf("/") > 0) {
					formato = new SimpleDateFormat("dd/MM/yyyy'T'HH:mm:ss");
				} else {
					formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				}
				return formato.parse(strDate);
			} else if (strDate.length() == 19) {
				if (strDate.indexOf("-") > 3) {
					df = "yyyy-MM-dd HH:mm:ss";
				} else {
					df = "dd/MM/yyyy HH:mm:ss";
				}
				formato = new SimpleDateFormat(df);
				return formato.parse(strDate);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Lengths that match no branch, such as 9 or 12 without a 'T', end here with null.
		return null;
	}
}
