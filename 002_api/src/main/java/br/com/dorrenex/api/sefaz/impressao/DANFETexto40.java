/*
 * Lays out the receipt's item table for a 40-column printer. The header sits between two "="
 * rules. Each item prints two lines: count, code and description, then unit, quantity, unit value
 * and item total. The item's additional info follows when present.
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.ParseException;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DANFETexto40 extends DANFETexto {

	public DANFETexto40(Document doc, DirectPrinterInterface printer, String qrCode, Map<String, Object> extras, String logoImg) {
		super(doc, printer, qrCode, extras, logoImg);
	}

	@Override
	protected void detalheTitulos() {
		printLine(StrUtils.concatLeft("=", getNumColumns(), "="), 12, 1);
		printLine(" # | CODIGO | DESCRICAO  ", 14, 1);
		printLine("   UN.  | QTD. |VL.UNIT(R$)| VL.ITEM(R$)", 14, 1);
		printLine(StrUtils.concatLeft("=", getNumColumns(), "="), 12, 1);
	}

	@Override
	protected void adicionarDetalhe(int i, Element det) throws ParseException {

		// The item number is zero-padded to three digits, so 7 becomes "007".
		String Prod_Count = String.format("%03d", i);
		String Prod_Codigo = XmlUtils.getTagValue(det, "prod/cProd");
		String Prod_Descricao = XmlUtils.getTagValue(det, "prod/xProd");
		// The description is cut to at most 25 characters.
		Prod_Descricao = Prod_Descricao.substring(0, Math.min(Prod_Descricao.length(), 25));

		printLine(Prod_Count + " " + StrUtils.concatRight(Prod_Codigo, " ", 8) + " " + StrUtils.concatRight(Prod_Descricao, " ", 22), 12, 1);

		String Prod_Unidade = XmlUtils.getTagValue(det, "prod/uCom");
		// The decimal dot becomes a comma before the cut to 8 characters, so "12.345678" becomes
		// "12,34567".
		String Prod_Quantidade = XmlUtils.getTagValue(det, "prod/qCom").replace(".", ",");
		if (Prod_Quantidade.length() > 8) {
			Prod_Quantidade = Prod_Quantidade.substring(0, 8);
		}
		String Prod_Valor = BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(det, "prod/vUnCom")), 2);
		String Prod_Total = BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(det, "prod/vProd")), 2);

		// The field widths 1+6+1+8+2+10+2+10 add up to 40 when each field fills its width.
		printLine(" " + StrUtils.concatRight(Prod_Unidade, " ", 6) + " " + StrUtils.concatLeft(Prod_Quantidade, 8, " ") + "  "
				+ StrUtils.concatLeft(Prod_Valor, 10, " ") + "  " + StrUtils.concatLeft(Prod_Total, 10, " "), 12, 1);

		String Prod_InfAd = XmlUtils.getTagValue(det, "infAdProd");
		if (!StrUtils.isNullOrEmpty(Prod_InfAd)) {
			printLine(Prod_InfAd, 12, 1);
		}
	}

	@Override
	protected int getNumColumns() {
		return 40;
	}
}
