/*
 * Reuses the 40-column item layout with wider fields for a 48-column printer. Only the header
 * text, the truncation limits, the field widths and the column count differ.
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.ParseException;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DANFETexto48 extends DANFETexto40 {


	public DANFETexto48(Document doc, DirectPrinterInterface printer, String qrCode, Map<String, Object> extras, String logoImg) {
		super(doc, printer, qrCode, extras, logoImg);
	}

	@Override
	protected void detalheTitulos() {
		printLine(StrUtils.concatLeft("=", getNumColumns(), "="), 12, 1);
		printLine(" # | CODIGO | DESCRICAO  ", 14, 1);
		// This second header line matches the wider value columns used in adicionarDetalhe below.
		printLine("   UN.  | QTD.  |  VL.UNIT(R$)|      VL.ITEM(R$)", 14, 1);
		printLine(StrUtils.concatLeft("=", getNumColumns(), "="), 12, 1);
	}

	@Override
	protected void adicionarDetalhe(int i, Element det) throws ParseException {

		String Prod_Count = String.format("%03d", i);
		String Prod_Codigo = XmlUtils.getTagValue(det, "prod/cProd");
		String Prod_Descricao = XmlUtils.getTagValue(det, "prod/xProd");
		// The description is cut to at most 35 characters here, against 25 in the 40-column
		// layout.
		Prod_Descricao = Prod_Descricao.substring(0, Math.min(Prod_Descricao.length(), 35));

		printLine(Prod_Count + " " + StrUtils.concatRight(Prod_Codigo, " ", 8) + " " + StrUtils.concatRight(Prod_Descricao, " ", 22), 12, 1);

		String Prod_Unidade = XmlUtils.getTagValue(det, "prod/uCom");
		// The decimal dot becomes a comma, then the value is cut to 9 characters, one more than
		// the 40-column layout allows.
		String Prod_Quantidade = XmlUtils.getTagValue(det, "prod/qCom").replace(".", ",");
		if (Prod_Quantidade.length() > 9) {
			Prod_Quantidade = Prod_Quantidade.substring(0, 9);
		}
		String Prod_Valor = BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(det, "prod/vUnCom")), 2);
		String Prod_Total = BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(det, "prod/vProd")), 2);

		// The field widths 1+6+1+9+2+12+2+15 add up to the 48 columns when each field fills its
		// width.
		printLine(" " + StrUtils.concatRight(Prod_Unidade, " ", 6) + " " + StrUtils.concatLeft(Prod_Quantidade, 9, " ") + "  "
				+ StrUtils.concatLeft(Prod_Valor, 12, " ") + "  " + StrUtils.concatLeft(Prod_Total, 15, " "), 12, 1);

		String Prod_InfAd = XmlUtils.getTagValue(det, "infAdProd");
		if (!StrUtils.isNullOrEmpty(Prod_InfAd)) {
			printLine(Prod_InfAd, 12, 1);
		}
	}

	@Override
	protected int getNumColumns() {
		// Overrides the 40-column width. All wrapping, centring and divider rules inherited from
		// DANFETexto follow this value.
		return 48;
	}
}
