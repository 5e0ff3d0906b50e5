/*
 * Prints an NFC-e auxiliary document as plain text lines on a DirectPrinterInterface, reading
 * every value from the authorized NFe DOM passed in. execute prints fixed sections in order, from
 * header and items through totals, payments, messages, customer and QR code, to a footer that cuts
 * the paper. All output goes through printLine, which splits on line breaks, wraps at
 * getNumColumns, pads for alignment and picks a font size. Subclasses supply the column width and
 * the layout of the item heading and each item row.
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

/**
 * Classe para imprimir um DANFE usando um DirectPrinterInterface.
 *
 */
public abstract class DANFETexto {
	/**
	 * Font sizes handed to printText; printLine sends any value other than the header and title
	 * sizes as FONTE_TEXTO.
	 */
	protected final static int FONTE_TEXTO = 12;
	protected final static int FONTE_CABECALHO = 14;
	protected final static int FONTE_TITULO = 16;
	/**
	 * Column headings available to subclasses for their item heading.
	 */
	protected final static String[] DETALHE_CAMPOS_TITULOS = {"ITEM", "CODIGO", "DESCRICAO", "UNIDADE", "QUANTIDADE","VALOR UNITARIO", "VALOR ITEM"};
	/**
	 * Alignment codes matching printLine's cases: 2 centers, 3 right-aligns, and 1 or any other
	 * value prints without padding.
	 */
	protected final static int ALIGN_LEFT = 1;
	protected final static int ALIGN_CENTER = 2;
	protected final static int ALIGN_RIGTH = 3;

	private DirectPrinterInterface tPrinter;
	private Document doc;
	private String qrCode;
	/**
	 * Optional extras; only the RODAPE_TEXTO entry is read, and the map may be null.
	 */
	private Map<String,Object> extras;

	public DANFETexto(Document doc, DirectPrinterInterface printer, String qrCode, Map<String, Object> extras) {
		this.tPrinter = printer;
		this.doc = doc;
		this.qrCode = qrCode;
		this.extras = extras;
	}

	/**
	 * Sections are printed in this call order; rodape goes last because it cuts the paper.
	 */
	public void execute() throws Exception {
		cabecalho();
		detalheTitulos();
		detalheItens();
		detalheResumo();
		formasPagamento();
		mensagemTributosTotais();
		mensagemInteresseContribuinte();
		mensagemFiscal();
		dadosConsumidor();
		qrCode();
		rodape();
	}

	private void mensagemInteresseContribuinte() {
		// Each of the two additional-information texts is printed only when present, after a blank
		// line.
		String infCpl = XmlUtils.getTagValue(doc, "NFe/infNFe/infAdic/infCpl");
		if(!StrUtils.isNullOrEmpty(infCpl)) {
			this.printLine("", FONTE_TEXTO, ALIGN_LEFT);
			this.printLine(infCpl, FONTE_TITULO, ALIGN_CENTER);
		}
		
		String infAdFisco = XmlUtils.getTagValue(doc, "NFe/infNFe/infAdic/infAdFisco");
		if(!StrUtils.isNullOrEmpty(infAdFisco)) {
			this.printLine("", FONTE_TEXTO, ALIGN_LEFT);
			this.printLine(infAdFisco, FONTE_TITULO, ALIGN_CENTER);
		}
	}
	
