package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.ParseException;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Classe que contem metodos para imprimir o cupom de 40 colunas
 * Métodos sobrescritos
 * - <code>detalheTitulos</code>
 * - <code>adicionarDetalhe</code>
 * @see CFETexto
 * @see CFETexto48
 * 
 */
public class CFETexto40 extends CFETexto {
	
	/**
	 * Construtor
	 * @param xml document do CFe
	 * @param printer Objeto para impressão
	 * @param info_textual Dados complementares utilizados por quem chamou
	 * @param caminho_logo Caminho do arquivo de imagem do logo do emitente
	 */
	public CFETexto40(Document xml, DirectPrinterInterface printer , Map<String,Object> info_textual, String caminho_logo) {
		// Passes everything unchanged to CFETexto; this class only changes the item-table layout
		// and the width.
		super(xml,printer,info_textual,caminho_logo);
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
		printLine("# | CODIGO     | QTD  | UN |    VL UN R$" , 14, 1);
		printLine(" DESCRICAO      |(VL TR R$)*| VL ITEM R$" , 14, 1);
		printLine( StrUtils.concatLeft("=",this.getNumColumns(),"=") , 12, 1);
	}
		
	/**
	 * Adiciona uma linha na secao de produtos
	 */
	@Override
	protected void adicionarDetalhe(int Prod_NItem, Element item) throws ParseException
	{
		//Descricao do produtos
		String Prod_Descricao = XmlUtils.getTagValue(item, "prod/xProd");
		
		// The description limit follows the column count. At 40 columns it keeps at most 20
		// characters.
		Prod_Descricao = Prod_Descricao.substring(0, Math.min(Prod_Descricao.length(), this.getNumColumns()-20));
		
		// Zero-pads the item number to three digits, so 7 prints as "007". Numbers above 999 print
		// wider.
		String Prod_N = String.format("%03d", Prod_NItem);
		
		String Prod_Codigo = XmlUtils.getTagValue(item, "prod/cProd");
		
		String Prod_Un = XmlUtils.getTagValue(item, "prod/uCom");
		
		String Prod_Qtd = XmlUtils.getTagValue(item, "prod/qCom");
		// Cuts the quantity to seven characters to match the 7-wide quantity field below. This
		// truncates rather than rounds: "1.23456789" becomes "1.23456".
		if(Prod_Qtd.length() > 7)
			Prod_Qtd = (Prod_Qtd.substring(0, 7));
		// Swaps the decimal point for the Brazilian comma. The length stays the same.
		Prod_Qtd = Prod_Qtd.replace(".", ",");
		
		String valorUnitario = BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(item, "prod/vUnCom")),2);
		// vItem12741 fills the parenthesized tax column when it has a value. Otherwise the column
		// stays blank.
		String valorItem = XmlUtils.getTagValue(item, "imposto/vItem12741");
		if(!StrUtils.isNullOrEmpty(valorItem))
			valorItem = BRUtils.formatarNumero(BRUtils.converterNumero(valorItem),2);
		else
			valorItem = "";
		String valorProduto = BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(item, "prod/vProd")),2);
		String valorDesconto =  BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(item, "prod/vDesc")),2);
		String valorOutro =  BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(item, "prod/vOutro")),2);
		String valorDescRateado =  BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(item, "prod/vRatDesc")),2);
		String valorAcresRateado =  BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(item, "prod/vRatAcr")),2);
		String valorDeduzirISSQN =  BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(item, "prod/vDeducISSQN")),2);
		String valorBC =  BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(item, "prod/vBC")),2);
		
		// Widths 3+12+1+7+1+3+1+8 add up to 36 when no field is longer than its width.
		printLine(Prod_N + StrUtils.concatRight(Prod_Codigo, " ", 12) +
				" " + StrUtils.concatLeft(Prod_Qtd,7, " ") +
				" " + StrUtils.concatRight(Prod_Un, " ", 3) +
				" " + StrUtils.concatLeft(valorUnitario,8, " ")
				, 12, 1);		
		printLine(StrUtils.concatRight(Prod_Descricao, " ", 20)+
				"(" +StrUtils.concatLeft(valorItem,8, " ")+ ")"
				+ StrUtils.concatLeft(valorProduto,10, " ")				  
				, 12, 1);
		// infAdProd is read directly under the item, not under prod. It prints unpadded on its own
		// line only when present.
		String Prod_InfAd = XmlUtils.getTagValue(item, "infAdProd");
		if(!StrUtils.isNullOrEmpty(Prod_InfAd)) {
			printLine(Prod_InfAd , 12, 1);
		}
	}
	
	@Override
	protected int getNumColumns()
	{ 
		// Also sets the width of the "=" separators drawn around the titles.
		return 40;
	}
}
