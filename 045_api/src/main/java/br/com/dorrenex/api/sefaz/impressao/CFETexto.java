/*
 * Prints a CF-e SAT XML document as a receipt through a DirectPrinterInterface, either as a sale
 * or as a cancellation. execute picks the path from the root element name, which getCancelamento
 * caches. Each path then calls section methods in a fixed order. Those methods read tag values
 * under the "CFe/" or "CFeCanc/" prefix and emit text through printLine, which breaks on newlines,
 * wraps at getNumColumns, aligns and forwards to the printer. Subclasses supply the column width,
 * the item title row and each item line, while the extras map can replace the titles, item layout
 * and footer text.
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
 * Subclasses must implement getNumColumns, detalheTitulos and adicionarDetalhe; every section here
 * shares doc, tPrinter and extras.
 */
public abstract class CFETexto extends BaseText {

	/**
	 * Seven column titles for subclasses to use when building their item header row.
	 */
	protected static final String[] DETALHE_CAMPOS_TITULOS = { "ITEM", "CODIGO", "DESCRICAO", "UNIDADE",
			"QUANTIDADE", "VALOR UNITARIO", "VALOR ITEM" };

	private DirectPrinterInterface tPrinter;
	private Document doc;
	/**
	 * Null means not yet decided; getCancelamento fills it on first use and reuses it afterwards.
	 */
	private Boolean cancelamento;
	/**
	 * Keys read are DETALHE_TITULO, DETALHE_ITEM and RODAPE_TEXTO; executeEmissao replaces null
	 * with an empty map, the cancellation path does not.
	 */
	private Map<String, Object> extras;

	private String logoImg;

