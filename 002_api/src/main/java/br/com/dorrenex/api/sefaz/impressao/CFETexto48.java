/*
 * Prints the product section of a 48-column CFe receipt by overriding the 40-column layout's
 * column titles, item lines and column count. Each item takes two printed lines read from the
 * item's prod tags, plus one line for infAdProd when it is present.
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.ParseException;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFETexto48 extends CFETexto40 {
	public CFETexto48(Document xml, DirectPrinterInterface printer, Map<String,Object> info_textual, String caminho_logo) {
		super(xml,  printer, info_textual, caminho_logo);
	}
	
	/**
	 * Imprimir os TITULOS das colunas de produtos/servicos,
	 * entre duas linhas separadoras
	 */

	@Override
	protected void detalheTitulos()
	{
		//Desenhar a primeira linha
		printLine(StrUtils.concatLeft("=",this.getNumColumns(),"="), 12, 1);		
		//Desenhar linhas de titulos
		printLine(" # | CODIGO | DESCRICAO  " , 14, 1);
		printLine("   UN.  | QTD.  |  VL.UNIT(R$)|      VL.ITEM(R$)", 14, 1);
		printLine( StrUtils.concatLeft("=",this.getNumColumns(),"=") , 12, 1);
	}
	
	
	/**
	 * Adiciona uma linha na secao de produtos
	 */
	@Override
	protected void adicionarDetalhe(int Prod_NItem, Element item) throws ParseException
	{
		// Zero-pads the item number to three digits, so item 7 prints as 007.
		String Prod_Count = String.format("%03d", Prod_NItem);
		String Prod_Codigo = XmlUtils.getTagValue(item, "prod/cProd");
		
		//Descricao do produtos
		String Prod_Descricao = XmlUtils.getTagValue(item, "prod/xProd");
		
		// Caps the description at 35 characters before padding, so a 50-character description is
		// cut to 35.
		Prod_Descricao = Prod_Descricao.substring(0, Math.min(Prod_Descricao.length(), 35));
		// When the code fits in 8 characters and the description in 22, this line is 3+1+8+1+22 =
		// 35 characters wide.
		printLine(	Prod_Count+" "+StrUtils.concatRight(Prod_Codigo, " ", 8)+" "+StrUtils.concatRight(Prod_Descricao, " ", 22) ,
					12, 1);
		String Prod_Unidade = XmlUtils.getTagValue(item, "prod/uCom");
		String Prod_Quantidade = XmlUtils.getTagValue(item, "prod/qCom");
		// The comma swap keeps the length, so the 9-character cap still applies. For example,
		// 12.3456789 becomes 12,345678.
		Prod_Quantidade = Prod_Quantidade.replace(".", ",");
		if(Prod_Quantidade.length() > 9)
			Prod_Quantidade = (Prod_Quantidade.substring(0, 9));
		String Prod_Valor =
				BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(item, "prod/vUnCom")),2);

		String Prod_Total =
				BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(item, "prod/vProd")),2);
		
		// When each value fits its width, the line fills all 48 columns: 1+6+1+9+2+12+2+15.
		printLine( " "+StrUtils.concatRight(Prod_Unidade," ", 6)+" "+StrUtils.concatLeft(Prod_Quantidade, 9, " ") +
				"  "+StrUtils.concatLeft(Prod_Valor,12," ")+
				"  "+StrUtils.concatLeft(Prod_Total, 15, " "), 12, 1);
		String Prod_InfAd = XmlUtils.getTagValue(item, "infAdProd");
		if(!StrUtils.isNullOrEmpty(Prod_InfAd)) {
			printLine(Prod_InfAd , 12, 1);
		}
	}
	
	@Override
	protected int getNumColumns()
	{ 
		// The separator lines in detalheTitulos use this width, so each one prints 48 '='
		// characters.
		return 48;
	}
}
