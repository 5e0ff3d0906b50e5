/*
 * Renders an NFC-e XML document as a plain-text receipt on a direct printer. execute runs a fixed
 * sequence of sections. Each section reads values from the DOM through XmlUtils paths and emits
 * them through printLine, which splits, wraps, aligns and sizes each line against getNumColumns.
 * Subclasses supply the column width, the item header and the per-item layout. The extras map can
 * replace the item header (DETALHE_TITULO) and the item lines (DETALHE_ITEM), and can add footer
 * text (RODAPE_TEXTO).
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class DANFETexto extends BaseText {

	protected static final String[] DETALHE_CAMPOS_TITULOS = { "ITEM", "CODIGO", "DESCRICAO", "UNIDADE", "QUANTIDADE", "VALOR UNITARIO", "VALOR ITEM"
	};

	private DirectPrinterInterface tPrinter;
	private Document doc;
	private String qrCode;
	private Map<String, Object> extras;
	private String logoImg;
	/**
	 * The infNFe versao attribute, read once in the constructor; formasPagamento uses it to choose
	 * which payment tag name to look up.
	 */
	private String versao;

	public DANFETexto(Document doc, DirectPrinterInterface printer, String qrCode, Map<String, Object> extras, String logoImg)
	{
		this.tPrinter = printer;
		this.doc = doc;
		this.qrCode = qrCode;
		this.extras = extras;
		this.logoImg = logoImg;
		this.versao = XmlUtils.getTagAttribute(doc, "infNFe", "versao");
	}

	/**
	 * Sections print in this order. A null extras is replaced by an empty map.
	 */
	public void execute() throws Exception {
		// This runs before any section because the header choice below and detalheItens call
		// containsKey on extras directly.
		if (extras == null) {
			extras = new TreeMap<String, Object>();
		}
		this.topo();
		this.cabecalho();
		// A DETALHE_TITULO entry replaces the subclass header completely and is printed as one
		// left-aligned line in font 14.
		if (extras.containsKey("DETALHE_TITULO")) {
			printLine(String.valueOf(extras.get("DETALHE_TITULO")), 14, 1);
		} else {
			this.detalheTitulos();
		}
		this.detalheItens();
		this.detalheResumo();
		this.formasPagamento();
		this.mensagemTributosTotais();
		this.mensagemInteresseContribuinte();
		this.mensagemFiscal();
		this.dadosConsumidor();
		this.qrCode();
		this.rodape();
	}

	protected void topo() {
		// The logo is printed only when a non-empty value was given to the constructor.
		if (!StrUtils.isNullOrEmpty(logoImg)) {
			tPrinter.printImage(logoImg, true);
		}

	}

	/**
	 * infCpl and infAdFisco are printed independently, each preceded by a blank line and centred
	 * in font 16, so either one may be absent.
	 */
	private void mensagemInteresseContribuinte() {
		String infCpl = XmlUtils.getTagValue(doc, "NFe/infNFe/infAdic/infCpl");
		if(!StrUtils.isNullOrEmpty(infCpl)) {
			printLine("", 12, 1);
			printLine(infCpl, 16, 2);
		}
		
		String infAdFisco = XmlUtils.getTagValue(doc, "NFe/infNFe/infAdic/infAdFisco");
		if (!StrUtils.isNullOrEmpty(infAdFisco)) {
			printLine("", 12, 1);
			printLine(infAdFisco, 16, 2);
		}
	}

	private void mensagemTributosTotais() {
		String vTotTrib = XmlUtils.getTagValue(doc, "infNFe/total/ICMSTot/vTotTrib");
		if (!StrUtils.isNullOrEmpty(vTotTrib)) {
			printLine("", 12, 1);
			try {
				// If converterNumero throws ParseException, the exception is only logged, and the
				// closing blank line below still prints.
				printLine("Informação dos Tributos Totais Incidentes (Lei Federal 12.741 /2012): R$ " + BRUtils.formatarNumero(BRUtils.converterNumero(vTotTrib), 2), 12, 3);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			printLine("", 12, 1);
		}
	}

	protected void cabecalho() {

		// emitente
		printLine("NFC-e", 16, 2);
		String emitNOME = XmlUtils.getTagValue(doc, "NFe/infNFe/emit/xNome");
		printLine(emitNOME, 16, 2);

		String emitCNPJ = XmlUtils.getTagValue(doc, "NFe/infNFe/emit/CNPJ");
		String emitIE = XmlUtils.getTagValue(doc, "NFe/infNFe/emit/IE");
		String emitEndxLgr = XmlUtils.getTagValue(doc, "NFe/infNFe/emit/enderEmit/xLgr");
		String emitEndnro = XmlUtils.getTagValue(doc, "NFe/infNFe/emit/enderEmit/nro");
		String emitEndxBairro = XmlUtils.getTagValue(doc, "NFe/infNFe/emit/enderEmit/xBairro");
		String emitEndxMun = XmlUtils.getTagValue(doc, "NFe/infNFe/emit/enderEmit/xMun");
		String emitEndUF = "";

		// If the cUF lookup throws, emitEndUF stays empty, and the city line ends with a bare "-".
		try {
			String cUF = XmlUtils.getTagValue(doc, "NFe/infNFe/ide/cUF");
			emitEndUF = BRUtils.getUfSigla(cUF);
		} catch (L2Exception e) {
			e.printStackTrace();
		}

		StringBuilder sb = new StringBuilder();
		// Number and district are appended only together with the street. For example: "Rua A, 12,
		// Centro, Cidade-SP".
		if (!StrUtils.isNullOrEmpty(emitEndxLgr)) {
			sb.append(emitEndxLgr).append(", ");
			sb.append(emitEndnro).append(", ");
			sb.append(emitEndxBairro).append(", ");
		}

		if (!StrUtils.isNullOrEmpty(emitEndxMun)) {
			sb.append(emitEndxMun).append("-").append(emitEndUF);
		}

		if(sb.length()>0) {
			printLine(sb.toString(), 16, 2);
		}

		printLine("CNPJ: " + emitCNPJ + " IE: " + emitIE, 16, 2);

		printLine("DANFE NFC-e - Documento Auxiliar da Nota Fiscal Eletrônica para Consumidor Final\n", 12, 1);

		String tpEmis = XmlUtils.getTagValue(doc, "tpEmis");
		// tpEmis "9" adds a contingency notice; mensagemFiscal checks the same condition and
		// prints the notice again further down.
		if ("9".equals(tpEmis)) {
			printLine("EMITIDA EM CONTINGÊNCIA\nPendente de autorização\n", 12, 2);
		}

		printLine("Nao permite aproveitamento de credito de ICMS", 12, 1);
	}

	protected int detalheItens() throws Exception {
		// Items are taken in document order and numbered from 1. The method returns the item
		// count.
		NodeList itens = (NodeList) doc.getElementsByTagName("det");
		if (extras.containsKey("DETALHE_ITEM")) {
			String linhaFormato = String.valueOf(extras.get("DETALHE_ITEM"));
			for (int i = 0; i < itens.getLength(); i++) {
				Element det = (Element) itens.item(i);
				// In this path each item is rendered by adicionarDetalheCustom using the
				// DETALHE_ITEM format string instead of the subclass layout.
				adicionarDetalheCustom(i + 1, det, linhaFormato);
			}
		} else {
			for (int i = 0; i < itens.getLength(); i++) {
				Element det = (Element) itens.item(i);
				adicionarDetalhe(i + 1, det);
			}
		}
		return itens.getLength();
	}

	protected abstract void adicionarDetalhe(int i, Element det) throws Exception;

	protected abstract void detalheTitulos() throws Exception;

	private void detalheResumo() {
		// The subtotal is recomputed from the vProd of every det rather than read from the totals.
		// For example, items of 10.50 and 4.25 give 14.75.
		double subTotal = .0;
		NodeList itens = (NodeList) doc.getElementsByTagName("det");
		for (int i = 0; i < itens.getLength(); i++) {
			Element det = (Element) itens.item(i);
			String vProd = XmlUtils.getTagValue(det, "prod/vProd");
			subTotal += Double.parseDouble(vProd);
		}
		printLine(StrUtils.concatLeft("-", getNumColumns(), "-"), 12, 1);
		int qtd = itens.getLength();
		// Double.parseDouble needs vDesc and vNF present and written with a dot decimal.
		double vDesc = Double.parseDouble(XmlUtils.getTagValue(doc, "total/ICMSTot/vDesc"));
		double vNF = Double.parseDouble(XmlUtils.getTagValue(doc, "total/ICMSTot/vNF"));

		printLine("QUANTIDADE DE ITENS: " + StrUtils.concatLeft(String.valueOf(qtd), 18, " "), 12, 3);
		printLine("SUB-TOTAL DA NOTA: " + StrUtils.concatLeft(BRUtils.formatarNumero(subTotal, 2), 18, " "), 12, 3);
		printLine("DESCONTOS: " + StrUtils.concatLeft(BRUtils.formatarNumero(vDesc, 2), 18, " "), 12, 3);
		printLine("VALOR TOTAL DA NOTA: " + StrUtils.concatLeft(BRUtils.formatarNumero(vNF, 2), 18, " "), 12, 3);
	}

	private static final Map<String, String> formasPagamento;
	static {
		formasPagamento = new TreeMap<String, String>();
		formasPagamento.put("01", "Dinheiro");
		formasPagamento.put("02", "Cheque");
		formasPagamento.put("03", "Cartão de Crédito");
		formasPagamento.put("04", "Cartão de Débito");
		formasPagamento.put("05", "Crédito Loja");
		formasPagamento.put("10", "Vale Alimentação");
		formasPagamento.put("11", "Vale Refeição");
		formasPagamento.put("12", "Vale Presente");
		formasPagamento.put("13", "Vale Combustível");
		formasPagamento.put("99", "Outros");
	}

	private void formasPagamento() throws ParseException {
		// Version "3.10" reads "pag" elements; any other version reads "detPag".
		NodeList itens = doc.getElementsByTagName(versao.equals("3.10") ? "pag" : "detPag");
		if(itens.getLength()==0) {
			return;
		}
		
		printLine("FORMA DE PAGAMENTO: " + StrUtils.concatLeft("", 18, " "), 12, 3);

		for (int i = 0; i < itens.getLength(); i++) {
			Element pag = (Element) itens.item(i);

			String Pag_Tipo = XmlUtils.getTagValue(pag, "tPag");
			// Known codes get their label appended, for example "03" becomes "03-Cartão de
			// Crédito". Unknown codes print as they are.
			if (formasPagamento.containsKey(Pag_Tipo)) {
				Pag_Tipo = Pag_Tipo + "-" + formasPagamento.get(Pag_Tipo);
			}

			String Pag_Valor = XmlUtils.getTagValue(pag, "vPag");
			Pag_Valor = BRUtils.formatarNumero(BRUtils.converterNumero(Pag_Valor), 2);

			printLine(Pag_Tipo + ": R$ " + Pag_Valor, 12, 3);
		}

		Number vTroco = BRUtils.converterNumero(XmlUtils.getTagValue(doc, "pag/vTroco"));
		// Change is printed only when pag/vTroco converts to a positive number.
		if (vTroco.doubleValue() > 0) {
			String Troco_Valor = BRUtils.formatarNumero(vTroco, 2);
			printLine("TROCO: R$ " + Troco_Valor, 12, 3);
		}

	}

	protected void mensagemFiscal() {
		String nNF = XmlUtils.getTagValue(doc, "NFe/infNFe/ide/nNF");
		String serie = XmlUtils.getTagValue(doc, "NFe/infNFe/ide/serie");
		// The dhEmi value is parsed by DateUtils and printed as day/month/year with the time.
		String dhEmi = DateUtils.format(DateUtils.getDate(XmlUtils.getTagValue(doc, "NFe/infNFe/ide/dhEmi")), "dd/MM/yyyy HH:mm:ss");

		String tpEmis = XmlUtils.getTagValue(doc, "tpEmis");
		if ("9".equals(tpEmis)) {
			printLine("EMITIDA EM CONTINGÊNCIA\nPendente de autorização\n", 12, 2);
		}

		printLine("Número: " + nNF + " Série: " + serie, 16, 2);
		printLine("Data de Emissão: " + dhEmi, 16, 2);

		String chNFe = XmlUtils.getTagValue(doc, "protNFe/infProt/chNFe");
		// Without an authorisation protocol, the key comes from the infNFe Id attribute with every
		// "NFe" occurrence removed.
		if (chNFe == null) {
			chNFe = XmlUtils.getTagAttribute(doc, "NFe/infNFe", "Id");
			chNFe = chNFe.replace("NFe", "");
		}

		printLine("", 12, 1);
		printLine("CHAVE DE ACESSO:", 12, 2);
		StringBuilder chNFeFmt = new StringBuilder();
		chNFeFmt.append(chNFe);
		// Spaces are inserted from the end so that earlier indices stay valid. For a 44-digit key,
		// the loop inserts at 40, 36 … 4, giving eleven groups of four.
		for (int i = chNFe.length() - 4; i > 0; i -= 4) {
			chNFeFmt.insert(i, " ");
		}
		printLine(chNFeFmt.toString(), 12, 2);
	}


	private void dadosConsumidor() {
		printLine("", 12, 1);

		printLine("CONSUMIDOR", 12, 2);
		String linha1 = "";

		// The identifiers are checked in order, and each one found overwrites the previous one, so
		// CPF beats CNPJ and idEstrangeiro beats both. The name is then appended.
		String Dest_CNPJ = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/CNPJ");
		if (!StrUtils.isNullOrEmpty(Dest_CNPJ)) {
			linha1 = "CNPJ: " + Dest_CNPJ;
		}

		String Dest_CPF = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/CPF");
		if (!StrUtils.isNullOrEmpty(Dest_CPF)) {
			linha1 = "CPF: " + Dest_CPF;
		}

		String Dest_idEstrangeiro = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/idEstrangeiro");
		if (!StrUtils.isNullOrEmpty(Dest_idEstrangeiro)) {
			linha1 = "Is. Estrangeiro: " + Dest_idEstrangeiro;
		}

		String Dest_Nome = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/xNome");
		if (!StrUtils.isNullOrEmpty(Dest_Nome)) {
			linha1 += " " + Dest_Nome;
		}

		// The fallback applies only when no identifier and no name were found. A name alone yields
		// " Name" with a leading space.
		if (StrUtils.isNullOrEmpty(linha1)) {
			linha1 = "CONSUMIDOR NÃO IDENTIFICADO";
		}
		printLine(linha1, 12, 2);

		String Dest_UF = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/enderDest/UF");
		String Dest_Municipio = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/enderDest/xMun");

		String Dest_Logradouro = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/enderDest/xLgr");
		String Dest_Numero = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/enderDest/nro");
		String Dest_Complemento = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/enderDest/xCpl");

		// The address line is printed only when both UF and city exist; street, number and
		// complement are optional and comma-joined.
		if (StrUtils.isNullOrEmpty(Dest_UF) || StrUtils.isNullOrEmpty(Dest_Municipio)) {
			return;
		}

		StringBuilder linha2 = new StringBuilder();
		if (!StrUtils.isNullOrEmpty(Dest_Logradouro)) {
			linha2.append(Dest_Logradouro);
			linha2.append(", ");
		}

		if (!StrUtils.isNullOrEmpty(Dest_Numero)) {
			linha2.append(Dest_Numero);
			linha2.append(", ");
		}

		if (!StrUtils.isNullOrEmpty(Dest_Complemento)) {
			linha2.append(Dest_Complemento);
			linha2.append(", ");
		}

		linha2.append(Dest_Municipio);
		linha2.append(" - ");
		linha2.append(Dest_UF);

		printLine(linha2.toString(), 12, 1);
	}

	private void qrCode() throws NumberFormatException, L2Exception {

		printLine("Consulta via leitor de QrCode", 12, 2);
		// The QR code is printed at 100 by 100 whether or not the note has an authorisation
		// protocol.
		tPrinter.printQrCode(qrCode, 100, 100);

		String nProt = XmlUtils.getTagValue(doc, "protNFe/infProt/nProt");
		// dhRecbto is parsed before the nProt check, but it is only printed when nProt is
		// non-empty.
		Date dhRecbto = DateUtils.getDate(XmlUtils.getTagValue(doc, "protNFe/infProt/dhRecbto"));

		if (!StrUtils.isNullOrEmpty(nProt)) {
			printLine("Protocolo de autorização:", 12, 2);
			printLine(nProt + " " + DateUtils.format(dhRecbto, "dd/MM/yyyy HH:mm:ss"), 12, 2);
		}
	}

	private void rodape() {
		// Footer text is centred. After it, "\n\n" splits into three empty lines before the paper
		// is cut.
		if (extras != null && extras.get("RODAPE_TEXTO") != null) {
			String s = String.valueOf(extras.get("RODAPE_TEXTO"));
			if (!StrUtils.isNullOrEmpty(s)) {
				printLine(s, 12, 2);
			}
		}

		printLine("\n\n", 12, 1);

		tPrinter.cortarPapel(true);
	}

	/**
	 * Null text is ignored. Embedded newlines split into separate lines, trailing empty pieces
	 * included.
	 */
	@Override
	protected void printLine(String text, int tipoFonte, int textAlign) {
		if (text == null) {
			return;
		}

		// The split limit of -1 keeps trailing empty pieces. For example, "A\nB\n" prints "A", "B"
		// and a blank line.
		if (text.contains("\n")) {
			String[] ss = text.split("\n", -1);
			for (String linha : ss) {
				printLine(linha, tipoFonte, textAlign);
			}
			return;
		}

		// Long text is chunked recursively at the width. For example, 95 characters at 40 columns
		// print as lines of 40, 40 and 15.
		if (text.length() > getNumColumns()) {
			printLine(text.substring(0, getNumColumns()), tipoFonte, textAlign);
			printLine(text.substring(getNumColumns()), tipoFonte, textAlign);
			return;
		}

		// Alignment 1 leaves the text as it is; 2 centres it; 3 pads it with concatLeft to the
		// full width. Any other value falls through unchanged.
		switch (textAlign) {
		case 1:
			break;
		case 2:
			// Centring example: 10 characters at 40 columns get (40-10)/2 = 15 leading spaces.
			int spaceLeft = (getNumColumns() - text.length()) / 2;
			text = StrUtils.concatLeft("", spaceLeft, " ") + text;
			break;
		case 3:
			text = StrUtils.concatLeft(text, getNumColumns(), " ");
			break;
		}

		// Sizes 14 and 16 pass through; any other tipoFonte prints in size 12.
		switch (tipoFonte) {
		case 14:
			tPrinter.printText(text + "\n", null, 14, true, false, true);
			break;
		case 16:
			tPrinter.printText(text + "\n", null, 16, true, false, true);
			break;
		case 12:
		default:
			tPrinter.printText(text + "\n", null, 12, true, false, true);
			break;
		}
	}

	/**
	 * The width here sets wrapping, centring and the divider lines.
	 */
	protected abstract int getNumColumns();
}
