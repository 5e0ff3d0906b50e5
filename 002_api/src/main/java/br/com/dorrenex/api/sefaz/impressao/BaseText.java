/*
 * Renders detail lines from a layout string in which each <field .../> tag gives an XML path, a
 * width, a data type and a mask. Every tag is replaced by the formatted value read from the detail
 * element, and the finished line is handed to the subclass's printLine. Numbers get a comma
 * decimal separator, dates are reformatted with the mask, other text is padded, and every value is
 * cut to at most its width.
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

	/**
	 * Font sizes and alignment codes passed to printLine.
	 */
	protected static final int	FONTE_TEXTO		= 12;
	protected static final int	FONTE_CABECALHO	= 14;
	protected static final int	FONTE_TITULO	= 16;
	protected static final int	ALIGN_LEFT		= 1;
	protected static final int	ALIGN_CENTER	= 2;
	protected static final int	ALIGN_RIGTH		= 3;

	/**
	 * A size attribute is required: without it getAttValue returns null and Integer.valueOf
	 * throws. The path nItem is not looked up in the XML; it is replaced by the item index i.
	 */
	protected String getDetalheCustomField(int i, Element det, String field) throws ParseException {
		int size = Integer.valueOf(getAttValue("size", field));
		String dataType = getAttValue("dataType", field);
		String dataMask = getAttValue("dataMask", field);
		String tagPath = getAttValue("path", field);
		String value = "nItem".equalsIgnoreCase(tagPath) ? String.valueOf(i) : XmlUtils.getTagValue(det, tagPath);
		return getDetalheCustomField(value, size, dataType, dataMask);
	}

	// Extrai o valor do atributo attName="..." do texto informado, ou null se não houver.
	private String getAttValue(String attName, String value) {
		Pattern p = Pattern.compile(attName + "=\"((?<!\\\\)[^\"]+)\"");
		Matcher m = p.matcher(value);
		if (m.find()) {
			return m.group(1);
		}
		return null;
	}

	/**
	 * Example with dataType number, value 12.5, mask 0.00 and size 8: the formatter yields 12,50,
	 * which goes to concatLeft with spaces and width 8. With size 3, the final cut gives 12,.
	 */
	protected String getDetalheCustomField(String value, int size, String dataType, String dataMask) throws ParseException {

		if ("number".equalsIgnoreCase(dataType)) {
			double v = Double.parseDouble(value);
			DecimalFormat df = new DecimalFormat(dataMask);
			df.setDecimalSeparatorAlwaysShown(false);
			df.setGroupingUsed(false);
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			dfs.setDecimalSeparator(',');
			dfs.setGroupingSeparator('.');
			df.setDecimalFormatSymbols(dfs);
			value = df.format(v);
			value = StrUtils.concatLeft(value, size, " ");
		}
		else if ("date".equalsIgnoreCase(dataType)) {
			SimpleDateFormat df = new SimpleDateFormat(dataMask);
			// An empty date becomes blank padding instead of being parsed.
			if (!StrUtils.isNullOrEmpty(value)) {
				value = df.format(DateUtils.getDate(value));
			}
			else {
				value = "";
			}
			value = StrUtils.concatLeft(value, size, " ");
		}
		else {
			value = StrUtils.concatRight(value, " ", size);
		}

		// Whatever formatting and padding produced, a value longer than size is cut to its first
		// size characters.
		if (value.length() > size) {
			return value.substring(0, size);
		}
		return value;
	}

	/**
	 * The matcher keeps scanning the original layout text even though linhaFormato is reassigned,
	 * so each field tag is found once. Each whole tag, brackets included, is replaced by its
	 * formatted value wherever it occurs.
	 */
	protected void adicionarDetalheCustom(int i, Element det, String linhaFormato) throws ParseException {
		Pattern p = Pattern.compile("<(field [^>]+)\\/>");
		Matcher m = p.matcher(linhaFormato);
		while (m.find()) {
			String field = m.group();
			String item = getDetalheCustomField(i, det, field);
			linhaFormato = StrUtils.replaceAll(linhaFormato, field, item);
		}
		printLine(linhaFormato, FONTE_TEXTO, ALIGN_LEFT);
	}

	protected abstract void printLine(String line, int fontSize, int alignment);
}
