/*
 * Lays out the item table for 80 columns, with each item on a single line and the fields separated
 * by pipes. The fields are read from the item element's prod children, as in the 64-column
 * variant. An optional infAdProd line is added below the item line.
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
public class DANFETexto80 extends DANFETexto {
	
	public DANFETexto80(Document doc, DirectPrinterInterface printer, String qrCode, Map<String, Object> extras, String logoImg) {
		super(doc, printer, qrCode, extras, logoImg);
	}
	
	@Override
	protected void detalheTitulos() {
		this.desenharSeparador(false);
		// The header fields are 3, 9, 30, 5, 7, 10 and 10 characters wide, plus 6 pipes, which
		// makes 80. These are the same widths adicionarDetalhe uses.
		printLine(" # |CODIGO   |DESCRICAO                     |UNID.|   QTD.|V.UNIT(R$)|V.ITEM(R$)", FONTE_CABECALHO, ALIGN_LEFT);
	}

	@Override
	protected void adicionarDetalhe(int i, Element det) throws ParseException {
		
		//qCom    : Quantidade do produto
		//vUnCom  : Valor unitário de comercialização
		//vProd   : Valor total bruto dos produtos ou serviços
		
		String Prod_Count = String.format("%03d", i);
		
		String Prod_Codigo = XmlUtils.getTagValue(det, "prod/cProd");
		String Prod_Descricao = XmlUtils.getTagValue(det, "prod/xProd");
		// Cut to 25 characters even though its column is 30 wide, so the last 5 positions of that
		// column are only padding.
		Prod_Descricao = Prod_Descricao.substring(0, Math.min(Prod_Descricao.length(), 25));
		
		String Prod_Unidade = XmlUtils.getTagValue(det, "prod/uCom");
		// Only the decimal point becomes a comma, so "2.5000" becomes "2,5000". Its length then
		// matters for the 7-character cap below.
		String Prod_Quantidade = XmlUtils.getTagValue(det, "prod/qCom").replace(".", ",");
		// Truncates rather than rounds to fit the 7-wide QTD. column, so "12,34567" prints as
		// "12,3456".
		if (Prod_Quantidade.length() > 7) Prod_Quantidade = Prod_Quantidade.substring(0, 7);
		// A value that converterNumero cannot parse raises the ParseException declared by this
		// method.
		String Prod_Valor = BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(det, "prod/vUnCom")),2);
		String Prod_Total = BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(det, "prod/vProd")),2);
		
		// Imprime a linha
		printLine(Prod_Count + "|" +
				StrUtils.concatRight(Prod_Codigo, " ", 9) + "|" +
				StrUtils.concatRight(Prod_Descricao, " ", 30) + "|" +
				StrUtils.concatRight(Prod_Unidade, " ", 5) + "|" +
				StrUtils.concatLeft (Prod_Quantidade, 7, " ") + "|" +
				StrUtils.concatLeft (Prod_Valor, 10, " ") + "|" +
				StrUtils.concatLeft (Prod_Total, 10, " "), FONTE_TEXTO, ALIGN_LEFT);
		
		// The extra product text goes on its own line, and only when present.
		String Prod_InfAd = XmlUtils.getTagValue(det, "infAdProd");
		
		if (!StrUtils.isNullOrEmpty(Prod_InfAd)) {
			printLine(Prod_InfAd, FONTE_TEXTO, ALIGN_LEFT);
		}
    }

	@Override
	protected int getNumColumns() {
		return 80;
	}
	
}
