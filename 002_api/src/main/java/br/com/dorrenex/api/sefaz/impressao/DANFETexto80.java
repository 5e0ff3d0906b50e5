/*
 * Prints the product-item section of a text receipt for an 80-column printer by overriding
 * DANFETexto's heading, per-item and width hooks. Unlike the narrower layouts, each item fits on
 * one line. Its fields are separated by '|' in the same order as the single title line, and an
 * optional infAdProd line follows.
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.ParseException;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DANFETexto80 extends DANFETexto {
	
	public DANFETexto80(Document doc, DirectPrinterInterface printer, String qrCode, Map<String, Object> extras, String logoImg) {
		super(doc, printer, qrCode, extras, logoImg);
	}

	@Override
	protected void detalheTitulos() {
		printLine(StrUtils.concatLeft("-", getNumColumns(), "-"), 12, 1);
		printLine(" # |CODIGO   |DESCRICAO                     |UNID.|   QTD.|V.UNIT(R$)|V.ITEM(R$)", 14, 1);
	}	

	@Override
	protected void adicionarDetalhe(int Prod_ID, Element detEl) throws ParseException {
		String Prod_Count     = String.format("%03d", Prod_ID);
		String Prod_Codigo    = XmlUtils.getTagValue(detEl, "prod/cProd");
		String Prod_Descricao = XmlUtils.getTagValue(detEl, "prod/xProd");
		// The description is capped at 25 characters and then given a field width of 30.
		Prod_Descricao = Prod_Descricao.substring(0, Math.min(Prod_Descricao.length(), 25));
		String Prod_Unidade     = XmlUtils.getTagValue(detEl, "prod/uCom");
		String Prod_Quantidade  = XmlUtils.getTagValue(detEl, "prod/qCom").replace(".", ",");
		// The quantity is shortened to 7 characters to fit its column, so "10.00000" becomes
		// "10,0000".
		if( Prod_Quantidade.length() > 7 ) Prod_Quantidade = Prod_Quantidade.substring(0, 7);
		String Prod_Valor       = BRUtils.formatarNumero( BRUtils.converterNumero(XmlUtils.getTagValue(detEl, "prod/vUnCom")), 2);
		String Prod_Total       = BRUtils.formatarNumero( BRUtils.converterNumero(XmlUtils.getTagValue(detEl, "prod/vProd")), 2);
		// The code, description and unit go through concatRight and the numeric fields through
		// concatLeft, with widths 9, 30, 5, 7, 10 and 10 separated by '|'.
		printLine(Prod_Count + "|" + StrUtils.concatRight(Prod_Codigo, " ", 9) + "|" + StrUtils.concatRight(Prod_Descricao, " ", 30) + "|" + StrUtils.concatRight(Prod_Unidade, " ", 5) + "|" + StrUtils.concatLeft(Prod_Quantidade,7," ") + "|" + StrUtils.concatLeft(Prod_Valor,10," ")  + "|" + StrUtils.concatLeft(Prod_Total,10," ") , 12, 1);
		
		String Prod_InfAd = XmlUtils.getTagValue(detEl, "infAdProd");
		if( !StrUtils.isNullOrEmpty(Prod_InfAd) ){
			printLine(Prod_InfAd, 12, 1);
		}		
	}

	@Override
	protected int getNumColumns() {
		return 80;
	}
}
