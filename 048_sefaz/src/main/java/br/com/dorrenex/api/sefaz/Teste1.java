/*
 * Runs manual NF-e web-service exercises through MakerProxy. The static block picks the
 * certificate settings, init builds a connector from them, and each test method builds or loads a
 * request XML, signs it where needed, sends it with the connector and prints the reply. The
 * connector field is the only state the tests share, so init must run before any test method.
 * testeXML builds a two-item note through path/value calls on an NFeXMLBuilder, packs it into a
 * lot and signs it. loadFromFile supplies request XML from disk for the file-based tests.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.icp.X509CertMsCapi;
import br.com.dorrenex.api.sefaz.xml.NFeXMLBuilder;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Teste1 {

	/**
	 * Opaque handle returned by l2sSEFAZInitConector and passed to every MakerProxy call. It stays
	 * null until init runs, and testListaCertificados expects it to be a SEFAZConector.
	 */
	private Object connector;

	private static final String CERT_TIPO = "MsCapi";
	private static final String TESTE_CNPJ = "18590980000195";
	private static final String TESTE_UF = "SP";

	private static String CERT_NOME;
	private static String CERT_SENHA;

	static {
		// CERT_TIPO is the constant "MsCapi", so the second branch is the one that runs. Any value
		// other than "A1" or "MsCapi" leaves CERT_NOME and CERT_SENHA null, and init would then
		// pass nulls to l2sSEFAZInitConector.
		if (CERT_TIPO.equals("A1")) {
			CERT_NOME = "C:\\TEMP\\nfephp\\certificado.pfx";
			CERT_SENHA = "SENHA_CERTIFICADO";
		} else if (CERT_TIPO.equals("MsCapi")) {
			CERT_NOME = "AUTO:L2";
			CERT_SENHA = "SENHA_CERTIFICADO";
		}
	}

	/**
	 * Signs the XML in the licence file with an A1 certificate loaded from a .pfx file and
	 * password, then prints the signed text. It does not use the connector, so it needs no init
	 * call.
	 */
	public static void main11(String[] args) throws IOException, Exception {
		String licFilePath = "C:\\Users\\usuario\\Documents\\projetos\\apis\\sefaz\\licenca.xml";
		X509Cert c = new X509CertA1(
				"C:\\Users\\usuario\\Documents\\cert\\licenciador.pfx", "SENHA_LICENCIADOR");
		String g = c.signXML(loadFromFile(licFilePath), "UTF-8", "autorizacao");
		System.out.println(g);
	}

	/**
	 * Calls init before the test because every test method reads connector, which has no value
	 * until init assigns it.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println("**** INICIADO ****");

		Teste1 t = new Teste1();
		t.init();
		t.testeInutuilizar();

		System.out.println("**** FIM ****");

	}

	/**
	 * Signs the infInut element of a fixed request, then sends the signed text. The reassignment
	 * on the signing line means the unsigned XML is never sent.
	 */
	private void testeInutuilizar() throws Exception {

		// The number range (nNFIni 4 to nNFFin 6) and the infInut Id are fixed literals, so a
		// rerun sends the same request each time.
		String xml = "<inutNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"3.10\"><infInut Id=\"ID35131859098000019555001000000004000000006\"><tpAmb>2</tpAmb><xServ>INUTILIZAR</xServ><cUF>35</cUF><ano>13</ano><CNPJ>18590980000195</CNPJ><mod>55</mod><serie>1</serie><nNFIni>4</nNFIni><nNFFin>6</nNFFin><xJust>Falha na gravacao da base de doas do ERP</xJust></infInut></inutNFe>";
		xml = MakerProxy.l2sSEFAZAssinarXML(connector, xml, "infInut");
		String o = MakerProxy.l2sSEFAZNfeInutilizacao(connector, xml);
		System.out.println(o);

	}

	/**
	 * Has MakerProxy build the situation-query XML from a 44-digit access key, then sends that
	 * generated XML instead of a hand-written one.
	 */
	private void testeConsultaChNFe() throws Exception {

		String xmlConsultaLote = MakerProxy.l2sSEFAZNfeConsultaSitXML(connector,
				"35150407261366000163550010000005251009072681");
		String o = MakerProxy.l2sSEFAZNfeConsultaProtocolo(connector, xmlConsultaLote);
		System.out.println(o);
	}

	/**
	 * Queries a lot result by the fixed receipt number in nRec, with no signing step before
	 * sending.
	 */
	private void testeConsultanReci() throws Exception {

		String xmlConsultaLote = "<consReciNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"3.10\"><tpAmb>2</tpAmb><nRec>351000090401761</nRec></consReciNFe>";
		String o = MakerProxy.l2sSEFAZNfeRetAutorizacao(connector, xmlConsultaLote);
		System.out.println(o);
	}

	/**
	 * Builds the registry query from the state code and the document number, then sends it on the
	 * same connector.
	 */
	private void testeConsultaCadastro() throws Exception {

		String xmlConsultaCadastro = MakerProxy.l2sSEFAZNfeConsultaCadastroXML(connector, "SP", "11144477735");
		String o = MakerProxy.l2sSEFAZNfeConsultaCadastro(connector, xmlConsultaCadastro);
		System.out.println(o);
	}

	/**
	 * Sends the event envelope after signing its infEvento element. Signing runs first because the
	 * sent text is the signed result.
	 */
	private void testeCCe() throws Exception {

		String xmlCCe = "<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\"><idLote>142972316298028</idLote><evento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\"><infEvento Id=\"ID1101104114080616149400017255001000000022132461547301\"><cOrgao>35</cOrgao><tpAmb>2</tpAmb><CNPJ>18590980000195</CNPJ><chNFe>41140806161494000172550010000000221324615473</chNFe><dhEvento>2015-04-22T14:19:22-03:00</dhEvento><tpEvento>110110</tpEvento><nSeqEvento>1</nSeqEvento><verEvento>1.00</verEvento><detEvento versao=\"1.00\"><descEvento>Carta de Correcao</descEvento><xCorrecao>NFe emitida em Ambiente de Homologacao</xCorrecao><xCondUso>A Carta de Correcao e disciplinada pelo paragrafo 1o-A do art. 7o do Convenio S/N, de 15 de dezembro de 1970 e pode ser utilizada para regularizacao de erro ocorrido na emissao de documento fiscal, desde que o erro nao esteja relacionado com: I - as variaveis que determinam o valor do imposto tais como: base de calculo, aliquota, diferenca de preco, quantidade, valor da operacao ou da prestacao; II - a correcao de dados cadastrais que implique mudanca do remetente ou do destinatario; III - a data de emissao ou de saida.</xCondUso></detEvento></infEvento></evento></envEvento>";
		xmlCCe = MakerProxy.l2sSEFAZAssinarXML(connector, xmlCCe, "infEvento");
		String o = MakerProxy.l2sSEFAZNfeRecepcaoEvento(connector, xmlCCe);

		System.out.println("---STATUS-INICIO---");
		System.out.println(o);
		System.out.println("---STATUS-FIM---");

	}

	/**
	 * The request passed to l2sSEFAZNfeStatusServico is a null reference, not an XML string.
	 */
	private void testaStatus() throws Exception {

		String xmlStatus = null;
		String o = MakerProxy.l2sSEFAZNfeStatusServico(connector, xmlStatus);

		System.out.println("---STATUS-INICIO---");
		System.out.println(o);
		System.out.println("---STATUS-FIM---");

	}

	/**
	 * Fills one NFeXMLBuilder by path, adds it to a list, builds a lot XML from the list and signs
	 * it. Each l2sSEFAZNfeXMLDefinirValor call takes a builder, a slash path from infNFe down, a
	 * value and an optional type name that is null except for dhEmi.
	 */
	private void testeXML() throws Exception {

		List<NFeXMLBuilder> notas = new ArrayList<>();
		Date dhEmissao = new Date();

		// The model "55", series "7", number "335619" and code "00913320" given here are set again
		// below through the ide paths with the same text values.
		NFeXMLBuilder nfe1 = MakerProxy.l2sSEFAZNfeXMLCriarNFe(connector, dhEmissao, "55", "7", "335619", 1, "00913320",
				"3.10");
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/ide/cUF", "29", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/ide/cNF", "00913320", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/ide/natOp", "VENDA MERC ADQ TERC", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/ide/indPag", "1", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/ide/mod", "55", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/ide/serie", "7", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/ide/nNF", "335619", null);
		// The only value passed as a Date with a type name ("TDateTimeUTC"). The other ide fields
		// are given as plain strings with a null type.
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/ide/dhEmi", new Date(), "TDateTimeUTC");
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/ide/tpNF", "1", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/ide/idDest", "1", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/ide/cMunFG", "2927408", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/ide/tpImp", "1", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/ide/tpEmis", "1", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/ide/finNFe", "1", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/ide/indFinal", "1", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/ide/indPres", "1", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/ide/procEmi", "0", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/ide/verProc", "2.44", null);

		// Each helper writes into the same builder. The items are addressed by their nItem
		// predicate, so item 2 is filled before item 1 here without the two paths clashing.
		xmlNFeAddDest(nfe1);
		xmlNFeAddEmit(nfe1);
		xmlNFeAddDet2(nfe1);
		xmlNFeAddDet1(nfe1);

		// The totals are literal strings and are not computed from the items, so a change to any
		// item value must be matched by hand in xmlNFeAddTotal and in vDup.
		xmlNFeAddTotal(nfe1);

		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/transp/modFrete", "1", null);

		// The duplicate's vDup equals vNF in xmlNFeAddTotal (64.68).
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/cobr/dup/nDup", "7 000335619", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/cobr/dup/dVenc", "2015-05-10", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/cobr/dup/vDup", "64.68", null);

		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/infAdic/infAdFisco",
				"Base de calculo do ICMS reduzida 29,4117% conf. ART.81, INCISO II, DEC. 6284/97, combinado c/ convenios 18/92, 89/94 e 151/94.",
				null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/infAdic/infCpl",
				"; ; ; Prezado Cliente, verificamos que ate 13/04/15 encontra-se em aberto o valor total de R$ 194,51, referente a fatura(s) anterior(es). #Caso ja tenha efetuado o pagamento do debito citado, favor desconsiderar a cobranca#; ENCARGOS FINANCEIROS: MULTA 2%, JUROS DE 1% A.M. PRO RATA.; ; Periodo 20/02/15 ate 18/03/15; Valor Aproximado dos Tributos: R$ 24.34 (37.63%). Fonte: IBPT.",
				null);

		notas.add(nfe1);

		// Builds the lot from the one-element list. The builder goes in the list before this call,
		// so the lot carries only nfe1.
		String loteXML = MakerProxy.l2sSEFAZNfeXMLMontarLote(connector, "3.10", 123456L, 1, notas);

		// Signing runs on the assembled lot text and targets infNFe, so the signature covers the
		// note inside the lot rather than the wrapper.
		loteXML = MakerProxy.l2sSEFAZAssinarXML(connector, loteXML, "infNFe");

		System.out.println(loteXML);

	}

	/**
	 * Writes item 1. Its values are the same as item 2's, and each derived figure below follows
	 * from the quantity and unit price.
	 */
	private void xmlNFeAddDet1(NFeXMLBuilder nfe1) throws Exception {

		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/prod/cProd", "1005", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/prod/cEAN", "", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/prod/xProd", "GAS COMBUSTIVEL RESIDENCIAL",
				null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/prod/NCM", "27112100", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/prod/CFOP", "5656", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/prod/uCom", "M3", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/prod/qCom", "12.0000", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/prod/vUnCom", "2.57833333", null);
		// vProd is qCom times vUnCom: 12 × 2.57833333 = 30.93999996, which rounds to 30.94.
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/prod/vProd", "30.94", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/prod/cEANTrib", "", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/prod/uTrib", "M3", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/prod/qTrib", "12.0000", null);
		// Given as a double literal, while vUnCom is given as a string. The value parameter
		// accepts objects (dhEmi takes a Date), so how this number is written out is left to
		// l2sSEFAZNfeXMLDefinirValor.
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/prod/vUnTrib", 2.57833333, null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/prod/vDesc", "7.25", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/prod/vOutro", "8.65", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/prod/indTot", "1", null);

		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/imposto/vTotTrib", "12.17", null);

		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/imposto/ICMS/ICMS20/orig", "0", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/imposto/ICMS/ICMS20/CST", "20", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/imposto/ICMS/ICMS20/modBC", "3", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/imposto/ICMS/ICMS20/pRedBC", "29.4100",
				null);
		// vBC is the PIS/COFINS base reduced by pRedBC: 32.34 × (1 − 0.2941) = 22.8288, which
		// rounds to 22.83.
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/imposto/ICMS/ICMS20/vBC", "22.83", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/imposto/ICMS/ICMS20/pICMS", "17.0000",
				null);
		// vICMS is vBC times pICMS: 22.83 × 0.17 = 3.8811, which rounds to 3.88.
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/imposto/ICMS/ICMS20/vICMS", "3.88", null);

		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/imposto/IPI/cEnq", "999", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/imposto/IPI/IPINT/CST", "03", null);

		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/imposto/PIS/PISAliq/CST", "01", null);
		// The base is vProd − vDesc + vOutro: 30.94 − 7.25 + 8.65 = 32.34.
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/imposto/PIS/PISAliq/vBC", "32.34", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/imposto/PIS/PISAliq/pPIS", "1.6500", null);
		// vPIS is 32.34 × 1.65% = 0.5336, which rounds to 0.53.
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/imposto/PIS/PISAliq/vPIS", "0.53", null);

		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/imposto/COFINS/COFINSAliq/CST", "01", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/imposto/COFINS/COFINSAliq/vBC", "32.34",
				null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/imposto/COFINS/COFINSAliq/pCOFINS", "7.6000",
				null);
		// vCOFINS is 32.34 × 7.6% = 2.45784, which rounds to 2.46.
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='1']/imposto/COFINS/COFINSAliq/vCOFINS", "2.46",
				null);

	}

	/**
	 * Writes item 2 with exactly the same values as item 1, so each total in xmlNFeAddTotal is
	 * twice one item's value.
	 */
	private void xmlNFeAddDet2(NFeXMLBuilder nfe1) throws Exception {

		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/prod/cProd", "1005", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/prod/cEAN", "", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/prod/xProd", "GAS COMBUSTIVEL RESIDENCIAL",
				null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/prod/NCM", "27112100", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/prod/CFOP", "5656", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/prod/uCom", "M3", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/prod/qCom", "12.0000", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/prod/vUnCom", "2.57833333", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/prod/vProd", "30.94", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/prod/cEANTrib", "", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/prod/uTrib", "M3", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/prod/qTrib", "12.0000", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/prod/vUnTrib", 2.57833333, null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/prod/vDesc", "7.25", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/prod/vOutro", "8.65", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/prod/indTot", "1", null);

		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/imposto/vTotTrib", "12.17", null);

		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/imposto/ICMS/ICMS20/orig", "0", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/imposto/ICMS/ICMS20/CST", "20", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/imposto/ICMS/ICMS20/modBC", "3", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/imposto/ICMS/ICMS20/pRedBC", "29.4100",
				null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/imposto/ICMS/ICMS20/vBC", "22.83", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/imposto/ICMS/ICMS20/pICMS", "17.0000",
				null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/imposto/ICMS/ICMS20/vICMS", "3.88", null);

		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/imposto/IPI/cEnq", "999", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/imposto/IPI/IPINT/CST", "03", null);

		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/imposto/PIS/PISAliq/CST", "01", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/imposto/PIS/PISAliq/vBC", "32.34", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/imposto/PIS/PISAliq/pPIS", "1.6500", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/imposto/PIS/PISAliq/vPIS", "0.53", null);

		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/imposto/COFINS/COFINSAliq/CST", "01", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/imposto/COFINS/COFINSAliq/vBC", "32.34",
				null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/imposto/COFINS/COFINSAliq/pCOFINS", "7.6000",
				null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/det[@nItem='2']/imposto/COFINS/COFINSAliq/vCOFINS", "2.46",
				null);

	}

	private void xmlNFeAddTotal(NFeXMLBuilder nfe1) throws Exception {

		// Twice the item figures: vBC 2 × 22.83 = 45.66, vICMS 2 × 3.88 = 7.76, vProd 2 × 30.94 =
		// 61.88, vDesc 2 × 7.25 = 14.50, vPIS 2 × 0.53 = 1.06 and vCOFINS 2 × 2.46 = 4.92.
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/total/ICMSTot/vBC", "45.66", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/total/ICMSTot/vICMS", "7.76", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/total/ICMSTot/vICMSDeson", "0", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/total/ICMSTot/vBCST", "0", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/total/ICMSTot/vST", "0", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/total/ICMSTot/vProd", "61.88", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/total/ICMSTot/vFrete", "0", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/total/ICMSTot/vSeg", "0", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/total/ICMSTot/vDesc", "14.50", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/total/ICMSTot/vII", "0", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/total/ICMSTot/vIPI", "0", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/total/ICMSTot/vPIS", "1.06", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/total/ICMSTot/vCOFINS", "4.92", null);
		// vOutro is 2 × 8.65 = 17.30.
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/total/ICMSTot/vOutro", "17.30", null);
		// vNF = vProd − vDesc + vOutro, with the zero fields adding nothing: 61.88 − 14.50 + 17.30 =
		// 64.68.
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/total/ICMSTot/vNF", "64.68", null);
		// vTotTrib is 2 × 12.17 = 24.34. The same amount appears in infCpl as 37.63% of the note,
		// since 24.34 / 64.68 ≈ 0.3763.
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/total/ICMSTot/vTotTrib", "24.34", null);

	}

	/**
	 * Fills the recipient block, identified by a CPF instead of a CNPJ. cMun uses the same code as
	 * cMunFG and the issuer's cMun.
	 */
	private void xmlNFeAddDest(NFeXMLBuilder nfe1) throws Exception {

		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/dest/CPF", "11144477735", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/dest/xNome",
				"NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/dest/enderDest/xLgr", "AV EXEMPLO", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/dest/enderDest/nro", "100", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/dest/enderDest/xCpl",
				"SALA 1", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/dest/enderDest/xBairro", "CENTRO", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/dest/enderDest/cMun", "2927408", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/dest/enderDest/xMun", "SALVADOR", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/dest/enderDest/UF", "BA", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/dest/enderDest/CEP", "40000000", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/dest/enderDest/cPais", "1058", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/dest/enderDest/xPais", "BRASIL", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/dest/enderDest/fone", "000000000", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/dest/indIEDest", "2", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/dest/email", "contato@empresa.example", null);

	}

	/**
	 * Fills the issuer block. Its CNPJ is the same number used in the inutilization and event
	 * requests.
	 */
	private void xmlNFeAddEmit(NFeXMLBuilder nfe1) throws Exception {

		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/emit/CNPJ", "18590980000195", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/emit/xNome", "EMPRESA EXEMPLO LTDA", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/emit/xFant", "EXEMPLO", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/emit/enderEmit/xLgr", "RUA EXEMPLO", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/emit/enderEmit/nro", "200", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/emit/enderEmit/xCpl", "SALA 2", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/emit/enderEmit/xBairro", "CENTRO", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/emit/enderEmit/cMun", "2927408", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/emit/enderEmit/xMun", "SALVADOR", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/emit/enderEmit/UF", "BA", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/emit/enderEmit/CEP", "40000001", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/emit/enderEmit/cPais", "1058", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/emit/enderEmit/xPais", "BRASIL", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/emit/enderEmit/fone", "550000000000", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/emit/IE", "26005359", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(nfe1, "infNFe/emit/CRT", "3", null);

	}

	/**
	 * Prints every certificate name that MakerProxy lists for the connector, then the alias of the
	 * certificate the connector holds.
	 */
	private void testListaCertificados() throws Exception {

		List<String> certs = MakerProxy.l2sSEFAZConectorListarCertificados(connector);
		for (String c : certs) {
			System.out.println("CERTIFICADO: " + c);
		}

		// Both casts depend on the runtime types. They hold only when connector is a SEFAZConector
		// whose certificate is an X509CertMsCapi, and anything else throws ClassCastException.
		SEFAZConector nfe3 = (SEFAZConector) connector;
		X509CertMsCapi capi = (X509CertMsCapi) nfe3.getCert();
		System.out.println("SELECIONADO: " + capi.getCertificateAlias());
	}

	/**
	 * Reads a stored XML file and prints each key and value from the map that l2sSEFAZProcessarXML
	 * returns. This path does not use the connector.
	 */
	public void testesRetornoXML() throws Exception {

		String xml = loadFromFile("c:\\temp\\nfe1.xml");

		Map<String, Object> dadosXML = MakerProxy.l2sSEFAZProcessarXML(xml);
		for (String key : dadosXML.keySet()) {
			System.out.println("KEY: " + key + " = " + dadosXML.get(key));
		}

	}

	/**
	 * Must run before any connector-based test. It passes the fixed state code, false, and the
	 * certificate type, name and password chosen in the static block.
	 */
	public void init() throws Exception {
		connector = MakerProxy.l2sSEFAZInitConector(TESTE_UF, false, CERT_TIPO, CERT_NOME, CERT_SENHA);
	}

	/**
	 * Runs two queries in sequence. The first builds a receipt query from a fixed receipt number
	 * and the second builds a situation query from a fixed access key, and each reply is printed
	 * after its call.
	 */
	public void testeConsulta() throws Exception {
		System.out.println("-----------------------------");
		String xmlConsultaProtocoloReci = MakerProxy.l2sSEFAZNfeRetAutorizacaoXML(connector, "351000090200226");
		String xmlReposta1 = MakerProxy.l2sSEFAZNfeRetAutorizacao(connector, xmlConsultaProtocoloReci);
		System.out.println(xmlReposta1);
		System.out.println("-----------------------------");
		String xmlConsultaProtocoloSit = MakerProxy.l2sSEFAZNfeConsultaSitXML(connector,
				"41140806161494000172550010000000221324615473");
		String xmlReposta2 = MakerProxy.l2sSEFAZNfeConsultaProtocolo(connector, xmlConsultaProtocoloSit);
		System.out.println(xmlReposta2);

	}

	/**
	 * Signs a note read from disk on infNFe, wraps the signed text in an enviNFe lot and sends it.
	 * The signed XML is concatenated as is, so the file must hold only the note element, with no
	 * XML declaration.
	 */
	public void testesAutorizacao() throws Exception {

		String xmlNfe = loadFromFile("c:\\temp\\nfe1.xml");
		String xmlNfeAssinado = MakerProxy.l2sSEFAZAssinarXML(connector, xmlNfe, "infNFe");

		String xmlLote = "<enviNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"3.10\"><idLote>142912366479239</idLote><indSinc>1</indSinc>"
				+ xmlNfeAssinado + "</enviNFe>";

		String xmlLoteResposta = MakerProxy.l2sSEFAZNfeAutorizacao(connector, xmlLote);
		System.out.println(xmlLoteResposta);

		// The receipt number here is a fixed literal and is not taken from xmlLoteResposta, so
		// this query is not tied to the lot just sent.
		String xmlConsultaLote = "<consReciNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"3.10\"><tpAmb>1</tpAmb><nRec>351000090298449</nRec></consReciNFe>";
		String xmlConsultaLoteResposta = MakerProxy.l2sSEFAZNfeRetAutorizacao(connector, xmlConsultaLote);
		System.out.println(xmlConsultaLoteResposta);

	}

	/**
	 * Returns the whole file as one string, with the platform line separator appended after every
	 * line, including the last. An empty file gives an empty string.
	 */
	private static String loadFromFile(String file) throws IOException {

		// FileReader decodes with the platform default charset, so a UTF-8 file can read
		// differently on systems with another default.
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line = null;
		StringBuilder stringBuilder = new StringBuilder();
		String ls = System.getProperty("line.separator");

		while ((line = reader.readLine()) != null) {
			stringBuilder.append(line);
			stringBuilder.append(ls);
		}

		reader.close();
		return stringBuilder.toString();
	}

}