	private void mensagemTributosTotais() {
		String vTotTrib = XmlUtils.getTagValue(doc, "infNFe/total/ICMSTot/vTotTrib");
		if(!StrUtils.isNullOrEmpty(vTotTrib)) {
			this.printLine("", FONTE_TEXTO, ALIGN_LEFT);
			// A value that BRUtils.converterNumero cannot parse prints a stack trace and skips the
			// tax line, but both blank lines are still printed.
			try {
				this.printLine("Informação dos Tributos Totais Incidentes (Lei Federal 12.741 /2012): R$ " + BRUtils.formatarNumero(BRUtils.converterNumero(vTotTrib), 2), FONTE_TEXTO, ALIGN_RIGTH);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			this.printLine("", FONTE_TEXTO, ALIGN_LEFT);
		}
	}
	
	protected void cabecalho() {
		this.printLine("NFC-e", FONTE_TITULO, ALIGN_CENTER);
		String emitNOME = XmlUtils.getTagValue(doc, "NFe/infNFe/emit/xNome");
		this.printLine(emitNOME, FONTE_TITULO, ALIGN_CENTER);
		String emitCNPJ = XmlUtils.getTagValue(doc, "NFe/infNFe/emit/CNPJ");
		String emitIE = XmlUtils.getTagValue(doc, "NFe/infNFe/emit/IE");
		this.printLine("CNPJ: " + emitCNPJ + " IE: " + emitIE, FONTE_TITULO, ALIGN_CENTER);
		// The trailing line break makes printLine emit an extra blank line after this text.
		this.printLine("DANFE NFC-e - Documento Auxiliar da Nota Fiscal Eletrônica para Consumidor Final\n", FONTE_TEXTO, ALIGN_LEFT);
		this.printLine("Nao permite aproveitamento de credito de ICMS", FONTE_TEXTO, ALIGN_LEFT);
	}
	
	protected int detalheItens() throws Exception {
		/* IMPRIME A PARTE DO MEIO DO DETALHE */
		NodeList itens = doc.getElementsByTagName("det"); /* Get item list */
		// Items are numbered from 1 in document order; the number of det elements found anywhere
		// in the document is returned.
		for (int i = 0; i < itens.getLength(); i++) {
			Element det = (Element) itens.item(i);
			adicionarDetalhe(i + 1, det);
		}
		return itens.getLength();
	}

	protected abstract void adicionarDetalhe(int item, Element det) throws Exception;
	protected abstract void detalheTitulos() throws Exception;

	private void detalheResumo() {
		// Sums prod/vProd of every det; a non-numeric value here, or in vDesc or vNF, makes
		// Double.parseDouble throw and stops execute. For items of 10.00 and 5.50 the subtotal is
		// 15.5, printed with two decimals.
		double subTotal = 0;
		NodeList itens = doc.getElementsByTagName("det"); /* Get item list */
		for (int i = 0; i < itens.getLength(); i++) {
			Element det = (Element) itens.item(i);
			String vProd = XmlUtils.getTagValue(det, "prod/vProd");
			subTotal += Double.parseDouble(vProd);
		}
		// Separator row of dashes as wide as the line.
		this.printLine(StrUtils.concatLeft("-", this.getNumColumns(), "-"), FONTE_TEXTO, ALIGN_LEFT);
		int qtd = itens.getLength();
		double vDesc = Double.parseDouble(XmlUtils.getTagValue(doc, "total/ICMSTot/vDesc"));
		double vNF = Double.parseDouble(XmlUtils.getTagValue(doc, "total/ICMSTot/vNF"));
		// Each value is padded to 18 characters by concatLeft so the right-aligned amounts line
		// up.
		this.printLine("QUANTIDADE DE ITENS: " + StrUtils.concatLeft(String.valueOf(qtd), 18, " "), FONTE_TEXTO, ALIGN_RIGTH);
		this.printLine("SUB-TOTAL DA NOTA: " + StrUtils.concatLeft(BRUtils.formatarNumero(subTotal, 2), 18, " "), FONTE_TEXTO, ALIGN_RIGTH);
		this.printLine("DESCONTOS: " + StrUtils.concatLeft(BRUtils.formatarNumero(vDesc, 2), 18, " "), FONTE_TEXTO, ALIGN_RIGTH);
		this.printLine("VALOR TOTAL DA NOTA: " + StrUtils.concatLeft(BRUtils.formatarNumero(vNF, 2), 18, " "), FONTE_TEXTO, ALIGN_RIGTH);
	}

	/**
	 * Maps tPag codes to labels; a code not in the map is printed on its own, while 03 prints as
	 * 03-Cartão de Crédito.
	 */
	private final static Map<String, String> formasPagamento = new TreeMap<String, String>();
	static {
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
		NodeList itens = doc.getElementsByTagName("pag");
		// Without pag elements the whole section, heading included, is omitted.
		if(itens.getLength() == 0) return;

		this.printLine("FORMA DE PAGAMENTO: " + StrUtils.concatLeft("", 18, " "), FONTE_TEXTO, ALIGN_RIGTH);
		for (int i = 0; i < itens.getLength(); i++) {
			Element pag = (Element) itens.item(i);
			String Pag_Tipo = XmlUtils.getTagValue(pag, "tPag");
			if(formasPagamento.containsKey(Pag_Tipo))
				Pag_Tipo += "-" + formasPagamento.get(Pag_Tipo);
			String Pag_Valor = BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(pag, "vPag")), 2);
			this.printLine(Pag_Tipo + ": R$ " + Pag_Valor, FONTE_TEXTO, ALIGN_RIGTH);
		}
	}
	
	/*
	 * ##################################################### DANFE Informações sobre o documento
	 *####################################################
	 */
	protected void mensagemFiscal()  {
		String nNF = XmlUtils.getTagValue(doc, "NFe/infNFe/ide/nNF");
		String serie = XmlUtils.getTagValue(doc, "NFe/infNFe/ide/serie");
		// dhEmi is parsed by DateUtils.getDate and reprinted as day/month/year with time.
		String dhEmi = DateUtils.format(DateUtils.getDate(XmlUtils.getTagValue(doc, "NFe/infNFe/ide/dhEmi")), "dd/MM/yyyy HH:mm:ss");
		this.printLine("Número: " + nNF + " Série: " + serie, FONTE_TITULO, ALIGN_CENTER);
		this.printLine("Data de Emissão: " + dhEmi, FONTE_TITULO, ALIGN_CENTER);
		String chNFe = XmlUtils.getTagValue(doc, "protNFe/infProt/chNFe");
		this.printLine("", FONTE_TEXTO, ALIGN_LEFT);
		this.printLine("CHAVE DE ACESSO:", FONTE_TEXTO, ALIGN_CENTER);
		// Spaces are inserted from the end backwards so earlier offsets stay valid: a 44-digit key
		// gets spaces at 40, 36, down to 4, giving eleven groups of four, and a 10-character text
		// gives "12 3456 7890", leaving the short group first.
		StringBuilder chNFeFmt = new StringBuilder();
		chNFeFmt.append(chNFe);
		// agrupa a chave em blocos de 4 digitos
		for(int i = chNFe.length()-4; i > 0; i = i - 4) {
			chNFeFmt.insert(i, " ");
		}
		this.printLine(chNFeFmt.toString(), FONTE_TEXTO, ALIGN_CENTER);
	}
	private void dadosConsumidor() {
		this.printLine("", FONTE_TEXTO, ALIGN_LEFT);
		this.printLine("CONSUMIDOR", FONTE_TEXTO, ALIGN_CENTER);
		String linha1 = "";
		// CNPJ, CPF and foreign id each replace linha1, so when several are present the last
		// checked wins: foreign id over CPF over CNPJ.
		String Dest_CNPJ = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/CNPJ");
		if(!StrUtils.isNullOrEmpty(Dest_CNPJ))
			linha1 = "CNPJ: " + Dest_CNPJ;

		String Dest_CPF = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/CPF");
		if(!StrUtils.isNullOrEmpty(Dest_CPF))
			linha1 = "CPF: " + Dest_CPF;

		String Dest_idEstrangeiro = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/idEstrangeiro");
		if(!StrUtils.isNullOrEmpty(Dest_idEstrangeiro))
			linha1 = "Is. Estrangeiro: " + Dest_idEstrangeiro;

		String Dest_Nome = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/xNome");
		// The name is appended after a space; with no document present, linha1 becomes the name
		// with a leading space.
		if(!StrUtils.isNullOrEmpty(Dest_Nome))
			linha1 += " " + Dest_Nome;

		// Only when neither a document nor a name exists is the unidentified-consumer text
		// printed.
		if(StrUtils.isNullOrEmpty(linha1))
			linha1 = "CONSUMIDOR NÃO IDENTIFICADO";
		this.printLine(linha1, FONTE_TEXTO, ALIGN_CENTER);

		String Dest_UF = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/enderDest/UF");
		String Dest_Municipio = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/enderDest/xMun");
		
		String Dest_Logradouro = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/enderDest/xLgr");
		String Dest_Numero = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/enderDest/nro");
		String Dest_Complemento = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/enderDest/xCpl");
		
		// The address line is printed only when both UF and municipality are present; optional
		// street, number and complement each end in ", ", giving for example "xLgr, nro, xCpl,
		// xMun - UF".
		if(!StrUtils.isNullOrEmpty(Dest_UF) && !StrUtils.isNullOrEmpty(Dest_Municipio)) {
			StringBuilder linha2 = new StringBuilder();
			if(!StrUtils.isNullOrEmpty(Dest_Logradouro)) {
				linha2.append(Dest_Logradouro);
				linha2.append(", ");
			}
			if(!StrUtils.isNullOrEmpty(Dest_Numero)) {
				linha2.append(Dest_Numero);
				linha2.append(", ");
			}
			if(!StrUtils.isNullOrEmpty(Dest_Complemento)) {
				linha2.append(Dest_Complemento);
				linha2.append(", ");
			}
			linha2.append(Dest_Municipio);
			linha2.append(" - ");
			linha2.append(Dest_UF);
			this.printLine(linha2.toString(), FONTE_TEXTO, ALIGN_LEFT);
		}
	}
	private void qrCode() throws NumberFormatException, L2Exception {
		this.printLine("Consulta via leitor de QrCode", FONTE_TEXTO, ALIGN_CENTER);
		// Prints the caller-supplied QR code text at 100 by 100, then the authorization protocol
		// and receipt time from protNFe.
		this.tPrinter.printQrCode(this.qrCode, 100, 100);
		String nProt = XmlUtils.getTagValue(doc, "protNFe/infProt/nProt");
		Date dhRecbto = DateUtils.getDate(XmlUtils.getTagValue(doc, "protNFe/infProt/dhRecbto"));
		this.printLine("Protocolo de autorização:",FONTE_TEXTO, ALIGN_CENTER);
		this.printLine(nProt + " " + DateUtils.format(dhRecbto, "dd/MM/yyyy HH:mm:ss"), FONTE_TEXTO, ALIGN_CENTER);
	}
	private void rodape() {
		// The footer text is taken through String.valueOf, so any object type is accepted.
		if(this.extras != null && this.extras.get("RODAPE_TEXTO") != null) {
			String s = String.valueOf(this.extras.get("RODAPE_TEXTO"));
			if(!StrUtils.isNullOrEmpty(s)) {
				this.printLine(s, FONTE_TEXTO, ALIGN_CENTER);
			}
		}
		// Splitting "\n\n" with limit -1 yields three empty segments, so three blank lines are fed
		// before the paper is cut.
		this.printLine("\n\n", FONTE_TEXTO, ALIGN_LEFT);
		this.tPrinter.cortarPapel(true);
	}

	/**
	 *
	 * @param text
	 * @param tipoFonte
	 *            FONTE_TEXTO, FONTE_CABECALHO ou FONTE_TITULO
	 * @param textAlign
	 *            1 - Align Left, 2 - Align Center, 3 - Align Right
	 */
	protected void printLine(String text, int tipoFonte, int textAlign) {
		// Null text prints nothing.
		if(text == null) return;
		if(text.contains("\n")) {
			// Limit -1 keeps empty segments, so "A\n" prints "A" and then a blank line; each
			// segment is processed again for wrapping and alignment.
			String[] ss = text.split("\n", -1);
			for (String linha : ss) {
				this.printLine(linha, tipoFonte, textAlign);
			}
			return;
		} else if(text.length() > this.getNumColumns()) {
			// Overlong text is cut at the column width and the rest recursed on: with 48 columns a
			// 100-character text prints as 48, 48 and 4 characters, and getNumColumns must be
			// positive for this to end.
			this.printLine(text.substring(0, this.getNumColumns()), tipoFonte, textAlign);
			this.printLine(text.substring(this.getNumColumns()), tipoFonte, textAlign);
			return;
		}
		switch (textAlign) { 
		case 2:
			// Centering pads only on the left: with 48 columns "NFC-e" gets (48 - 5) / 2 = 21
			// spaces.
			int spaceLeft = (this.getNumColumns() - text.length()) / 2;
			text = StrUtils.concatLeft("", spaceLeft, " ") + text;
			break;
		case 3:
			// Right alignment pads the text to the full width.
			text = StrUtils.concatLeft(text, this.getNumColumns(), " ");
			break;
		}
		// Every line ends with a newline; only the font size differs between cases.
		switch (tipoFonte) {
		case FONTE_CABECALHO:
			tPrinter.printText(text + "\n", null, FONTE_CABECALHO, true, false, true);
			break;
		case FONTE_TITULO:
			tPrinter.printText(text + "\n", null, FONTE_TITULO, true, false, true);
			break;
		default:
			tPrinter.printText(text + "\n", null, FONTE_TEXTO, true, false, true);
			break;
		}
	}

	/**
	 * Printable characters per line, used for wrapping, centering, right alignment and the
	 * separator row.
	 */
	protected abstract int getNumColumns();
}
