/*
 * Renders an electronic fiscal receipt (CF-e SAT) from its XML document as plain text lines on a
 * direct printer. The execute method prints the sections in a fixed order: the issuer header, the
 * consumer, the items, the totals, the payments, the messages and the footer. The footer carries
 * the access key, a barcode and a QR code, and then the paper is cut. Each section reads its
 * values from the shared Document and sends text through printLine, which wraps, aligns and picks
 * the font. Subclasses supply the item rows, the column titles and the column width.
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

public abstract class CFETexto {
	
	/**
	 * Font codes that printLine checks and passes unchanged to printText; any other value falls
	 * back to FONTE_TEXTO.
	 */
	protected static final int FONTE_TEXTO = 12;
	protected static final int FONTE_CABECALHO = 14;
	protected static final int FONTE_TITULO = 16;
	
	protected static final String[] DETALHE_CAMPOS_TITULOS = {"ITEM", "CODIGO", "DESCRICAO", "UNIDADE", "QUANTIDADE", "VALOR UNITARIO", "VALOR ITEM"};
	
	/**
	 * ALIGN_LEFT has no case in printLine, so left-aligned text is printed without padding.
	 */
	protected static final int	ALIGN_LEFT		= 1;
	protected static final int	ALIGN_CENTER	= 2;
	protected static final int	ALIGN_RIGTH		= 3;

	
	/**
	 * Output sink for every text line, the barcode, the QR code and the paper cut.
	 */
	private DirectPrinterInterface tPrinter;
	private Document doc;
	/**
	 * Optional settings, which may be null; only the "RODAPE_TEXTO" key is read, in rodape.
	 */
	private Map<String, Object> extras;
	
	public CFETexto(Document doc, DirectPrinterInterface printer, Map<String, Object> extras) {
		this.tPrinter = printer;
		this.doc = doc;
		this.extras = extras;
	}
	
	/**
	 * Sections print top to bottom in this order, so reordering these calls reorders the receipt;
	 * rodape must stay last because it cuts the paper.
	 */
	public void execute() throws Exception {
		cabecalho();
		dadosConsumidor();
		detalheTitulos();
		detalheItens();
		detalheResumo();
		formasPagamento();
		mensagemFiscal();
		dadosEntrega();
		mensagemInteresseContribuinte();
		mensagemTributosTotais();
		rodape();
	}
	
	/**
	 * Prints nothing unless both the state (UF) and the municipality are present. Street, number
	 * and complement are optional, and each one is followed by ", ", so "Rua A", "10" with
	 * "Campinas"/"SP" gives "Rua A, 10, Campinas - SP".
	 */
	protected void dadosEntrega() {
		String Dest_UF = XmlUtils.getTagValue(doc, "CFe/infCFe/dest/enderDest/UF");
		String Dest_Municipio = XmlUtils.getTagValue(doc, "CFe/infCFe/dest/enderDest/xMun");
		String Dest_Logradouro = XmlUtils.getTagValue(doc, "CFe/infCFe/dest/enderDest/xLgr");
		String Dest_Numero = XmlUtils.getTagValue(doc, "CFe/infCFe/dest/enderDest/nro");
		String Dest_Complemento = XmlUtils.getTagValue(doc, "CFe/infCFe/dest/enderDest/xCpl");
		if (StrUtils.isNullOrEmpty(Dest_UF) || StrUtils.isNullOrEmpty(Dest_Municipio)) {
			return;
		} else {
			StringBuilder linha2 = new StringBuilder();
			if (!StrUtils.isNullOrEmpty(Dest_Logradouro)) {
				linha2.append(Dest_Logradouro);
				linha2.append(", ");;
			}
			if (!StrUtils.isNullOrEmpty(Dest_Numero)) {
				linha2.append(Dest_Numero);
				linha2.append(", ");;
			}
			if (!StrUtils.isNullOrEmpty(Dest_Complemento)) {
				linha2.append(Dest_Complemento);
				linha2.append(", ");;
			}
			linha2.append(Dest_Municipio);
			linha2.append(" - ");
			linha2.append(Dest_UF);
			printLine(linha2.toString(), FONTE_TEXTO, ALIGN_LEFT);
		}
	}

	/**
	 * Each message is printed only when present, after a blank line, in the title font and
	 * centred.
	 */
	private void mensagemInteresseContribuinte() {
		String infCpl = XmlUtils.getTagValue(doc, "CFe/infCFe/infAdic/infCpl");
		if (!StrUtils.isNullOrEmpty(infCpl)) {
			printLine("", FONTE_TEXTO, ALIGN_LEFT);
			printLine(infCpl, FONTE_TITULO, ALIGN_CENTER);
		}
		String infAdFisco = XmlUtils.getTagValue(doc, "CFe/infCFe/infAdic/infAdFisco");
		if (!StrUtils.isNullOrEmpty(infAdFisco)) {
			printLine("", FONTE_TEXTO, ALIGN_LEFT);
			printLine(infAdFisco, FONTE_TITULO, ALIGN_CENTER);
		}
	}

	/**
	 * If the amount fails to parse, the stack trace is printed and the amount line is skipped, but
	 * both blank lines are still printed.
	 */
	private void mensagemTributosTotais() {
		String vTotTrib = XmlUtils.getTagValue(doc, "CFe/infCFe/total/vCFeLei12741");
		if (!StrUtils.isNullOrEmpty(vTotTrib)) {
			printLine("", FONTE_TEXTO, ALIGN_LEFT);
			try {
				printLine("Informação dos Tributos Totais Incidentes (Lei Federal 12.741 /2012): R$ "+BRUtils.formatarNumero(BRUtils.converterNumero(vTotTrib), 2), FONTE_TEXTO, ALIGN_RIGTH);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			printLine("", FONTE_TEXTO, ALIGN_LEFT);
		}
		
	}

	protected void cabecalho() {
		String emitFant = XmlUtils.getTagValue(doc, "CFe/infCFe/emit/xFant");
		String emitNOME = XmlUtils.getTagValue(doc, "CFe/infCFe/emit/xNome");
		String emitCNPJ = XmlUtils.getTagValue(doc, "CFe/infCFe/emit/CNPJ");
		String emitIE = XmlUtils.getTagValue(doc, "CFe/infCFe/emit/IE");
		String emitIM = XmlUtils.getTagValue(doc, "CFe/infCFe/emit/IM");
		String nCFe = XmlUtils.getTagValue(doc, "CFe/infCFe/ide/nCFe");
		// An environment type of "2" marks a test receipt: the extract number is shown as zeros
		// and a "= T E S T E =" banner is added.
		String tpAmb = XmlUtils.getTagValue(doc, "CFe/infCFe/ide/tpAmb");
		if ("2".equals(tpAmb)) {
			nCFe = "000000";
		}

		printLine(emitFant, FONTE_TITULO, ALIGN_CENTER);
		printLine(emitNOME, FONTE_TITULO, ALIGN_CENTER);
		printLine("CNPJ " + emitCNPJ, FONTE_TITULO, ALIGN_CENTER);
		printLine("IE " + emitIE, FONTE_TITULO, ALIGN_CENTER);
		printLine("IM " + emitIM, FONTE_TITULO, ALIGN_CENTER);
		// Full-width dash rule built with the subclass column count.
		printLine(StrUtils.concatLeft("-", getNumColumns(), "-"), FONTE_TEXTO, ALIGN_LEFT);
		printLine("EXTRATO No. " + nCFe, FONTE_TEXTO, ALIGN_CENTER);
		printLine("CUPOM FISCAL ELETRÔNICO - SAT", FONTE_TEXTO, ALIGN_CENTER);
		if ("2".equals(tpAmb)) {
			printLine("= T E S T E =", FONTE_TITULO, ALIGN_CENTER);
		}
		printLine(StrUtils.concatLeft("-", getNumColumns(), "-"), FONTE_TEXTO, ALIGN_LEFT);
	}
	
	
	/**
	 * Items are visited in document order and numbered from 1. The return value is the number of
	 * "det" elements found.
	 */
	protected int detalheItens() throws Exception {
		NodeList itens = doc.getElementsByTagName("det");

		for (int i = 0; i < itens.getLength(); i++) {
			Element det = (Element) itens.item(i);
			adicionarDetalhe(i + 1, det);

		}
		return itens.getLength();
	}
	
	protected abstract void adicionarDetalhe(int numero, Element det) throws Exception;
	
	protected abstract void detalheTitulos() throws Exception ;
	
	/**
	 * Gross total is the sum of each item's vProd. Item discounts (vDesc) are subtracted and other
	 * charges (vOutro) are added into one signed net.
	 */
	private void detalheResumo() {
		double totalBruto = 0.0;
		double descontosAcrescimos = 0.0;
		
		NodeList itens = doc.getElementsByTagName("det");
		for (int i = 0; i < itens.getLength(); i++) {
			Element det = (Element) itens.item(i); 
			String vProd = XmlUtils.getTagValue(det, "prod/vProd");
			totalBruto+=Double.parseDouble(vProd); 
			
			String vDesc = XmlUtils.getTagValue(det, "prod/vDesc");
			if(!StrUtils.isNullOrEmpty(vDesc)) {
				// getDouble turns a missing or empty value into 0.
				descontosAcrescimos-=getDouble(vDesc);
			}
			
			String vOutro = XmlUtils.getTagValue(det, "prod/vOutro");
			if(!StrUtils.isNullOrEmpty(vOutro)) {
				descontosAcrescimos+=getDouble(vOutro);
			}
			
		}
		
		printLine(StrUtils.concatLeft("-", getNumColumns(), "-"), FONTE_TEXTO, ALIGN_LEFT);
		double descontoSubtotal = getDouble(XmlUtils.getTagValue(doc, "total/vDescSubtot"));
		double acrescimoSubtotal = getDouble(XmlUtils.getTagValue(doc, "total/vAcresSubtot"));
		double totalCupom = getDouble(XmlUtils.getTagValue(doc, "total/vCFe"));
		
		printLine("Total bruto dos itens "+StrUtils.concatLeft(BRUtils.formatarNumero(totalBruto, 2), 18, " "), FONTE_TEXTO, ALIGN_RIGTH);
		// Only the magnitude is printed, and the sign is chosen separately; a net of exactly zero
		// is printed with "-". For example, vDesc 1.50 and vOutro 0.50 give -1.00, shown as "-"
		// followed by 1.00.
		printLine("Total de descontos/acréscimos sobre os itens "+(descontosAcrescimos>0.00 ? "+":"-")+" "+StrUtils.concatLeft(BRUtils.formatarNumero(Math.abs(descontosAcrescimos), 2), 18, " "), FONTE_TEXTO, ALIGN_RIGTH);
		// Subtotal surcharge and discount lines appear only when positive.
		if (acrescimoSubtotal > 0) {
			printLine("Acréscimo sobre subtotal "+StrUtils.concatLeft(BRUtils.formatarNumero(acrescimoSubtotal, 2), 18, " "), FONTE_TEXTO, ALIGN_RIGTH);
		}
		if (descontoSubtotal > 0) {
			printLine("Desconto sobre subtotal "+StrUtils.concatLeft(BRUtils.formatarNumero(descontoSubtotal, 2), 18, " "), FONTE_TEXTO, ALIGN_RIGTH);
		}
		printLine("TOTAL R$ "+StrUtils.concatLeft(BRUtils.formatarNumero(totalCupom, 2), 18, " "), FONTE_TEXTO, ALIGN_RIGTH);
	}
	
	/**
	 * Returns 0.00 for null or empty text; any other text must parse as a Java double or
	 * parseDouble throws NumberFormatException.
	 */
	private double getDouble(String txt) {
		if (!StrUtils.isNullOrEmpty(txt)) {
			return Double.parseDouble(txt);
		}
		return 0.00;
	}
	
	/**
	 * Maps payment method codes to labels for display; codes missing from the map are printed as
	 * the bare code.
	 */
	private static final Map<String, String> formasPagamento;
    static
    {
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
		NodeList itens = doc.getElementsByTagName("MP");
		// With no MP elements the whole block is skipped, including the change (troco) line.
		if (itens.getLength()==0) {
			return;
		}
		printLine("FORMA DE PAGAMENTO: "+StrUtils.concatLeft("", 18, " "), FONTE_TEXTO, ALIGN_RIGTH);
		for (int i = 0; i < itens.getLength(); i++) {
			Element pag = (Element) itens.item(i);

			String Pag_Tipo =  XmlUtils.getTagValue(pag, "cMP");
			if (formasPagamento.containsKey(Pag_Tipo)) {
				// A known code is shown as code plus label, for example "03" becomes "03-Cartão de
				// Crédito".
				Pag_Tipo += "-"+formasPagamento.get(Pag_Tipo);
			}
			String Pag_Valor = BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(pag,  "vMP")), 2);
			printLine(Pag_Tipo+": R$ "+Pag_Valor, FONTE_TEXTO, ALIGN_RIGTH);
		}
		Number vTroco = BRUtils.converterNumero(XmlUtils.getTagValue(doc,  "pgto/vTroco"));
		String Troco_Valor = BRUtils.formatarNumero(vTroco, 2);
		printLine("TROCO: R$ "+Troco_Valor, FONTE_TEXTO, ALIGN_RIGTH);
	}

	
	protected void mensagemFiscal() {
		printLine("", FONTE_TEXTO, ALIGN_LEFT);
	}

	/**
	 * When both CNPJ and CPF are present they are appended one after the other. When neither is
	 * present the name line ends with the unidentified-consumer text, after any name.
	 */
	private void dadosConsumidor() {
		String linha1 = "CPF/CNPJ do Consumidor: ";
		String linha2 = "Razão Social/Nome: ";
		String Dest_CNPJ = XmlUtils.getTagValue(doc, "CFe/infCFe/dest/CNPJ");
		if (!StrUtils.isNullOrEmpty(Dest_CNPJ)) {
			linha1 += Dest_CNPJ;
		}
		String Dest_CPF = XmlUtils.getTagValue(doc, "CFe/infCFe/dest/CPF");
		if (!StrUtils.isNullOrEmpty(Dest_CPF)) {
			linha1 += Dest_CPF;
		}
		String Dest_Nome = XmlUtils.getTagValue(doc, "CFe/infCFe/dest/xNome");
		if (!StrUtils.isNullOrEmpty(Dest_Nome)) {
			linha2 += Dest_Nome;
		}
		if (StrUtils.isNullOrEmpty(Dest_CNPJ) && StrUtils.isNullOrEmpty(Dest_CPF)) {
			linha2 += "CONSUMIDOR NÃO IDENTIFICADO";
		}
		printLine(linha1, FONTE_TEXTO, ALIGN_LEFT);
		printLine(linha2, FONTE_TEXTO, ALIGN_LEFT);
	}
	
    /**
     * The QR payload joins these fields with "|" in this order: access key digits, date and time
     * run together, total, buyer document, signature. CNPJ is preferred over CPF, and an empty
     * string is used when neither exists.
     */
    private void qrCode() throws NumberFormatException, L2Exception {
		String qrCodeAssinatura = XmlUtils.getTagValue(doc, "CFe/infCFe/ide/assinaturaQRCODE");
		String cpfCnpjAdquirente = XmlUtils.getTagValue(doc, "CFe/infCFe/dest/CNPJ");
		if (StrUtils.isNullOrEmpty(cpfCnpjAdquirente)) {
			cpfCnpjAdquirente = XmlUtils.getTagValue(doc, "CFe/infCFe/dest/CPF");
		}
		if (StrUtils.isNullOrEmpty(cpfCnpjAdquirente)) {
			cpfCnpjAdquirente = "";
		}
		String chCFe = StrUtils.somenteNumeros(XmlUtils.getTagAttribute(doc, "CFe/infCFe", "Id"));
		String dtEmiss = XmlUtils.getTagValue(doc, "CFe/infCFe/ide/dEmi");
		String hrEmiss = XmlUtils.getTagValue(doc, "CFe/infCFe/ide/hEmi");
		String valorTotal = XmlUtils.getTagValue(doc, "CFe/infCFe/total/vCFe");
		
		String qrCode = chCFe + "|" + dtEmiss + hrEmiss + "|" + valorTotal + "|" + cpfCnpjAdquirente + "|" + qrCodeAssinatura;
		
		printLine("", FONTE_TEXTO, ALIGN_CENTER);
		tPrinter.printQrCode(qrCode, 100, 100);
		
		String nProt = XmlUtils.getTagValue(doc, "protNFe/infProt/nProt");
		Date dhRecbto = DateUtils.getDate(XmlUtils.getTagValue(doc, "protNFe/infProt/dhRecbto"));

		// The authorisation protocol lines are printed only when a protocol number exists.
		if (!StrUtils.isNullOrEmpty(nProt)) {
			printLine("Protocolo de autorização:", FONTE_TEXTO, ALIGN_CENTER);
			printLine(nProt + " " + DateUtils.format(dhRecbto, "dd/MM/yyyy HH:mm:ss"), FONTE_TEXTO, ALIGN_CENTER);
		}
		
	}
	
	private void rodape() throws NumberFormatException, L2Exception {
		StringBuilder chaveAcesso = new StringBuilder();
		
		String chCFe =  StrUtils.somenteNumeros(XmlUtils.getTagAttribute(doc, "CFe/infCFe", "Id"));
		chaveAcesso.append(chCFe);
		// groups the access key in blocks of four digits, breaking the line after the sixth block
		for (int i = 10; i > 0; i--) {
			if(i==6) {
				chaveAcesso.insert(i * 4, "\n");
			}else {
				chaveAcesso.insert(i * 4, "  ");
			}
		}

		
		String dtEmiss = XmlUtils.getTagValue(doc, "CFe/infCFe/ide/dEmi");
		String hrEmiss = XmlUtils.getTagValue(doc, "CFe/infCFe/ide/hEmi");
		
		// Date and time are joined without a separator before DateUtils parses them.
		Date dhEmissao =  DateUtils.getDate(dtEmiss +  hrEmiss);
		
		String nserieSAT = XmlUtils.getTagValue(doc, "CFe/infCFe/ide/nserieSAT");
		
		
		// Dots are inserted after the third and sixth characters, for example "900004019" becomes
		// "900.004.019". The serial must have at least six characters, or substring throws.
		nserieSAT =nserieSAT.substring(0,3)+ "."+nserieSAT.substring(3,6)+ "."+nserieSAT.substring(6);
		
		printLine("SAT No. " + nserieSAT, FONTE_TEXTO, ALIGN_CENTER);
		printLine(DateUtils.format(dhEmissao, "dd/MM/yyyy") + " - " + DateUtils.format(dhEmissao, "HH:mm:ss"), FONTE_TEXTO, ALIGN_CENTER);
		printLine("", FONTE_TEXTO, ALIGN_LEFT);
		printLine(chaveAcesso.toString(), FONTE_TEXTO, ALIGN_CENTER);
		printLine("", FONTE_TEXTO, ALIGN_LEFT);
		
		// Barcode and QR code come after the printed key, each separated by a blank line.
		codigoBarras(chCFe);
		printLine("", FONTE_TEXTO, ALIGN_LEFT);
		qrCode();
		
		// Custom footer text comes from extras and is printed only when non-empty after
		// String.valueOf.
		if (extras!=null && extras.get("RODAPE_TEXTO")!=null) {
			String s = String.valueOf(extras.get("RODAPE_TEXTO"));
			if (!StrUtils.isNullOrEmpty(s)) {
				printLine(s, FONTE_TEXTO, ALIGN_CENTER);
			}
		}
		
		printLine("\n\n", FONTE_TEXTO, ALIGN_LEFT);
		
		// Cutting is the final step, so any output added after this call would land on the next
		// receipt.
		tPrinter.cortarPapel(true);
		
	}

	private void codigoBarras(String chCFe) {
		tPrinter.printCode128(chCFe, 50);
	}
	
	protected abstract int getNumColumns();

	
	/**
	 * Null text prints nothing. Embedded line breaks are split and each piece is printed on its
	 * own. Text longer than the column count is cut at that width and the remainder is handled
	 * again, so a 100-character line with 48 columns prints as 48, 48 and 4 characters.
	 */
	protected void printLine(String text, int tipoFonte, int textAlign) {
		
		if (text==null) {
			return;
		}
		
		if (text.contains("\n")) {
			for (String linha : text.split("\n")) {
				printLine(linha, tipoFonte, textAlign);
			}
			return;
		}		
		if (text.length()>getNumColumns()) {
			printLine(text.substring(0, getNumColumns()), tipoFonte, textAlign);
			printLine(text.substring(getNumColumns()), tipoFonte, textAlign);
			return;
		}
		switch (textAlign) {
			case ALIGN_CENTER: {
				// Centring pads only on the left with half the free space, rounded down: 10
				// characters in 48 columns get 19 spaces.
				int spaceLeft = (getNumColumns()-text.length())/2;
				text = StrUtils.concatLeft("", spaceLeft, " ") + text;
				break;
			}
			case ALIGN_RIGTH:{
				// Right alignment hands the text and the full column count to StrUtils.concatLeft,
				// with a space as the fill.
				text = StrUtils.concatLeft(text, getNumColumns(), " ");
				break;	
			}		
		}
		
		switch (tipoFonte) {
			case FONTE_CABECALHO: {
				// Every font case appends a newline and passes the same flag values, so the font
				// code is the only argument that changes.
				tPrinter.printText(text + "\n", null, FONTE_CABECALHO, true, false, true);
				break;
			}
			case FONTE_TITULO: {
				tPrinter.printText(text + "\n", null, FONTE_TITULO, true, false, true);
				break;
			}
			case FONTE_TEXTO:
			default: {
				tPrinter.printText(text + "\n", null, FONTE_TEXTO, true, false, true);
				break;
			}
		}
	}
	
}
