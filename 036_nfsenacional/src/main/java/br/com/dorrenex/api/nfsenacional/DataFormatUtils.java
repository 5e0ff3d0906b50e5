package br.com.dorrenex.api.nfsenacional;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DataFormatUtils {

	private static String formatarValor(String valor, String tipo) {
		if (tipo == null)
			return valor;

		// Int and TDec_ types reparse the text and go through the numeric formatter. Text that is
		// not a number throws NumberFormatException.
		if ("Int".equals(tipo) || tipo.startsWith("TDec_")) {
			return formatarValor(Double.valueOf(Double.parseDouble(valor)), tipo);
		} else if (tipo.startsWith("TSCNPJ") || tipo.startsWith("TSCPF")) {
			// Punctuation is stripped before the Var check, so a value made only of dots, dashes
			// and slashes counts as empty.
			valor = StrUtils.somenteNumeros(valor);
			// CPF/CNPJ opcional (Var): se vazio, não gera a tag
			if (tipo.endsWith("Var") && StrUtils.isNullOrEmpty(valor))
				return null;
			return valor;
		} else if (tipo.startsWith("TSDec")) {
			return formatarValor(Double.valueOf(Double.parseDouble(valor)), tipo);
		} else if (tipo.endsWith("TStringOpc")) {
			// String opcional vazia deve 'apagar' a tag
			if (StrUtils.isNullOrEmpty(valor))
				return null;
		}

		// Non-empty TStringOpc values reach this branch too, because the name also starts with
		// TString. Replaced characters include tabs and line breaks. Any leading or trailing ones
		// vanish with the trim.
		if (tipo.startsWith("TString")) {
			// Caracteres abaixo do espaço (20H) ou acima de U+FFFD são trocados pelo espaço
			return valor.replaceAll("[^ -\ufffd]", " ").trim();
		} else if (tipo.equals("TSDateTimeUTC")) {
			Date dt = DateUtils.getDate(valor);
			return DateUtils.format(dt, "yyyy-MM-dd'T'HH:mm:ss") + "Z";
		} else if (tipo.equals("TSData")) {
			Date dt = DateUtils.getDate(valor);
			return DateUtils.format(dt, "yyyy-MM-dd");
		} else if ("TSCEP".equals(tipo)) {
			// Apenas números
			return StrUtils.somenteNumeros(valor);
		}

		return valor;
	}

	private static String formatarValor(Number valor, String tipo) {
		// ---------------------------------------------------------
		// Formata o valor numérico de acordo com o tipo
		// ---------------------------------------------------------
		if (tipo == null) {
			// Se for nulo usa o tipo de acordo com o valor
			if (valor instanceof Integer) {
				tipo = "Int";
			} else {
				// double e demais
				tipo = "TSDec_15V02";
			}
		}

		// With decOpc at -1, decimais + decOpc is one less than decimais. Two required decimals
		// then give pattern "0.00", and zero decimals give "0" with no decimal point.
		int inteiros = 11;
		int decInteiros = 1;
		int decimais = 2;
		int decOpc = -1; // Casas decimais opcionais

		if (tipo.equals("Int")) {
			// Campo indicativo de tipo inteiro
			decimais = decOpc = 0;
		} else if (tipo.equals("TSDec15V2")) {
			// Converte o campo no formato decimal (15 inteiros e 2 decimais)
			decimais = 2;
			decOpc = 0;
		} else if (tipo.equals("TSDec3V2")) {
			// Converte o campo no formato decimal (3 inteiros e 2 decimais opcionais)
			decimais = 0;
			decOpc = 2;
		} else if (tipo.startsWith("TSDec_")) {
			// TSDec_5V0
			String[] params = tipo.substring(6).split("V"); // Inteiros 'V' decimais

			switch (params.length) {
			case 1:
				inteiros = Integer.valueOf(params[0]);
				decimais = 0;
				break;
			case 2:
				inteiros = Integer.valueOf(params[0]);
				decimais = Integer.valueOf(params[1]);
				break;
			default:
			}
		}

		//
		// Se o valor for ZERADO e for uma TAG OPCIONAL, não deve passar a tag na
		// geração
		//
		if (valor.doubleValue() == 0) {
			if (tipo.endsWith("Opc"))
				return null; // Não passa a tag TAG
			else if (decimais == 0) {
				return "0";
			}
		}

		String pattern = concatLeft("", decInteiros, "0");

		// DecimalFormat rounds half-even. Under Int, 2.5 becomes "2" and 3.5 becomes "4".
		if (decimais + decOpc > 0)
			pattern += "." + concatLeft("", decimais, "0") + concatLeft("", decOpc, "#");

		DecimalFormat df = new DecimalFormat(pattern);
		df.setDecimalSeparatorAlwaysShown(false);
		df.setGroupingUsed(false);

		// Usa o ponto como separador decimal independente do locale
		DecimalFormatSymbols symb = new DecimalFormatSymbols();
		symb.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(symb);

		return df.format(valor);
	}

	@SuppressWarnings("deprecation")
	private static String formatarValor(Date data, String tipo, String timeZone) {
		// Vazio usa o padrão TSDateTimeUTC
		if ((tipo == null) || ("".equals(tipo)))
			tipo = "TSDateTimeUTC";

		// Type names other than those listed return null. AAMM gives a two-digit year followed by
		// a two-digit month.
		if ("AAMM".equals(tipo)) {
			return new SimpleDateFormat("yyMM").format(data);
		} else if ("TSDateTimeUTC".equalsIgnoreCase(tipo)) {
			SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// the time is written in the zone that the offset states
			String zona = XmlUtils.getTimeZone(timeZone);
			dformat.setTimeZone(TimeZone.getTimeZone("GMT" + zona));
			return dformat.format(data) + zona;
		} else if ("TSData".equalsIgnoreCase(tipo) || "xs:date".equalsIgnoreCase(tipo)) {
			return new SimpleDateFormat("yyyy-MM-dd").format(data);
		} else if ("TSTime".equalsIgnoreCase(tipo)) {
			return new SimpleDateFormat("HH:mm:ss").format(data);
		} else if ("HHmmss".equalsIgnoreCase(tipo)) {
			return new SimpleDateFormat("HHmmss").format(data);
		} else if ("yyyyMMdd".equalsIgnoreCase(tipo)) {
			return new SimpleDateFormat("yyyyMMdd").format(data);
		}
		return null;

	}

	/**
	 * Prepends the filler until str reaches at least length. A length at or below the current size
	 * returns str unchanged. The pattern building relies on this to turn a length of -1 into "".
	 */
	public static String concatLeft(String str, int length, String concat) {
		while (str.length() < length)
			str = concat + str;
		return str;
	}

	public static String formatarValor(Object valor, String tipo, String timeZone) throws L2Exception {
		if (valor == null)
			return null;

		// These type codes are tested before the runtime type of valor, so they apply to any
		// object's text.
		if ("${cUF}".equals(tipo)) {
			// An unknown UF propagates L2Exception here. TSCodMunIBGE and TSUF instead fall back
			// to the input.
			return String.valueOf(BRUtils.getUFNumber(String.valueOf(valor)));
		} else if ("TSCodMunIBGE".equals(tipo)) {
			try {
				// Tenta converter a UF para número (codigo IBGE)
				return String.valueOf(BRUtils.getUFNumber(String.valueOf(valor)));
			} catch (L2Exception e) {
				// Se a uf não for encontrada, retorna o valor original
				return String.valueOf(valor);
			}
		} else if ("TSUF".equals(tipo)) {
			try {
				// Tenta converter o código para a sigla
				return String.valueOf(BRUtils.getUFSigla(String.valueOf(valor)));
			} catch (L2Exception e) {
				// Se a uf for a sigla ou não for encontrada, retorna o valor original
				return String.valueOf(valor);
			}
		} else if ("TSCodNBS".equals(tipo)) {
			// Tirar os pontos 1.11.01.00 vira 1110100 (no máximo 9 dígitos)
			String sValor = StrUtils.somenteNumeros(String.valueOf(valor));
			return sValor == null ? sValor
					: (sValor.length() > 9 ? sValor.substring(0, 9) : sValor);
		}

		if (valor instanceof Date)
			return formatarValor((Date) valor, tipo, timeZone);
		else if (valor instanceof Number)
			return formatarValor((Number) valor, tipo);
		else if (valor instanceof String)
			return formatarValor((String) valor, tipo);

		// Objects of any other type pass through as their String.valueOf text.
		return String.valueOf(valor);
	}

}
