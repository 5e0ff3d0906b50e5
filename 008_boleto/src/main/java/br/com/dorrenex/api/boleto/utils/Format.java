package br.com.dorrenex.api.boleto.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class for common formating
 */
public final class Format {

	/**
	 * Formats {@link Date} to {@link String}
	 */
	public static String dateToStr(Date valor) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(valor);
	}

	public static String dateFormat(Date date, String format)
			throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}

	/**
	 * Converts value to string using parameters.
	 * 
	 * @param value
	 *            value to convert to String
	 * @param pattern
	 *            template to follow
	 * @return the numeric string formated to the respected mask
	 */
	public static String formatNumber(double value, String pattern) {

		// get default format
		DecimalFormat dFormat = (DecimalFormat) NumberFormat.getInstance();
		// Only the decimal separator is overridden; the other symbols come from the default
		// locale.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		dFormat.setDecimalFormatSymbols(symbols);
		dFormat.applyPattern(pattern);
		return dFormat.format(value);
	}

	/**
	 * Converts value to string using parameters.
	 * 
	 * @param valor
	 *            value to convert to String
	 * @param decimalPlaces
	 *            count of decimal places
	 * @param componentSeparator
	 *            decimal separator symbol
	 * @param thousandSeparator
	 *            thousands separator symbol
	 * @return the numeric string formated to the respected mask
	 */
	public static String formatNumber(double valor, int decimalPlaces,
			char componentSeparator, char thousandSeparator) {
		String pattern;
		switch (decimalPlaces) {
		case 0:
			pattern = "###0";
			break;
		case 1:
			pattern = "###0.0";
			break;
		case 2:
			pattern = "###0.00";
			break;
		case 3:
			pattern = "###0.000";
			break;
		case 4:
			pattern = "###0.0000";
			break;
		default:
			pattern = decimalPlaces > 4 ? "###0."
					+ new String(new char[decimalPlaces]).replace('\0', '0')
					: "0.00";
		}
		DecimalFormat dFormat = (DecimalFormat) NumberFormat.getInstance();
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(componentSeparator);
		symbols.setGroupingSeparator(thousandSeparator);
		dFormat.setDecimalFormatSymbols(symbols);
		dFormat.applyPattern(pattern);
		return dFormat.format(valor);
	}
	
	
	public static final String concatLeft ( int value, int len, String pad) {
		return concatLeft(String.valueOf(value), len, pad);
	}	
	
	public static String concatLeft2 ( String value, int len, String pad) {
		StringBuilder result = new StringBuilder();
		
		int diff = len - value.length();
		
		if (diff < 0) {
			//cort
			result.append(value.substring(0, len));
			return result.toString();
		}
		
		if (pad.length() <= 1) {
			while (diff-- > 0) {
				result.append(pad);
			}
			result.append(value);
		}
		
		return result.toString();
	}
	
	public static final String concatLeft(String value, int len, String pad) {
		StringBuilder result = new StringBuilder();
		
		// A value longer than len is cut to its leftmost len chars ("12345", 3 gives "123");
		// shorter ones are left-padded (7, 3, "0" gives "007").
		int diff = len - value.length();
		
		if (diff < 0) {
			//cort
			result.append(value.substring(0, len));
			return result.toString();
		}
		
		if (pad.length() <= 1) {
			while (diff-- > 0) {
				result.append(pad);
			}
			result.append(value);
		}
		
		return result.toString();
	}	
	
}
