/*
 * Defines the contract every connector implements, plus the conversions the connectors share when
 * turning caller-supplied map values into the forms written to SAP fields. Subclasses connect
 * first, then execute or describe functions, and finally disconnect. The FIELD_ constants are the
 * keys of each map in a function description list.
 */
package br.com.dorrenex.api.sap;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

abstract class SAPHandler {

	/**
	 * These are the keys of the per-field maps built by getFunctionMetadata; METADATA holds a
	 * nested list for structure and table fields.
	 */
	protected static final String FIELD_TYPE = "TYPE";
	protected static final String FIELD_DESCRIPTION = "DESCRIPTION";
	protected static final String FIELD_NAME = "NAME";
	protected static final String FIELD_LENGTH = "LENGTH";
	protected static final String FIELD_INTERNAL_LENGTH = "INTERNAL_LENGTH";
	protected static final String FIELD_IMPORT_EXPORT = "IMPORT_EXPORT";
	protected static final String FIELD_METADATA = "METADATA";

	public abstract void connect(String sapClient, String user, String password, String language, String hostName, String systemNumber) throws Exception;
	public abstract void disconnect();
	public abstract Map<String, Object> execute(String funcName, Map<String, Object> params) throws Exception;
	public abstract List< Map<String, Object>> getFunctionMetadata(String funcName) throws Exception;

	/**
	 * Returns null for null, and otherwise the String itself or its String.valueOf form; for
	 * example, 12 becomes "12".
	 */
	protected static String convertToString(Object value ) throws UnsupportedEncodingException {
		String strValue=null;
		if (value != null) {
			if (value instanceof String) {
				strValue = ((String) value);
			}
			else {
				 strValue = String.valueOf(value);
			}
		}
		return strValue;
	}

	/**
	 * A Date is formatted as yyyy-MM-dd, and an 8-character string passes through unchanged. A
	 * string of 10 or more characters whose fifth character is not a digit keeps its first 10
	 * characters. Any other string longer than 8 keeps its first 8, so a 14-digit timestamp keeps
	 * its leading 8 digits. Strings shorter than 8 yield null.
	 */
	protected static final String convertToDate(Object value)
	{
		String strValue;
		Date dateValue;
		if (value == null) {
			return null;
		}
		if (value instanceof Date) {
			dateValue = (Date) value;
			return new SimpleDateFormat("yyyy-MM-dd").format(dateValue);
		}
		else {
			strValue = String.valueOf(value);
		}
		if (strValue.length() == 8) {
			// Alguém de alguma maneira definiu a data como String no MAP
			return strValue;
		}
		else if (strValue.length() >= 10 && !Character.isDigit(strValue.charAt(4))) {
			return strValue.substring(0, 10);
		}
		else if (strValue.length() > 8) {
			return strValue.substring(0, 8);
		}
		return null;
	}

	/**
	 * Numbers are truncated, so 3.9 gives 3. Any other value is parsed from its text, so null or
	 * non-numeric text throws NumberFormatException, which is why callers skip null before calling
	 * this.
	 */
	protected static final int convertToInteger(Object value)
	{

		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return Integer.parseInt(String.valueOf(value));
	}

	/**
	 * Null stays null and an empty string counts as zero. Numbers such as BigDecimal are converted
	 * to double, and other text is parsed and may throw NumberFormatException.
	 */
	protected static final Double convertToDecimal(Object value)
	{
		if (value == null) {
			return null;
		}
		else if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		else if ("".equals(value)) {
			return new Double(0);
		}
		return Double.parseDouble(String.valueOf(value));
	}

}
