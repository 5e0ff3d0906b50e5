/*
 * Widens the 60-column item layout of DANFETexto60 for a 64-column printer. It reuses the parent's
 * constructor and overrides the same three hooks: the column count that sizes the '-' rule, the
 * title lines, and the per-item printing. In the per-item printing, the unit field grows to 9
 * characters and the quantity field to 13, while the code, description and money fields keep the
 * parent's sizes.
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.ParseException;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DANFETexto64 extends DANFETexto60 {
	
	public DANFETexto64(Document doc, DirectPrinterInterface printer, String qrCode, Map<String, Object> extras, String logoImg) {
		super(doc, printer, qrCode, extras, logoImg);
	}

	@Override
	protected void detalheTitulos() {
		printLine(StrUtils.concatLeft("-", getNumColumns(), "-"), 12, 1);
		printLine(" # | CODIGO | DESCRICAO  ", 14, 1);
		printLine("     UN.   |     QTD.     |     VL. UNIT(R$) |    VALOR ITEM(R$)", 14, 1);
	}

	@Override
	protected void adicionarDetalhe(int Prod_ID, Element detEl) throws ParseException {
		// A three-digit zero-padded item number, so 12 prints as "012".
		String Prod_Count     = String.format("%03d", Prod_ID);
		String Prod_Codigo    = XmlUtils.getTagValue(detEl, "prod/cProd");
		String Prod_Descricao = XmlUtils.getTagValue(detEl, "prod/xProd");
		Prod_Descricao = Prod_Descricao.substring(0, Math.min(Prod_Descricao.length(), 25));
		printLine(Prod_Count + " " + StrUtils.concatRight(Prod_Codigo, " ", 10) + " " + StrUtils.concatRight(Prod_Descricao, " ", 40), 12, 1);

		String Prod_Unidade     = XmlUtils.getTagValue(detEl, "prod/uCom");
		String Prod_Quantidade  = XmlUtils.getTagValue(detEl, "prod/qCom").replace(".", ",");
		// With the 13-character limit, a quantity such as "1500.1234567" (12 characters) prints
		// whole as "1500,1234567".
		if( Prod_Quantidade.length() > 13 ) Prod_Quantidade = Prod_Quantidade.substring(0, 13);
		// A ParseException from parsing the prices is not caught and passes to the caller.
		String Prod_Valor       = BRUtils.formatarNumero( BRUtils.converterNumero(XmlUtils.getTagValue(detEl, "prod/vUnCom")), 2);
		String Prod_Total       = BRUtils.formatarNumero( BRUtils.converterNumero(XmlUtils.getTagValue(detEl, "prod/vProd")), 2);
		printLine("  "  + StrUtils.concatRight(Prod_Unidade, " ", 9)    + " " + StrUtils.concatLeft(Prod_Quantidade,13," ") + "  " + StrUtils.concatLeft(Prod_Valor,15," ")  + "  " + StrUtils.concatLeft(Prod_Total,20," ") , 12, 1);
		
		String Prod_InfAd = XmlUtils.getTagValue(detEl, "infAdProd");
		if( !StrUtils.isNullOrEmpty(Prod_InfAd) ){
			printLine(Prod_InfAd, 12, 1);
		}		
	}

	@Override
	protected int getNumColumns() {
		return 64;
	}
}