	/**
	 * Maps a payment code to its label; shared by all instances and filled once by the static
	 * block below.
	 */
	private static final Map<String, String> formasPagamento = new TreeMap<String, String>();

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
		formasPagamento.put("15", "Boleto Bancário");
		formasPagamento.put("16", "Depósito Bancário");
		formasPagamento.put("17", "Pagamento Instantâneo (PIX)");
		formasPagamento.put("18", "Transferência Bancária, Carteira Digital");
		formasPagamento.put("19", "Programa de Fidelidade, Cashback, Crédito Virtual");
		formasPagamento.put("99", "Outros");

	}

	/**
	 * Case-insensitive match of the root element against "CFeCanc"; doc must already be set, and
	 * the cached answer assumes the document is not swapped later.
	 */
	private boolean getCancelamento() {
		if (cancelamento == null) {
			cancelamento = doc.getDocumentElement().getNodeName().equalsIgnoreCase("CFeCanc");
		}

		return cancelamento;
	}

	/**
	 * Only stores references; nothing is read or printed until execute.
	 */
	public CFETexto(Document pDoc, DirectPrinterInterface pTPrinter, Map<String, Object> pExtras, String pLogoImg) {
		this.tPrinter = pTPrinter;
		this.doc = pDoc;
		this.extras = pExtras;
		this.logoImg = pLogoImg;
	}

	/**
	 * Imprime o cupom fiscal, de emissão ou de cancelamento, conforme o XML.
	 * 
	 * @throws Exception
	 */
	public void execute() throws Exception {


		if (getCancelamento()){
			this.executeCancelamento();
		}else{
			this.executeEmissao();
		}
			
	}

	/**
	 * The cancellation receipt has no items, payments or tax message, only header, consumer, total
	 * and footer; a missing vCFe prints as zero through getDouble.
	 */
	private void executeCancelamento() throws Exception{
		topo();
		cabecalho("CUPOM FISCAL ELETRONICO DE CANCELAMENTO - SAT");
		printLine("DADOS CUPOM FISCAL ELETRONICO CANCELADO", 12, 2);
		this.dadosConsumidor();
		double total = getDouble(XmlUtils.getTagValue(doc, "total/vCFe"));
		printLine("TOTAL R$ " + BRUtils.formatarNumero(total, 2), 12, 1);
		this.rodape();
	}

	/**
	 * A null extras is replaced by an empty map. A DETALHE_TITULO entry replaces the subclass
	 * column titles.
	 */
	private void executeEmissao() throws Exception {

		// Needed because detalheItens calls extras.containsKey without its own null check.
		if (extras == null) {
			extras = new TreeMap<>();
		}

		topo();
		cabecalho("CUPOM FISCAL ELETRÔNICO - SAT");

		// DADOS DO CONSUMIDOR
		this.dadosConsumidor();

		// DESCRIÇÃO DE PRODUTOS OU SERVIÇOS

		if (extras.containsKey("DETALHE_TITULO")) {
			// A caller-supplied title is printed once at size 14, left-aligned, instead of the
			// subclass header row.
			printLine(String.valueOf(extras.get("DETALHE_TITULO")), 14, 1);

		} else {
			detalheTitulos();
		}

		this.detalheItens();

		// RESUMO DOS TOTAIS
		this.detalheResumo();

		// FORMAS DE PAGAMENTO
		this.formasPagamento();

		// INFORMAÇÕES FISCAIS DO CUPOM
		this.mensagemFiscal();

		// DADOS DA ENTREGA
		this.dadosEntrega();

		// MENSAGENS DE INTERESSE DO CONTRIBUINTE
		printLine("OBSERVACOES DO CONTRIBUINTE", 12, 2);
		// Prints infCpl and then infAdFisco under the observations heading.
		mensagemInteresseContribuinte();

		// MENSAGEM DE TRIBUTOS TOTAIS INCIDENTES (LEI FEDERAL Nº12.741/2012)
		mensagemTributosTotais();

		// INFORMAÇÕES DO RODAPÉ
		this.rodape();
	}

	/**
	 * The logo is printed only when a non-empty image reference was given.
	 */
	protected void topo() {
		if (!StrUtils.isNullOrEmpty(logoImg)) {
			tPrinter.printImage(logoImg, true);
		}
	}

	/**
	 * Reads the destination address from dest/enderDest for an optional delivery line.
	 */
	protected void dadosEntrega() {
		String uf = getTagValue("infCFe/dest/enderDest/UF");
		String municipio = getTagValue("infCFe/dest/enderDest/xMun");
		String logradouro = getTagValue("infCFe/dest/enderDest/xLgr");
		String numero = getTagValue("infCFe/dest/enderDest/nro");
		String complemento = getTagValue("infCFe/dest/enderDest/xCpl");

		// Without both UF and municipality no delivery line is printed at all.
		if (StrUtils.isNullOrEmpty(uf) || StrUtils.isNullOrEmpty(municipio)) {
			return;
		}

		StringBuilder dadosEntrega = new StringBuilder();

		if (!StrUtils.isNullOrEmpty(logradouro)) {
			dadosEntrega.append(logradouro);
			dadosEntrega.append(", ");
		}
		if (!StrUtils.isNullOrEmpty(numero)) {
			dadosEntrega.append(numero);
			dadosEntrega.append(", ");
		}
		if (!StrUtils.isNullOrEmpty(complemento)) {
			dadosEntrega.append(complemento);
			dadosEntrega.append(", ");
		}

		// Example: xLgr "Rua A", nro "10", no xCpl, xMun "Santos", UF "SP" gives "Rua A, 10,
		// Santos - SP".
		dadosEntrega.append(municipio);
		dadosEntrega.append(" - ");
		dadosEntrega.append(uf);
		printLine(dadosEntrega.toString(), 12, 1);
	}

	/**
	 * infCpl is printed centred at size 16; infAdFisco gets a blank line before it so the two
	 * blocks stay apart.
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

	private void mensagemTributosTotais() {
		String vCFeLei12741 = getTagValue("infCFe/total/vCFeLei12741");
		if (!StrUtils.isNullOrEmpty(vCFeLei12741)) {
			try {
				// The value is parsed and reformatted to two decimals; on ParseException the trace
				// is printed and the tax line is skipped.
				String valor = BRUtils.formatarNumero(BRUtils.converterNumero(vCFeLei12741), 2);
				printLine("Valor aproximado dos tributos deste cupom (conforme Lei Fed. 12.741/2012): R$ " + valor, 12, 3);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Imprime o cabeçalho do cupom fiscal
	 * 
	 * @param pTitulo
	 */
	protected void cabecalho(String pTitulo) {
		String xFant = this.getTagValue("infCFe/emit/xFant");
		String xNome = this.getTagValue("infCFe/emit/xNome");
		String cnpj = this.getTagValue("infCFe/emit/CNPJ");
		String ie = this.getTagValue("infCFe/emit/IE");
		String im = this.getTagValue("infCFe/emit/IM");
		String logradouro = this.getTagValue("infCFe/emit/enderEmit/xLgr");
		String numero = this.getTagValue("infCFe/emit/enderEmit/nro");
		String bairro = this.getTagValue("infCFe/emit/enderEmit/xBairro");
		String municipio = this.getTagValue("infCFe/emit/enderEmit/xMun");

		String uf = "";
		try {
			// If the state code cannot be mapped, uf stays empty and the address line ends with a
			// bare "-".
			uf = BRUtils.getUfSigla(this.getTagValue("infCFe/ide/cUF"));
		} catch (L2Exception e) {
			e.printStackTrace();
		}

		String numeroCupom = this.getTagValue("infCFe/ide/nCFe");
		String tpAmb = this.getTagValue("infCFe/ide/tpAmb");

		// In environment "2" the coupon number is masked as 000000, and a "T E S T E" banner is
		// printed further down.
		if ("2".equals(tpAmb)) {
			numeroCupom = "000000";
		}

		printLine(xFant, 16, 2);
		printLine(xNome, 16, 2);

		/* Linha de endereço do emitente: xLgr, nro, xBairro, xMun-uf */
		StringBuilder enderecoEmpresa = new StringBuilder();

		// Once a street exists, number and district are appended even when empty, e.g. "Rua A, 10,
		// Centro, Santos-SP".
		if (!StrUtils.isNullOrEmpty(logradouro)) {
			enderecoEmpresa.append(logradouro).append(", ");
			enderecoEmpresa.append(numero).append(", ");
			enderecoEmpresa.append(bairro).append(", ");
		}
		if (!StrUtils.isNullOrEmpty(municipio)) {
			enderecoEmpresa.append(municipio).append("-").append(uf);
		}

		// The address line is printed only when at least one part was appended.
		if (enderecoEmpresa.length() > 0)
			printLine(enderecoEmpresa.toString(), 16, 2);

		/* Linha de CNPJ */
		printLine("CNPJ " + cnpj, 16, 2);

		/* Linha de IE */
		printLine("IE " + ie, 16, 2);

		if (!StrUtils.isNullOrEmpty(im)) {
			printLine("IM " + im, 16, 2);
		}

		// A dash rule spanning the full column width.
		printLine(StrUtils.concatLeft("-", this.getNumColumns(), "-"), 12, 1);

		/* Linha de Extrato: EXTRATO No. 000033 */
		printLine("EXTRATO No. " + numeroCupom, 12, 2);

		/* Linha de CUPOM FISCAL ELETRONICO – SAT */
		printLine(pTitulo, 12, 2);

		if ("2".equals(tpAmb)) {
			printLine("= T E S T E =", 16, 2);
		}

		printLine(StrUtils.concatLeft("-", this.getNumColumns(), "-"), 12, 1);
	}

	protected int detalheItens() throws Exception {
		String template = null;

		// Items are searched across the whole document and numbered from 1 in document order.
		NodeList itemList = doc.getElementsByTagName("det");

		// With a DETALHE_ITEM template every item goes through adicionarDetalheCustom instead of
		// adicionarDetalhe; both branches return the item count.
		if (extras.containsKey("DETALHE_ITEM")) {
			template = String.valueOf(extras.get("DETALHE_ITEM"));

			for (int i = 0; i < itemList.getLength(); i++) {
				Element item = (Element) itemList.item(i);
				this.adicionarDetalheCustom(i + 1, item, template);
			}

			return itemList.getLength();
		}

		for (int i = 0; i < itemList.getLength(); i++) {
			Element item = (Element) itemList.item(i);
			this.adicionarDetalhe(i + 1, item);
		}

		return itemList.getLength();
	}

	protected abstract void adicionarDetalhe(int numItem, Element item) throws Exception;

	protected abstract void detalheTitulos() throws Exception;

	/**
	 * Imprime o box que contem o resumo da venda
	 * 
	 */
	private void detalheResumo() {

		// Gross total is rebuilt from each item's vProd rather than read from the totals block.
		double somaItens = 0.0;
		// Soma dos descontos (negativos) e acréscimos (positivos) dos itens
		double descontos = 0.0;

		NodeList itemList = this.doc.getElementsByTagName("det");

		for (int i = 0; i < itemList.getLength(); i++) {
			Element item = (Element) itemList.item(i);

			String valor = XmlUtils.getTagValue(item, "prod/vProd");
			if (!StrUtils.isNullOrEmpty(valor)) {
				somaItens += Double.parseDouble(valor);
			}

			valor = XmlUtils.getTagValue(item, "prod/vDesc");
			if (!StrUtils.isNullOrEmpty(valor)) {
				// Item discounts count negative and vOutro surcharges count positive, e.g. vDesc
				// 2.00 and vOutro 0.50 give -1.50.
				descontos -= getDouble(valor);
			}

			valor = XmlUtils.getTagValue(item, "prod/vOutro");
			if (!StrUtils.isNullOrEmpty(valor)) {
				descontos += getDouble(valor);
			}
		}

		printLine(StrUtils.concatLeft("-", this.getNumColumns(), "-"), 12, 1);

		// Subtotal adjustments and the final total come from the document's total block; missing
		// tags read as zero.
		double vDescSubtot = getDouble(XmlUtils.getTagValue(doc, "total/vDescSubtot"));
		double vAcresSubtot = getDouble(XmlUtils.getTagValue(doc, "total/vAcresSubtot"));
		double vCFe = getDouble(XmlUtils.getTagValue(doc, "total/vCFe"));

		printLine(
				"Total bruto dos itens "
						+ StrUtils.concatLeft(BRUtils.formatarNumero(somaItens, 2), 18, " "),
				12, 3);

		// Sign and magnitude are printed separately; a net of exactly zero shows "-" because only
		// a positive value gets "+".
		printLine(
				"Total de descontos/acréscimos sobre os itens " + (descontos > 0 ? "+"
						: "-") + " " + StrUtils.concatLeft(BRUtils.formatarNumero(Math.abs(descontos), 2), 18, " "),
				12, 3);

		// Subtotal surcharge and discount lines appear only when they are greater than zero.
		if (vAcresSubtot > 0) {
			printLine(
					"Acréscimo sobre subtotal "
							+ StrUtils.concatLeft(BRUtils.formatarNumero(vAcresSubtot, 2), 18, " "),
					12, 3);
		}

		if (vDescSubtot > 0) {
			printLine(
					"Desconto sobre subtotal "
							+ StrUtils.concatLeft(BRUtils.formatarNumero(vDescSubtot, 2), 18, " "),
					12, 3);
		}

		printLine(
				"TOTAL R$ " + StrUtils.concatLeft(BRUtils.formatarNumero(vCFe, 2), 18, " "),
				12, 3);

	}

	/**
	 * Null or empty gives 0; any other text is parsed by Double.parseDouble, so non-numeric text
	 * throws NumberFormatException.
	 */
	private double getDouble(String valor) {
		if (!StrUtils.isNullOrEmpty(valor)) {
			return Double.parseDouble(valor);
		}

		return 0;
	}

	/**
	 * Imprime o box com os dados de pagamento do cupom
	 * 
	 * @throws ParseException
	 */
	private void formasPagamento() throws ParseException {

		// With no MP element the whole payment box, change line included, is left out.
		NodeList metodoList = this.doc.getElementsByTagName("MP");
		if (metodoList.getLength() == 0) {
			return;
		}
		printLine("FORMA DE PAGAMENTO:", 12, 1);

		for (int i = 0; i < metodoList.getLength(); i++) {
			Element metodo = (Element) metodoList.item(i);
			String codFormaPagamento = XmlUtils.getTagValue(metodo, "cMP");
			// A known code gets its label appended, e.g. "03" prints "03-Cartão de Crédito: R$
			// ..."; an unknown code prints as it is.
			if (CFETexto.formasPagamento.containsKey(codFormaPagamento)) {
				codFormaPagamento = codFormaPagamento + "-" + CFETexto.formasPagamento.get(codFormaPagamento);
			}

			String vPagamento = XmlUtils.getTagValue(metodo, "vMP");
			vPagamento = BRUtils.formatarNumero(BRUtils.converterNumero(vPagamento), 2);

			printLine(codFormaPagamento + ": R$ " + vPagamento, 12, 3);
		}

		// The change line is always printed once any payment exists.
		String troco = BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(doc, "pgto/vTroco")), 2);
		printLine("TROCO: R$ " + troco, 12, 3);
	}

	/**
	 * Hook for subclasses; by default only a blank line is printed.
	 */
	protected void mensagemFiscal() {
		printLine("", 12, 1);

	}

	private void dadosConsumidor() {

		// Opcional: informacao de usuario da nota, caso tenha
		String cpfCnpj = "CPF/CNPJ do Consumidor: ";
		String consumidor = "Razão Social/Nome: ";

		String cnpjDest = this.getTagValue("infCFe/dest/CNPJ");
		if (!StrUtils.isNullOrEmpty(cnpjDest)) {
			// CNPJ and CPF are both appended if both exist, with no separator.
			cpfCnpj += cnpjDest;
		}

		String cpfDest = this.getTagValue("infCFe/dest/CPF");
		if (!StrUtils.isNullOrEmpty(cpfDest)) {
			cpfCnpj += cpfDest;
		}

		String nomeDest = this.getTagValue("infCFe/dest/xNome");
		if (!StrUtils.isNullOrEmpty(nomeDest)) {
			consumidor += nomeDest;
		}

		// With neither CPF nor CNPJ the unidentified-consumer text follows whatever name was
		// appended.
		if (StrUtils.isNullOrEmpty(cnpjDest) && StrUtils.isNullOrEmpty(cpfDest)) {
			consumidor += "CONSUMIDOR NÃO IDENTIFICADO";
		}

		printLine(cpfCnpj, 12, 1);
		printLine(consumidor, 12, 1);
	}

	private void qrCode() throws NumberFormatException, L2Exception {

		final String signature = this.getTagValue("infCFe/ide/assinaturaQRCODE");

		String qrCode;
		// CNPJ is preferred; CPF is used only when CNPJ is empty, and an empty result becomes "".
		String cpfCnpj = this.getTagValue("infCFe/dest/CNPJ");

		if (StrUtils.isNullOrEmpty(cpfCnpj)) {
			cpfCnpj = this.getTagValue("infCFe/dest/CPF");
		}

		if (StrUtils.isNullOrEmpty(cpfCnpj)) {
			cpfCnpj = "";
		}

		// Non-digits are stripped from the infCFe Id attribute, leaving only the access key
		// digits.
		String idCfe = StrUtils.somenteNumeros(this.getTagAttribute("infCFe", "Id"));
		String dEmi = this.getTagValue("infCFe/ide/dEmi");
		String hEmi = this.getTagValue("infCFe/ide/hEmi");
		String vCFe = this.getTagValue("infCFe/total/vCFe");
		// The key digits of the Id, the date and hour run together with no separator, the total,
		// the document number and the signature are joined with "|". A missing CPF/CNPJ leaves an
		// empty field.
		qrCode = idCfe + "|" + dEmi + hEmi + "|" + vCFe + "|" + cpfCnpj + "|" + signature;

		printLine("", 12, 2);
		// The QR payload is printed at 100 by 100, after a blank centred line.
		tPrinter.printQrCode(qrCode, 100, 100);

		/*
		 * Protocolo de autorização: número e data/hora de recebimento
		 */

		final String nProt = XmlUtils.getTagValue(doc, "protNFe/infProt/nProt");
		final Date dhRecbto = DateUtils.getDate(XmlUtils.getTagValue(doc, "protNFe/infProt/dhRecbto"));

		// The protocol block appears only when nProt is non-empty; the receipt date is parsed
		// either way.
		if (!StrUtils.isNullOrEmpty(nProt)) {
			printLine("Protocolo de autorização:", 12, 2);
			printLine(nProt + " " + DateUtils.format(dhRecbto, "dd/MM/yyyy HH:mm:ss"), 12, 2);
		}

	}

	private void rodape() throws NumberFormatException, L2Exception {

		StringBuilder cChaveNota = new StringBuilder();

		// The same key digits feed the grouped text line and the Code 128 barcode.
		String id = StrUtils.somenteNumeros(getTagAttribute("infCFe", "Id"));

		if (!StrUtils.isNullOrEmpty(id)) {
			cChaveNota.append(id);

			// Separa a chave em grupos de 4 dígitos, quebrando a linha após o sexto grupo
			for (int i = 10; i > 0; i--) {

				// Inserting from offset 40 down to 4 keeps the lower offsets valid; with 44 digits
				// this gives 6 groups, a newline, then 5 groups. Offsets up to 40 require at least
				// 40 digits.
				if (i == 6) {
					cChaveNota.insert(i * 4, "\n");
				} else {
					cChaveNota.insert(i * 4, "  ");
				}
			}
		}

		String strDtEmissao = this.getTagValue("infCFe/ide/dEmi");
		String strHEmissao = this.getTagValue("infCFe/ide/hEmi");

		// Only a null date or time is rejected; the two strings are joined before parsing.
		if (strDtEmissao == null || strHEmissao == null) {
			throw new L2Exception("Arquivo XML inválido ou incompleto (dEmi e hEmi).");
		}

		Date dtEmissao = DateUtils.getDate(strDtEmissao + strHEmissao);

		String cSerieSAT = this.getTagValue("infCFe/ide/nserieSAT");
		// Expects at least 6 characters, e.g. "900004019" becomes "900.004.019".
		cSerieSAT = cSerieSAT.substring(0, 3) + "." + cSerieSAT.substring(3, 6) + "." + cSerieSAT.substring(6);
		printLine("SAT No. " + cSerieSAT, 12, 2);

		printLine(DateUtils.format(dtEmissao, "dd/MM/yyyy") + " - " + DateUtils.format(dtEmissao, "HH:mm:ss"), 12,
				2);

		printLine("", 12, 1);
		printLine(cChaveNota.toString(), 12, 2);
		printLine("", 12, 1);

		// Barcode of the key digits, height 50.
		this.codigoBarras(id);

		printLine("", 12, 1);

		this.qrCode();

		// extras may still be null here on the cancellation path, hence the check.
		if (this.extras != null && this.extras.get("RODAPE_TEXTO") != null) {

			String rodape = String.valueOf(this.extras.get("RODAPE_TEXTO"));
			if (!StrUtils.isNullOrEmpty(rodape)) {
				printLine(rodape, 12, 2);				
			}

		}

		// Feeds two lines so the last text clears the cutter before the paper is cut.
		tPrinter.printText("\n\n", null, 12, true, false, true);
		tPrinter.cortarPapel(true);
	}

	private void codigoBarras(String cChaveNFe) {
		tPrinter.printCode128(cChaveNFe, 50);
	}

	@Override
	protected void printLine(String sLinha, int size, int alinhamento) {

		// Null lines are ignored, so absent tags simply print nothing.
		if (sLinha == null) {
			return;
		}

		if (sLinha.contains("\n")) {

			// The -1 limit keeps trailing empty parts, so "a\n" prints "a" and then an empty line.
			String[] split = sLinha.split("\n", -1);

			for (String parte : split) {
				printLine(parte, size, alinhamento);
			}

			return;
		}

		// Long lines wrap by recursion, e.g. 100 characters at 48 columns print as 48, 48 and 4,
		// each chunk aligned separately.
		if ( sLinha.length() > this.getNumColumns()) {
			
			printLine(sLinha.substring(0, this.getNumColumns()), size, alinhamento);
			printLine(sLinha.substring(this.getNumColumns()), size, alinhamento);
			
			return;
		}
		
		switch (alinhamento) {
		case 2:
			// Centring prefixes half the free columns, e.g. 48 columns and 20 characters give 14
			// leading spaces.
			int colIni = (this.getNumColumns() - sLinha.length()) / 2;
			sLinha = StrUtils.concatLeft("", colIni, " ") + sLinha;
			break;
		case 3:
			// Alignment 3 pads the line to the full column width with spaces; any value other than
			// 2 or 3 leaves the text as it is.
			sLinha = StrUtils.concatLeft(sLinha, this.getNumColumns(), " ");
			break;
		default:
		}

		// Only sizes 14 and 16 are passed through; any other size prints at 12.
		switch (size) {
		case 14:
			tPrinter.printText(sLinha + "\n", null, 14, true, false, true);
			break;
		case 16:
			tPrinter.printText(sLinha + "\n", null, 16, true, false, true);
			break;
		default:
			tPrinter.printText(sLinha + "\n", null, 12, true, false, true);
		}
	}

	protected abstract int getNumColumns();

	/**
	 * Paths are given relative to the root, and the prefix follows the same cancellation decision
	 * as execute.
	 */
	private String getTagValue(String path) {
		return XmlUtils.getTagValue(this.doc, (getCancelamento() ? "CFeCanc/" : "CFe/") + path);
	}

	private String getTagAttribute(String pSelector, String pName) {
		return XmlUtils.getTagAttribute(this.doc, (getCancelamento() ? "CFeCanc/" : "CFe/") + pSelector, pName);
	}


	protected void desenharSeparador(boolean duplo) {
		// A double separator uses "=" and a single one "-", both spanning the full column width.
		String sep = duplo ? "=" : "-";
		String linha = StrUtils.concatLeft(sep, this.getNumColumns(), sep);
		printLine(linha, 12, 1);
	}

}
