/*
 * Formats the item table of the printed invoice for 64 columns by overriding the header, item and
 * column-count hooks of DANFETexto60. Each item takes two lines: the first holds the index, code
 * and description, and the second holds the unit, quantity, unit value and total. The fields are
 * read from the item element's prod children, and an optional infAdProd line is added after them.
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.ParseException;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Classe usada para impressao de nota fiscal eletronica
 */
public class DANFETexto64 extends DANFETexto60 {
	
	public DANFETexto64(Document doc, DirectPrinterInterface printer, String qrCode, Map<String, Object> extras, String logoImg) {
		super(doc, printer, qrCode, extras, logoImg);
	}
	
	@Override
	protected void detalheTitulos() {
		this.desenharSeparador(false);
		
		// The two header lines match the two-line layout used for each item in adicionarDetalhe.
		printLine(" # | CODIGO | DESCRICAO  ", FONTE_CABECALHO, ALIGN_LEFT);
		printLine("     UN.   |     QTD.     |     VL. UNIT(R$) |    VALOR ITEM(R$)", FONTE_CABECALHO, ALIGN_LEFT);
	}

	@Override
	protected void adicionarDetalhe(int i, Element det) throws ParseException {
		
		// Zero-pads the index to three digits, so 7 becomes "007". Values of 1000 or more keep all
		// their digits and widen the line.
		String Prod_Count = String.format("%03d", i);
		
		String Prod_Codigo = XmlUtils.getTagValue(det, "prod/cProd");
		String Prod_Descricao = XmlUtils.getTagValue(det, "prod/xProd");
		// Keeps at most 25 characters. Math.min lets shorter descriptions through whole, so a
		// 30-character name is cut to 25.
		Prod_Descricao = Prod_Descricao.substring(0, Math.min(Prod_Descricao.length(), 25));
		
		printLine(Prod_Count + " " + StrUtils.concatRight(Prod_Codigo, " ", 10) + " " +
					  StrUtils.concatRight(Prod_Descricao, " ", 40), FONTE_TEXTO, ALIGN_LEFT);
		
		// Linha de baixo
		String Prod_Unidade = XmlUtils.getTagValue(det, "prod/uCom");
		// Only the decimal point is swapped for a comma, so "1.5000" prints as "1,5000" and keeps
		// all the decimals given in the XML.
		String Prod_Quantidade = XmlUtils.getTagValue(det, "prod/qCom").replace(".", ",");
		// Caps the quantity at the 13-character field width used on the second line.
		if (Prod_Quantidade.length() > 13) Prod_Quantidade = Prod_Quantidade.substring(0, 13);
		// The unit value is parsed and then reformatted with 2 decimals. A value that
		// converterNumero cannot parse raises the ParseException declared by this method.
		String Prod_Valor = BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(det, "prod/vUnCom")), 2);
		String Prod_Total = BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(det, "prod/vProd")), 2);

		// The second line adds up to 64 characters: 2 + 9 + 1 + 13 + 2 + 15 + 2 + 20.
		printLine(
			  "  " +
			  StrUtils.concatRight(Prod_Unidade, " ", 9) + " " +
			  StrUtils.concatLeft (Prod_Quantidade, 13, " ") + "  " +
			  StrUtils.concatLeft (Prod_Valor, 15, " ") + "  " +
			  StrUtils.concatLeft (Prod_Total, 20, " "), FONTE_TEXTO, ALIGN_LEFT);
		
		String Prod_InfAd = XmlUtils.getTagValue(det, "infAdProd");
		
		// The extra product text gets its own line, printed only when it is non-empty.
		if (!StrUtils.isNullOrEmpty(Prod_InfAd)) {
			printLine(Prod_InfAd, FONTE_TEXTO, ALIGN_LEFT);
		}
    }
	
	@Override
	protected int getNumColumns() {
		return 64;
	}
}
