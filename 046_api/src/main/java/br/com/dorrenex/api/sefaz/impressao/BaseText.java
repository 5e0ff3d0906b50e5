/*
 * Fills item detail lines from a template holding self-closing field tags. For each tag, regexes
 * read its size, dataType, dataMask and path attributes. The value comes from the det XML element,
 * or is the item index when path is nItem. It is then formatted, padded and cut to a fixed width
 * and put in place of the tag. The finished line goes to the subclass printLine.
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public abstract class BaseText {
	protected String getDetalheCustomField(int index, Element det, String field) throws ParseException {
		// A field with no size attribute passes null here and throws NumberFormatException.
		int size = Integer.valueOf(getAttValue("size", field));
		String dataType = getAttValue("dataType", field);
		String dataMask = getAttValue("dataMask", field);
		String tagPath = getAttValue("path", field);
		String value;
		if("nItem".equalsIgnoreCase(tagPath)) {
			value = String.valueOf(index);
		}else {
			value = XmlUtils.getTagValue(det, tagPath);
		}
		return getDetalheCustomField(value, size, dataType, dataMask);
	}

	private String getAttValue(String attName, String value) {
		// The capture is the non-empty text between quotes after attName=, so size="" finds no
		// match and yields null.
		Pattern pattern = Pattern.compile(attName + "=\"((?<!\\\\)[^\"]+)\"");
		Matcher matcher = pattern.matcher(value);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

	protected String getDetalheCustomField(String value, int size, String dataType, String dataMask) throws ParseException {
		if ("number".equalsIgnoreCase(dataType)) {
			// Input is parsed with '.' as the decimal point but printed with ','; for example
			// "12.5" with mask "0.00" becomes "12,50", and the result is then left-padded to size.
			double number = Double.parseDouble(value);
			DecimalFormat df = new DecimalFormat(dataMask);
			df.setDecimalSeparatorAlwaysShown(false);
			// With grouping off, the '.' grouping separator never appears in the output.
			df.setGroupingUsed(false);
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			dfs.setDecimalSeparator(',');
			dfs.setGroupingSeparator('.');
			df.setDecimalFormatSymbols(dfs);
			value = df.format(number);
			value = StrUtils.concatLeft(value, size, " ");
		} else if ("date".equalsIgnoreCase(dataType)) {
			SimpleDateFormat df = new SimpleDateFormat(dataMask);
			if (!StrUtils.isNullOrEmpty(value)) {
				// A null or empty date gives a blank, padded field instead of a parse attempt.
				value = df.format(DateUtils.getDate(value));
			} else {
				value = "";
			}
			value = StrUtils.concatLeft(value, size, " ");
		} else {
			value = StrUtils.concatRight(value, " ", size);
		}
		// Keeps the first size characters, so an overlong number loses its rightmost digits.
		if (value.length() > size) {
			return value.substring(0, size);
		}
		return value;
	}

	protected void adicionarDetalheCustom(int index, Element det, String linhaFormato) throws ParseException {
		Pattern pattern = Pattern.compile("<(field [^>]+)\\/>");
		Matcher matcher = pattern.matcher(linhaFormato);
		while (matcher.find()) {
			// group() is the whole tag, including the angle brackets, so the tag itself is
			// replaced; the matcher keeps scanning the original template while linhaFormato is
			// rewritten.
			String field = matcher.group();
			String item = getDetalheCustomField(index, det, field);
			linhaFormato = StrUtils.replaceAll(linhaFormato, field, item);
		}
		printLine(linhaFormato,12,1);
	}

	protected abstract void printLine(String linhaFormato, int size, int justify);
	
}
