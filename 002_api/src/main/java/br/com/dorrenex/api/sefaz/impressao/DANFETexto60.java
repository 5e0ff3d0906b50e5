/*
 * Prints the product-item section of a text receipt for a 60-column printer by overriding the
 * heading, per-item and width hooks of DANFETexto; DANFETexto64 extends it. The heading is a '-'
 * rule of getNumColumns() length followed by two title lines. Each item then yields two
 * fixed-layout lines plus an optional infAdProd line.
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.ParseException;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DANFETexto60 extends DANFETexto {
	
	public DANFETexto60(Document doc, DirectPrinterInterface printer, String qrCode, Map<String, Object> extras, String logoImg) {
		super(doc, printer, qrCode, extras, logoImg);
	}

	@Override
	protected void detalheTitulos() {
		printLine(StrUtils.concatLeft("-", getNumColumns(), "-"), 12, 1);
		printLine(" # | CODIGO | DESCRICAO  ", 14, 1);
		printLine("     UN.   |     QTD.     |    VL. UNIT(R$) | VALOR ITEM(R$)", 14, 1);
	}

	@Override
	protected void adicionarDetalhe(int Prod_ID, Element detEl) throws ParseException {
		String Prod_Count     = String.format("%03d", Prod_ID);
		String Prod_Codigo    = XmlUtils.getTagValue(detEl, "prod/cProd");
		String Prod_Descricao = XmlUtils.getTagValue(detEl, "prod/xProd");
		// The description is limited to 25 characters, fewer than the width of 40 passed to
		// concatRight.
		Prod_Descricao = Prod_Descricao.substring(0, Math.min(Prod_Descricao.length(), 25));
		printLine(Prod_Count + " " + StrUtils.concatRight(Prod_Codigo, " ", 10) + " " + StrUtils.concatRight(Prod_Descricao, " ", 40), 12, 1);
		
		String Prod_Unidade     = XmlUtils.getTagValue(detEl, "prod/uCom");
		// The quantity uses a comma as its decimal mark and is cut to 10 characters, its column
		// width, so "2.0000" becomes "2,0000" and stays whole.
		String Prod_Quantidade  = XmlUtils.getTagValue(detEl, "prod/qCom").replace(".", ",");
		if( Prod_Quantidade.length() > 10 ) Prod_Quantidade = Prod_Quantidade.substring(0, 10);
		String Prod_Valor       = BRUtils.formatarNumero( BRUtils.converterNumero(XmlUtils.getTagValue(detEl, "prod/vUnCom")), 2);
		String Prod_Total       = BRUtils.formatarNumero( BRUtils.converterNumero(XmlUtils.getTagValue(detEl, "prod/vProd")), 2);
		printLine("  "  + StrUtils.concatRight(Prod_Unidade, " ", 8)    + " " + StrUtils.concatLeft(Prod_Quantidade,10," ") + "  " + StrUtils.concatLeft(Prod_Valor,15," ")  + "  " + StrUtils.concatLeft(Prod_Total,20," ") , 12, 1);
		
		String Prod_InfAd = XmlUtils.getTagValue(detEl, "infAdProd");
		// The free-text additional info is printed on its own line only when the element has a
		// non-empty value.
		if( !StrUtils.isNullOrEmpty(Prod_InfAd) ){
			printLine(Prod_InfAd, 12, 1);
		}		
	}

	@Override
	protected int getNumColumns() {
		return 60;
	}
}
