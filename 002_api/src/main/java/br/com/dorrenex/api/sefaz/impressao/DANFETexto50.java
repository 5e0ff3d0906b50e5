/*
 * Lays out the product-item section of a text receipt for a 50-column printer by overriding three
 * hooks inherited from DANFETexto40. getNumColumns supplies the length of the '=' rule lines drawn
 * by detalheTitulos. adicionarDetalhe prints each det element as a code/description line and a
 * unit/quantity/price line, plus an optional extra-info line.
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.ParseException;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DANFETexto50 extends DANFETexto40 {

	public DANFETexto50(Document doc, DirectPrinterInterface printer, String qrCode, Map<String, Object> extras, String logoImg) {
		super(doc, printer, qrCode, extras, logoImg);
	}
	
	@Override
	protected void detalheTitulos() {
		printLine(StrUtils.concatLeft("=", getNumColumns(), "="), 12, 1);
		printLine(" # | CODIGO | DESCRICAO  ", 14, 1);
		printLine("   UN.  | QTD.  |   VL.UNIT(R$)|       VL.ITEM(R$)", 14, 1);
		printLine(StrUtils.concatLeft("=", getNumColumns(), "="), 12, 1);	
	}	

	@Override
	protected void adicionarDetalhe(int Prod_ID, Element detEl) throws ParseException {
		// The item number is zero-padded to three digits, so 7 becomes "007"; values above 999
		// simply print longer.
		String Prod_Count     = String.format("%03d", Prod_ID);
		String Prod_Codigo    = XmlUtils.getTagValue(detEl, "prod/cProd");
		String Prod_Descricao = XmlUtils.getTagValue(detEl, "prod/xProd");
		Prod_Descricao = Prod_Descricao.substring(0, Math.min(Prod_Descricao.length(), 35));
		printLine(Prod_Count + " " + StrUtils.concatRight(Prod_Codigo, " ", 8) + " " + StrUtils.concatRight(Prod_Descricao, " ", 22), 12, 1);
		
		String Prod_Unidade     = XmlUtils.getTagValue(detEl, "prod/uCom");
		// The decimal point becomes a comma, and the result is cut to 9 characters, the width
		// given to concatLeft for this column, so "1234.567890" turns into "1234,5678".
		String Prod_Quantidade  = XmlUtils.getTagValue(detEl, "prod/qCom").replace(".", ",");
		if( Prod_Quantidade.length() > 9 ) Prod_Quantidade = Prod_Quantidade.substring(0, 9);
		// The unit price and the item total are parsed and reformatted with 2 decimals; a
		// ParseException is not caught here and reaches the caller.
		String Prod_Valor       = BRUtils.formatarNumero( BRUtils.converterNumero(XmlUtils.getTagValue(detEl, "prod/vUnCom")), 2);
		String Prod_Total       = BRUtils.formatarNumero( BRUtils.converterNumero(XmlUtils.getTagValue(detEl, "prod/vProd")), 2);
		printLine(" " + StrUtils.concatRight(Prod_Unidade, " ", 6) + " " + StrUtils.concatLeft(Prod_Quantidade,9," ") + "  " + StrUtils.concatLeft(Prod_Valor,13," ")  + "  " + StrUtils.concatLeft(Prod_Total,16," ") , 12, 1);
		
		String Prod_InfAd = XmlUtils.getTagValue(detEl, "infAdProd");
		if( !StrUtils.isNullOrEmpty(Prod_InfAd) ){
			printLine(Prod_InfAd, 12, 1);
		}		
	}

	@Override
	protected int getNumColumns() {
		return 50;
	}
}
