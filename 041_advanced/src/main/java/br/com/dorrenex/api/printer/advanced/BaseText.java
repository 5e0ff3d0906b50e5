/*
 * Fills item-detail line templates. Each self-closing field tag in a template is parsed for its
 * attributes, and its value comes from the item's XML element or the item index. The value is
 * formatted as a number, date or text to a fixed width, substituted back into the template, and
 * the finished line goes to the subclass's printLine.
 */
package br.com.dorrenex.api.printer.advanced;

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
	protected static final int FONTE_TEXTO = DirectPrinterInterface.FONTE_TEXTO;
	protected static final int FONTE_CABECALHO = DirectPrinterInterface.FONTE_CABECALHO;
	protected static final int FONTE_TITULO = DirectPrinterInterface.FONTE_TITULO;

	protected static final int ALIGN_LEFT = DirectPrinterInterface.ALIGN_LEFT;
	protected static final int ALIGN_CENTER = DirectPrinterInterface.ALIGN_CENTER;
	protected static final int ALIGN_RIGTH = DirectPrinterInterface.ALIGN_RIGTH;

	protected String getDetalheCustomField(int indexProduto, Element parent, String xml) throws ParseException {
		// The size attribute is required: without it getAttValue returns null and Integer.valueOf
		// throws NumberFormatException.
		int size = Integer.valueOf(getAttValue("size", xml));

		String dataType = getAttValue("dataType", xml);
		String dataMask = getAttValue("dataMask", xml);
		String path = getAttValue("path", xml);

		String val;
		if ("nItem".equalsIgnoreCase(path)) {
			val = String.valueOf(indexProduto);
		} else {
			val = XmlUtils.getTagValue(parent, path);
		}

		return getDetalheCustomField(val, size, dataType, dataMask);
	}

	private String getAttValue(String att, String xml) {
		// Takes the first quoted value after att=, so the value must be non-empty and contain no
		// double quotes; null is returned when nothing matches.
		String regex = att + "=\"((?<!\\\\)[^\"]+)\"";
		Matcher m = Pattern.compile(regex).matcher(xml);
		if (m.find())
			return m.group(1);
		return null;

	}

	protected String getDetalheCustomField(String val, int size, String dataType, String dataMask) throws ParseException {
		String s;
		if ("number".equalsIgnoreCase(dataType)) {
			double dVal = Double.parseDouble(val);
			DecimalFormat f = new DecimalFormat(dataMask);
			f.setDecimalSeparatorAlwaysShown(false);
			f.setGroupingUsed(false);
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			// Comma is the decimal separator and grouping is off, so with mask 0.00 the value
			// 1234.5 formats as 1234,50.
			dfs.setDecimalSeparator(',');
			dfs.setGroupingSeparator('.');
			f.setDecimalFormatSymbols(dfs);

			s = f.format(dVal);
			s = StrUtils.concatLeft(s, size, " ");

		} else if ("date".equalsIgnoreCase(dataType)) {
			SimpleDateFormat f = new SimpleDateFormat(dataMask);
			// A null or empty value skips date parsing and is passed on as an empty string.
			String date = StrUtils.isNullOrEmpty(val) ? "" : f.format(DateUtils.getDate(val));
			s = StrUtils.concatLeft(date, size, " ");
		} else {
			s = StrUtils.concatRight(val, " ", size);
		}
		// Whatever the padding step returns, the result is cut to at most size characters, so the
		// columns stay aligned.
		if (s.length() > size)
			s = s.substring(0, size);

		return s;
	}

	protected void adicionarDetalheCustom(int indexProduto, Element detalhe, String strDet) throws ParseException {

		Pattern p = Pattern.compile("<(field [^>]+)\\/>");
		Matcher m = p.matcher(strDet);
		// The matcher scans the original template, so reassigning strDet to the substituted text
		// does not disturb the loop.
		while (m.find()) {
			String tag = m.group();
			String rep = getDetalheCustomField(indexProduto, detalhe, tag);
			strDet = StrUtils.replaceAll(strDet, tag, rep);
		}
		printLine(strDet, FONTE_TEXTO, ALIGN_LEFT);
	}

	protected abstract void printLine(String linha, int fonte, int align);

}
