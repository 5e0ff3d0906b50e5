/*
 * Turns a SAT electronic fiscal coupon XML document into a printed text receipt. `execute` checks
 * the root element name and then runs either the cancellation layout or the sale layout. Both
 * layouts call header, consumer and footer sections in a fixed order. Those sections read values
 * through `getTagValue`/`getTagAttribute`, which prefix the path with the root tag that
 * `getCancelamento` found. All text goes through `printLine`, which splits lines on newlines,
 * wraps them at `getNumColumns`, aligns them and sends them to the printer. Subclasses supply the
 * width, the item column titles and the per-item lines.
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

public abstract class CFETexto extends BaseText {

    /**
     * Column titles that subclasses can use when printing their item header.
     */
    protected static final String[] DETALHE_CAMPOS_TITULOS = new String[] { "ITEM", "CODIGO", "DESCRICAO", "UNIDADE",
	    "QUANTIDADE", "VALOR UNITARIO", "VALOR ITEM" };
    private DirectPrinterInterface tPrinter;
    private Document doc;
    private Map<String, Object> extras;
    private String logoImg;

    /**
     * Stays null until the first `getCancelamento` call, which then caches the root-element check.
     */
    private Boolean cancelamento = null;

    /**
     * Reads the root element name once and compares it to "CFeCanc" ignoring case. Every prefixed
     * tag lookup depends on this, so `doc` must be set before any section runs.
     */
    private boolean getCancelamento() {
	if (cancelamento == null) {
	    String mainTagName = doc.getDocumentElement().getNodeName();
	    cancelamento = mainTagName.equalsIgnoreCase("CFeCanc");
	}
	return cancelamento;
    }

    /**
     * `extras` may be null: the sale layout replaces it with an empty map, and `rodape` checks for
     * null. A null or empty `logoImg` skips the logo.
     */
    public CFETexto(Document doc, DirectPrinterInterface printer, Map<String, Object> extras, String logoImg) {
	this.tPrinter = printer;
	this.doc = doc;
	this.extras = extras;
	this.logoImg = logoImg;
    }

    /**
     * Prints one complete receipt, ending with the paper cut done in `rodape`.
     */
    public void execute() throws Exception {

	if (getCancelamento()) {
	    executeCancelamento();
	} else {
	    executeEmissao();
	}

    }

    /**
     * The cancellation layout has no items or payments. Its total is read with an unprefixed
     * `total/vCFe` lookup on the whole document, and an empty value prints as 0.
     */
    private void executeCancelamento() throws Exception {
	topo();
	cabecalho("CUPOM FISCAL ELETRONICO DE CANCELAMENTO - SAT");
	printLine("DADOS CUPOM FISCAL ELETRONICO CANCELADO", 12, 2);
	dadosConsumidor();
	double total = getDouble(XmlUtils.getTagValue(doc, "total/vCFe"));
	printLine("TOTAL R$ " + BRUtils.formatarNumero(total, 2), 12, 1);
	rodape();
    }

    private void executeEmissao() throws Exception {
	topo();
	cabecalho("CUPOM FISCAL ELETRÔNICO - SAT");
	dadosConsumidor();
	// Replacing a null map here lets `detalheItens` call `containsKey` without its own null check,
	// so it must run after this point.
	if (extras == null) {
	    extras = new TreeMap<String, Object>();
	}
	// DETALHE_TITULO replaces the subclass column titles with one line of size 14.
	if (extras.containsKey("DETALHE_TITULO")) {
	    printLine(String.valueOf(extras.get("DETALHE_TITULO")), 14, 1);
	} else {
	    detalheTitulos();
	}
	detalheItens();
	detalheResumo();
	formasPagamento();
	mensagemFiscal();
	dadosEntrega();
	printLine("OBSERVACOES DO CONTRIBUINTE", 12, 2);
	mensagemInteresseContribuinte();

	mensagemTributosTotais();
	rodape();
    }

    protected void topo() {
	if (!StrUtils.isNullOrEmpty(logoImg)) {
	    tPrinter.printImage(logoImg, true);
	}
    }

    /**
     * Prints nothing unless both the state and the municipality are present. For example, xLgr
     * "Rua A", nro "10", no xCpl, xMun "Campinas" and UF "SP" give "Rua A, 10, Campinas - SP".
     */
    protected void dadosEntrega() {
	String Dest_UF = getTagValue("infCFe/dest/enderDest/UF");
	String Dest_Municipio = getTagValue("infCFe/dest/enderDest/xMun");
	String Dest_Logradouro = getTagValue("infCFe/dest/enderDest/xLgr");
	String Dest_Numero = getTagValue("infCFe/dest/enderDest/nro");
	String Dest_Complemento = getTagValue("infCFe/dest/enderDest/xCpl");

	if (StrUtils.isNullOrEmpty(Dest_UF) || StrUtils.isNullOrEmpty(Dest_Municipio)) {
	    return;// não imprimir, sem local de entrega
	}

	StringBuilder linha2Sb = new StringBuilder();
	if (!StrUtils.isNullOrEmpty(Dest_Logradouro)) {
	    linha2Sb.append(Dest_Logradouro);
	    linha2Sb.append(", ");
	}
	if (!StrUtils.isNullOrEmpty(Dest_Numero)) {
	    linha2Sb.append(Dest_Numero);
	    linha2Sb.append(", ");
	}
	if (!StrUtils.isNullOrEmpty(Dest_Complemento)) {
	    linha2Sb.append(Dest_Complemento);
	    linha2Sb.append(", ");
	}
	linha2Sb.append(Dest_Municipio);
	linha2Sb.append(" - ");
	linha2Sb.append(Dest_UF);
	printLine(linha2Sb.toString(), 12, 1);
    }

    /**
     * Complementary info and fiscal info are both printed centered in font 16. A blank line
     * separates them only when the fiscal part exists.
     */
    private void mensagemInteresseContribuinte() {
	String infCpl = getTagValue("infCFe/infAdic/infCpl");
	if (!StrUtils.isNullOrEmpty(infCpl)) {
	    printLine(infCpl, 16, 2);
	}
	String infAdFisco = getTagValue("infCFe/infAdic/infAdFisco");
	if (!StrUtils.isNullOrEmpty(infAdFisco)) {
	    printLine("", 12, 1);
	    printLine(infAdFisco, 16, 2);
	}
    }

    /**
     * A value that `converterNumero` cannot parse only logs the stack trace, and the tax line is
     * then left out.
     */
    private void mensagemTributosTotais() {
	String vTotTrib = getTagValue("infCFe/total/vCFeLei12741");
	if (!StrUtils.isNullOrEmpty(vTotTrib)) {
	    try {
		String valorStr = BRUtils.formatarNumero(BRUtils.converterNumero(vTotTrib), 2);
		printLine("Valor aproximado dos tributos deste cupom (conforme Lei Fed. 12.741/2012): R$ " + valorStr, 12,
			3);
	    } catch (ParseException e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * When tpAmb is "2", the coupon number is shown as "000000" and a "= T E S T E =" banner is
     * added. The state acronym comes from the numeric cUF code; if that lookup fails, the address
     * ends with an empty state.
     */
    protected void cabecalho(String titulo) {
	// inicializa dados usados no cabeçalho
	String emitFant = getTagValue("infCFe/emit/xFant");
	String emitNOME = getTagValue("infCFe/emit/xNome");
	String emitCNPJ = getTagValue("infCFe/emit/CNPJ");
	String emitIE = getTagValue("infCFe/emit/IE");
	String emitIM = getTagValue("infCFe/emit/IM");
	String emitEndxLgr = getTagValue("infCFe/emit/enderEmit/xLgr");
	String emitEndnro = getTagValue("infCFe/emit/enderEmit/nro");
	String emitEndxBairro = getTagValue("infCFe/emit/enderEmit/xBairro");
	String emitEndxMun = getTagValue("infCFe/emit/enderEmit/xMun");
	String emitEndUF;
	try {
	    emitEndUF = BRUtils.getUfSigla(getTagValue("infCFe/ide/cUF"));
	} catch (L2Exception e) {
	    e.printStackTrace();
	    emitEndUF = "";
	}
	String nCFe = getTagValue("infCFe/ide/nCFe");
	String tpAmb = getTagValue("infCFe/ide/tpAmb");

	if ("2".equals(tpAmb)) {// homologação / ambiente teste
	    nCFe = "000000";
	}

	printLine(emitFant, 16, 2);
	printLine(emitNOME, 16, 2);
	StringBuilder sb = new StringBuilder();
	// The street part is added only when xLgr exists, but it then appends nro and neighbourhood
	// even if they are empty.
	if (!StrUtils.isNullOrEmpty(emitEndxLgr)) {
	    sb.append(emitEndxLgr).append(", ").append(emitEndnro).append(", ").append(emitEndxBairro).append(", ");
	}
	if (!StrUtils.isNullOrEmpty(emitEndxMun)) {
	    sb.append(emitEndxMun).append("-").append(emitEndUF);
	}
	if (sb.length() > 0) {
	    printLine(sb.toString(), 16, 2);
	}
	printLine("CNPJ " + emitCNPJ, 16, 2);
	printLine("IE " + emitIE, 16, 2);
	if (!StrUtils.isNullOrEmpty(emitIM)) {
	    printLine("IM " + emitIM, 16, 2);
	}
	printLine(StrUtils.concatLeft("-", getNumColumns(), "-"), 12, 1);

	printLine("EXTRATO No. " + nCFe, 12, 2);
	printLine(titulo, 12, 2);
	if ("2".equals(tpAmb)) {
	    printLine("= T E S T E =", 16, 2);
	}
	printLine(StrUtils.concatLeft("-", getNumColumns(), "-"), 12, 1);
    }

    /**
     * Counts "det" elements anywhere in the document and numbers them from 1. If `extras` has
     * "DETALHE_ITEM", its string value is passed as the line format to `adicionarDetalheCustom`
     * instead of the subclass layout. Returns the item count.
     */
    protected int detalheItens() throws Exception {
	NodeList itens = doc.getElementsByTagName("det");
	if (extras.containsKey("DETALHE_ITEM")) {
	    String linhaFormato = String.valueOf(extras.get("DETALHE_ITEM"));
	    for (int i = 0; i < itens.getLength(); i++) {
		Element det = (Element) itens.item(i);
		adicionarDetalheCustom(i + 1, det, linhaFormato);
	    }
	    return itens.getLength();
	}
	for (int i = 0; i < itens.getLength(); i++) {
	    Element det = (Element) itens.item(i);
	    adicionarDetalhe(i + 1, det);
	}
	return itens.getLength();
    }

    protected abstract void adicionarDetalhe(int numero, Element det) throws Exception;

    protected abstract void detalheTitulos() throws Exception;

    /**
     * Each det must have prod/vProd, because it is parsed directly, without the empty-to-zero
     * handling of `getDouble`. For example, vProd 10.00 and 5.00 with vDesc 1.00 and vOutro 0.50
     * give a gross total of 15.00 and a net adjustment of -0.50.
     */
    private void detalheResumo() {
	double totalBruto = 0;
	double totalDescAcres = 0;
	NodeList itens = doc.getElementsByTagName("det");
	for (int i = 0; i < itens.getLength(); i++) {
	    Element det = (Element) itens.item(i);

	    String vProd = XmlUtils.getTagValue(det, "prod/vProd");
	    totalBruto += Double.parseDouble(vProd);
	    String vDesc = XmlUtils.getTagValue(det, "prod/vDesc");
	    if (!StrUtils.isNullOrEmpty(vDesc)) {
		totalDescAcres -= getDouble(vDesc);
	    }
	    String vOutro = XmlUtils.getTagValue(det, "prod/vOutro");
	    if (!StrUtils.isNullOrEmpty(vOutro)) {
		totalDescAcres += getDouble(vOutro);
	    }
	}

	printLine(StrUtils.concatLeft("-", getNumColumns(), "-"), 12, 1);

	double descontoSubtotal = getDouble(XmlUtils.getTagValue(doc, "total/vDescSubtot"));
	double acrescimoSubtotal = getDouble(XmlUtils.getTagValue(doc, "total/vAcresSubtot"));
	double total = getDouble(XmlUtils.getTagValue(doc, "total/vCFe"));

	printLine("Total bruto dos itens " + StrUtils.concatLeft(BRUtils.formatarNumero(totalBruto, 2), 18, " "), 12, 3);
	// The sign shows "+" only for a positive adjustment, so a zero adjustment prints with "-".
	printLine("Total de descontos/acréscimos sobre os itens " + (totalDescAcres > 0 ? "+" : "-") + " "
		+ StrUtils.concatLeft(BRUtils.formatarNumero(Math.abs(totalDescAcres), 2), 18, " "), 12, 3);
	// Subtotal surcharge and discount lines appear only when their value is above zero.
	if (acrescimoSubtotal > 0) {
	    printLine("Acréscimo sobre subtotal " + StrUtils.concatLeft(BRUtils.formatarNumero(acrescimoSubtotal, 2), 18, " "),
		    12, 3);
	}
	if (descontoSubtotal > 0) {
	    printLine("Desconto sobre subtotal " + StrUtils.concatLeft(BRUtils.formatarNumero(descontoSubtotal, 2), 18, " "),
		    12, 3);
	}

	printLine("TOTAL R$ " + StrUtils.concatLeft(BRUtils.formatarNumero(total, 2), 18, " "), 12, 3);

    }

    /**
     * A null or empty text counts as 0; any other text must parse as a plain double.
     */
    private double getDouble(String txt) {
	if (!StrUtils.isNullOrEmpty(txt)) {
	    return Double.parseDouble(txt);
	}
	return 0;
    }

    /**
     * Maps payment codes to labels. A code not in the map is printed as it is, without a label.
     */
    private static final Map<String, String> formasPagamento;
    static {
	formasPagamento = new TreeMap<>();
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

    /**
     * Prints one line per "MP" element, showing the code with its label and the amount parsed by
     * `converterNumero`. When at least one payment exists, the change line is always printed, even
     * if it is zero.
     */
    private void formasPagamento() throws ParseException {

	NodeList itens = doc.getElementsByTagName("MP");
	if (itens.getLength() == 0) {
	    return;
	}
	printLine("FORMA DE PAGAMENTO:", 12, 1);
	for (int i = 0; i < itens.getLength(); i++) {
	    Element pag = (Element) itens.item(i);
	    String Pag_Tipo = XmlUtils.getTagValue(pag, "cMP");
	    if (formasPagamento.containsKey(Pag_Tipo)) {
		Pag_Tipo = Pag_Tipo + "-" + formasPagamento.get(Pag_Tipo);
	    }

	    String Pag_Valor = XmlUtils.getTagValue(pag, "vMP");
	    Pag_Valor = BRUtils.formatarNumero(BRUtils.converterNumero(Pag_Valor), 2);

	    printLine(Pag_Tipo + ": R$ " + Pag_Valor, 12, 3);
	}
	String vTroco = XmlUtils.getTagValue(doc, "pgto/vTroco");
	vTroco = BRUtils.formatarNumero(BRUtils.converterNumero(vTroco), 2);

	printLine("TROCO: R$ " + vTroco, 12, 3);

    }

    /**
     * Hook that subclasses can override; by default it prints a single blank line.
     */
    protected void mensagemFiscal() {
	printLine("", 12, 1);
    }

    private void dadosConsumidor() {
	String linha1 = "CPF/CNPJ do Consumidor: ";
	String linha2 = "Razão Social/Nome: ";

	// If both a CNPJ and a CPF are present, both are appended one after the other.
	String Dest_CNPJ = getTagValue("infCFe/dest/CNPJ");
	if (!StrUtils.isNullOrEmpty(Dest_CNPJ)) {
	    linha1 += Dest_CNPJ;
	}
	String Dest_CPF = getTagValue("infCFe/dest/CPF");
	if (!StrUtils.isNullOrEmpty(Dest_CPF)) {
	    linha1 += Dest_CPF;
	}

	String Dest_Nome = getTagValue("infCFe/dest/xNome");
	if (!StrUtils.isNullOrEmpty(Dest_Nome)) {
	    linha2 += Dest_Nome;
	}
	// sem CPF/CNPJ informado
	if (StrUtils.isNullOrEmpty(Dest_CNPJ) && StrUtils.isNullOrEmpty(Dest_CPF)) {
	    linha2 += "CONSUMIDOR NÃO IDENTIFICADO";
	}

	printLine(linha1, 12, 1);
	printLine(linha2, 12, 1);
    }

    /**
     * Builds the QR content as key digits, date and time joined with no separator, total, buyer
     * document and signature, separated by "|". CNPJ is used before CPF, and an absent buyer
     * document leaves an empty field.
     */
    private void qrCode() throws NumberFormatException, L2Exception {
	String qrCodeAssinatura = getTagValue("infCFe/ide/assinaturaQRCODE");
	String cpfCnpjAdquirente = getTagValue("infCFe/dest/CNPJ");
	if (StrUtils.isNullOrEmpty(cpfCnpjAdquirente)) {
	    cpfCnpjAdquirente = getTagValue("infCFe/dest/CPF");
	}
	if (StrUtils.isNullOrEmpty(cpfCnpjAdquirente)) {
	    cpfCnpjAdquirente = "";
	}

	String chCFe = StrUtils.somenteNumeros(getTagAttribute("infCFe", "Id"));
	String dtEmiss = getTagValue("infCFe/ide/dEmi");
	String hrEmiss = getTagValue("infCFe/ide/hEmi");
	String valorTotal = getTagValue("infCFe/total/vCFe");

	String qrCode = chCFe + "|" + dtEmiss + hrEmiss + "|" + valorTotal + "|" + cpfCnpjAdquirente + "|" + qrCodeAssinatura;

	printLine("", 12, 2);

	tPrinter.printQrCode(qrCode, 100, 100);

	// The protocol block is printed only when protNFe/infProt/nProt exists, although the receipt
	// date is parsed before that check.
	String nProt = XmlUtils.getTagValue(doc, "protNFe/infProt/nProt");
	Date dhRecbto = DateUtils.getDate(XmlUtils.getTagValue(doc, "protNFe/infProt/dhRecbto"));
	if (!StrUtils.isNullOrEmpty(nProt)) {
	    printLine("Protocolo de autorização:", 12, 2);
	    printLine(nProt + " " + DateUtils.format(dhRecbto, "dd/MM/yyyy HH:mm:ss"), 12, 2);
	}

    }

    private void rodape() throws NumberFormatException, L2Exception {

	StringBuilder chaveAcesso = new StringBuilder();

	String chCFe = StrUtils.somenteNumeros(getTagAttribute("infCFe", "Id"));
	chaveAcesso.append(chCFe);

	// Inserts from the end so that earlier offsets stay valid, and needs at least 40 digits. For a
	// 44-digit key this gives 11 groups of 4 digits with two spaces between them. Offset 24 gets a
	// newline instead, so the first line holds 6 groups and the second holds 5.
	for (int i = 10; i > 0; i--) {
	    if (i == 6) {
		chaveAcesso.insert(i * 4, "\n");
	    } else {
		chaveAcesso.insert(i * 4, "  ");
	    }
	}

	String dtEmiss = getTagValue("infCFe/ide/dEmi");
	String hrEmiss = getTagValue("infCFe/ide/hEmi");
	Date dhEmissao = DateUtils.getDate(dtEmiss + hrEmiss);
	// Formatar o serial do SAT
	String nserieSAT = getTagValue("infCFe/ide/nserieSAT");
	// The serial must have at least 6 characters; for example, "900004019" becomes "900.004.019".
	nserieSAT = nserieSAT.substring(0, 3) + "." + nserieSAT.substring(3, 6) + "." + nserieSAT.substring(6);

	printLine("SAT No. " + nserieSAT, 12, 2);
	printLine(DateUtils.format(dhEmissao, "dd/MM/yyyy") + " - " + DateUtils.format(dhEmissao, "HH:mm:ss"), 12, 2);
	printLine("", 12, 1);
	printLine(chaveAcesso.toString(), 12, 2);
	printLine("", 12, 1);
	codigoBarras(chCFe);
	printLine("", 12, 1);

	qrCode();

	// Optional free text from `extras` under "RODAPE_TEXTO", printed centered before the final
	// feed.
	if (extras != null && extras.get("RODAPE_TEXTO") != null) {
	    String s = String.valueOf(extras.get("RODAPE_TEXTO"));
	    if (!StrUtils.isNullOrEmpty(s)) {
		printLine(s, 12, 2);
	    }
	}

	// Two blank lines feed the paper past the last line before the cut.
	tPrinter.printText("\n\n", null, 12, true, false, true);
	tPrinter.cortarPapel(true);
    }

    private void codigoBarras(String chCFe) {
	tPrinter.printCode128(chCFe, 50);

    }

    /**
     * Null text prints nothing. With 48 columns, a 100-character line wraps into lines of 48, 48
     * and 4 characters. Centering a 10-character text adds (48-10)/2 = 19 leading spaces. Any font
     * other than 16 or 14 prints at 12.
     */
    @Override
    protected void printLine(String text, final int tipoFonte, final int textAlign) {
	if (text == null) {
	    return;
	}
	// Each piece is printed on its own line with the same font and alignment, trailing empty
	// pieces too.
	if (text.contains("\n")) {
	    // separar todas as string antes
	    for (String linha : text.split("\n", -1)) {
		printLine(linha, tipoFonte, textAlign);
	    }
	    return;
	}
	if (text.length() > getNumColumns()) {
	    printLine(text.substring(0, getNumColumns()), tipoFonte, textAlign);
	    printLine(text.substring(getNumColumns()), tipoFonte, textAlign);
	    return;
	}
	switch (textAlign) {
	case 2: // center align
	    int spaceLeft = (getNumColumns() - text.length()) / 2;
	    text = StrUtils.concatLeft("", spaceLeft, " ") + text;
	    break;
	case 3: // right align
	    text = StrUtils.concatLeft(text, getNumColumns(), " ");
	    break;
	default:// 1: // Left Align
	    break;
	}

	switch (tipoFonte) {
	case 16:
	    tPrinter.printText(text + "\n", null, 16, true, false, true);
	    break;
	case 14:
	    tPrinter.printText(text + "\n", null, 14, true, false, true);
	    break;
	default:
	    tPrinter.printText(text + "\n", null, 12, true, false, true);
	    break;
	}

    }

    /**
     * Line width in characters, used for wrapping, alignment and separator lines.
     */
    protected abstract int getNumColumns();

    /**
     * Adds "CFe/" or "CFeCanc/" to the front of the path, so callers pass paths that start below
     * the root.
     */
    private String getTagValue(String tagPath) {
	return XmlUtils.getTagValue(doc, (getCancelamento() ? "CFeCanc/" : "CFe/") + tagPath);
    }

    private String getTagAttribute(String tagPath, String attName) {
	return XmlUtils.getTagAttribute(doc, (getCancelamento() ? "CFeCanc/" : "CFe/") + tagPath, attName);
    }

}
