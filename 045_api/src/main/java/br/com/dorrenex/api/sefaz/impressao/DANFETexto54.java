package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.ParseException;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DANFE em texto para impressoras de 54 colunas.
 */
public class DANFETexto54 extends DANFETexto40 {

	public DANFETexto54(final Document doc, final DirectPrinterInterface printer, final String fileNameProps, final Map<String, Object> cfg, final String pathLogo){
		super(doc, printer, fileNameProps, cfg, pathLogo);
	}

	@Override
	protected void detalheTitulos() {
		desenharSeparador(true);
		// These headers must stay aligned with the field widths used in adicionarDetalhe.
		printLine("#|CODIGO |DESC             |QTD|UN|VL.UN R$|VL ITEM R$", 14, 1);
		desenharSeparador(true);		
	}

	@Override
	protected void adicionarDetalhe(final int num, final Element item) throws ParseException {
		final String codigo = textLimit(XmlUtils.getTagValue(item, "prod/cProd"), 7);
		final String descricao = textLimit(XmlUtils.getTagValue(item, "prod/xProd"), 18);
		final String un = textLimit(XmlUtils.getTagValue(item, "prod/uCom"),2);
		// The decimal point becomes a comma before truncation to 4 characters (never inside the
		// integer part), so "12.500" prints as "12,5".
		final String qCom = XmlUtils.getTagValue(item, "prod/qCom").replace(".",",");
		final int qComInt = qCom.indexOf(',') < 0 ? qCom.length() : qCom.indexOf(',');
		final String qtda = textLimit(qCom, Math.max(4, qComInt));
		final String valorUnitario = BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(item, "prod/vUnCom")), 2);
		final String total = BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(item, "prod/vProd")),2);
		// The widths add up to 54 (2+7+1+18+4+3+2+7+1+9), matching getNumColumns. Shorter values
		// are padded on the left; an item number above 99 or a longer amount takes extra columns.
		printLine(String.format("%02d%7s %18s%4s%3s X%7s %9s", num, codigo, descricao, qtda, un, valorUnitario, total), 12, 1);
		final String infAdProd = XmlUtils.getTagValue(item, "infAdProd");
		if(!StrUtils.isNullOrEmpty(infAdProd)){
			printLine(infAdProd, 12, 1);
		}
	}

	/**
	 * Cuts the string to at most size characters. Shorter strings are returned unchanged.
	 */
	private String textLimit(final String str, final int size) {
		String rt = str;
		if(rt.length() > size){
			rt = rt.substring(0,size);
		}
		return rt;
	}
	@Override
	protected int getNumColumns() {
		return 54;
	}
}
