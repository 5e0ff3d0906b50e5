package br.com.dorrenex.api.sefaz.xml;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formatação dos valores das tags pelas máscaras dos leiautes da SEFAZ (TDec_1302, TCnpj,
 * TDateTimeUTC, ...). As máscaras "TS..." e as de código (${cUF}, AAMM, ...) são as da NFS-e
 * nacional: a mesma classe, herdada.
 */
public class DataFormatUtils extends br.com.dorrenex.api.nfsenacional.DataFormatUtils {

	/**
	 * Não lança L2Exception (os construtores de XML não a declaram): uma UF desconhecida em
	 * ${cUF} vira IllegalArgumentException.
	 */
	public static String formatarValor(Object value, String mask, String timeZone) {
		if (value == null) {
			return null;
		}
		if (mask != null && (mask.startsWith("$") || (mask.startsWith("TS") && !mask.startsWith("TString")) || "AAMM".equals(mask))) {
			try {
				return br.com.dorrenex.api.nfsenacional.DataFormatUtils.formatarValor(value, mask, timeZone);
			} catch (L2Exception e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
		if (value instanceof String && mask != null && mask.matches("(?i)TDateTimeUTC|TData|TTime")) {
			// as in the NFS-e class: a date given as text is read first
			value = DateUtils.getDate(value);
		}
		if (value instanceof Date) {
			return formatarValor((Date) value, mask, timeZone);
		}
		if (value instanceof Number) {
			return formatarValor((Number) value, mask);
		}
		if (value instanceof String) {
			return formatarValor((String) value, mask);
		}
		return String.valueOf(value);
	}

	private static String formatarValor(String value, String mask) {
		if (mask == null) {
			return value;
		}
		// CNPJ and CPF values are reduced to digits. An empty result under a "Var" mask returns
		// null, so the tag is omitted.
		if (mask.startsWith("TCnpj") || mask.startsWith("TCpf")) {
			value = StrUtils.somenteNumeros(value);
			if (mask.endsWith("Var") && StrUtils.isNullOrEmpty(value)) {
				return null;
			}
		} else if (mask.startsWith("TDec") || mask.equals("Int")) {
			if (value.trim().isEmpty()) {
				return null;
			}
			double v = Double.parseDouble(value);
			return formatarValor(v, mask);
		} else {
			// An empty string under a mask ending in TStringOpc returns null, so the element is
			// left out instead of written empty.
			if (mask.endsWith("TStringOpc") && StrUtils.isNullOrEmpty(value)) {
				return null;
			}
			if (mask.startsWith("TString")) {
				// Characters outside U+0020 to U+00FF, such as tabs and line breaks, become spaces
				// before trimming.
				return value.replaceAll("[^ -ÿ]", " ").trim();
			}
		}

		return value;
	}

	private static String formatarValor(Number value, String mask) {
		if (mask == null) {
			// Without a mask, Integer values are written with no decimals. Other numbers use
			// TDec_1104v, which allows up to 4 optional decimal places.
			if (value instanceof Integer || value instanceof Long) {
				mask = "Int";
			} else {
				mask = "TDec_1104v";
			}
		}
		int inteiroMinimo = 1;
		int decimalMinimo = 2, decimalOpcional = 0;
		if (mask.equals("Int")) {
			decimalMinimo = 0;
		} else if (mask.equals("TDec_0302a04Max100")) {
			decimalMinimo = 0;
			decimalOpcional = 4;
		} else if (mask.equals("TDec_1204temperatura")) {
			decimalMinimo = 1;
			decimalOpcional = 3;
		} else if (mask.startsWith("TDec_")) {
			// TDec_IIDD: II integer digits (not checked), DD decimals; "a04" gives optional
			// decimals up to 4, a trailing "v" makes the decimals optional.
			decimalMinimo = mask.length() >= 9 ? Integer.valueOf(mask.substring(7, 9)) : 0;
			if (mask.length() >= 12 && mask.charAt(9) == 'a') {
				decimalOpcional = Integer.valueOf(mask.substring(10, 12)) - decimalMinimo;
			} else if (mask.endsWith("v")) {
				decimalOpcional = decimalMinimo;
				decimalMinimo = 0;
			}
		}

		// Zero is written as "0" with no decimals. Masks ending in "Opc" return null instead, and
		// a null value means no element for that tag.
		if (value.doubleValue() == 0) {
			if (mask.endsWith("Opc")) return null;
			return "0";
		}

		String pattern = concatLeft("", inteiroMinimo, "0");
		if ((decimalMinimo + decimalOpcional) > 0) {
			pattern += "." + concatLeft("", decimalMinimo, "0") + concatLeft("", decimalOpcional, "#");
		}

		DecimalFormat df = new DecimalFormat(pattern);
		df.setDecimalSeparatorAlwaysShown(false);
		df.setGroupingUsed(false);
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);
		return df.format(value);
	}

	private static String formatarValor(Date value, String mask, String timeZone) {
		if (mask == null || "".equals(mask)) {
			mask = "TDateTimeUTC";
		}
		if ("TDateTimeUTC".equalsIgnoreCase(mask)) {
			// the time is written in the zone that the offset states
			String zona = AbsXMLBuilder.getTimeZone(timeZone);
			SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			dformat.setTimeZone(TimeZone.getTimeZone("GMT" + zona));
			return dformat.format(value) + zona;
		}
		if ("TData".equalsIgnoreCase(mask)) {
			return new SimpleDateFormat("yyyy-MM-dd").format(value);
		}
		if ("TTime".equalsIgnoreCase(mask)) {
			return new SimpleDateFormat("HH:mm:ss").format(value);
		}
		// An unknown mask gives null: no element.
		return null;
	}
}
