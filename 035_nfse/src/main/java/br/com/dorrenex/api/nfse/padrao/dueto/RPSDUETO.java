/*
 * Builds one DUETO RPS as DOM elements inside its lot's ListaRps. The constructor adds Rps, InfRps
 * and IdentificacaoRps; setDadosBasicos then creates the Status, Servico, Valores, Prestador and
 * Tomador elements that the other setters append into, so it must run before them. Optional values
 * are written only when present or non-zero, and amounts use the "0.00" mask. getXML serializes
 * just this Rps element, while the signed batch comes from the lot.
 */
package br.com.dorrenex.api.nfse.padrao.dueto;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.StringWriter;
import java.util.Date;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RPSDUETO extends RPS {

	LoteRPS loteRPS;
	/**
	 * rpsElement is this RPS's node in ListaRps; the elements after infRpsElement stay null until
	 * setDadosBasicos runs.
	 */
	Element rpsElement;
	Element infRpsElement;
	Element Servico;
	Element Status;
	Element Valores;
	Element Tomador;

	public RPSDUETO(LoteRPSDUETO loteRPS, int numero, String serie, int tipo, int idRps) {
		super(loteRPS);
		this.loteRPS = loteRPS;
		this.rpsElement = Util.addXMLElement(loteRPS.getListaRPS(), "Rps");
		this.infRpsElement = Util.addXMLElement(this.rpsElement, "InfRps");
		// The id is the lot's running counter, so the first RPS of a lot gets id="1".
		this.infRpsElement.setAttribute(this.loteRPS.getConector().getMunicipio().getIdAttribute(),
				String.valueOf(idRps));
		addIdentificacaoRPS(this.infRpsElement, null, "IdentificacaoRps", numero, serie, tipo);
	}

	@Override
	public void setDadosBasicos(Date dataEmissao, int naturezaOperacao, int regimeEspecial,
		boolean optanteSimplesNacional, boolean incentivadorCultural, int status) {

		Util.addXMLElement(this.infRpsElement, "DataEmissao", dataEmissao);
		Util.addXMLElement(this.infRpsElement, "NaturezaOperacao", naturezaOperacao);
		// RegimeEspecialTributacao is written only for positive codes; 0 or less leaves it out.
		if (regimeEspecial > 0)
			Util.addXMLElement(this.infRpsElement, "RegimeEspecialTributacao", regimeEspecial);

		Util.addXMLElement(this.infRpsElement, "OptanteSimplesNacional", optanteSimplesNacional);
		Util.addXMLElement(this.infRpsElement, "IncentivadorCultural", incentivadorCultural);
		this.Status = Util.addXMLElement(this.infRpsElement, "Status", status);

		this.Servico = Util.addXMLElement(this.infRpsElement, "Servico");
		this.Valores = Util.addXMLElement(this.Servico, "Valores");

		Element prestadorElement = Util.addXMLElement(this.infRpsElement, "Prestador");

		Util.addXMLElement(prestadorElement, "Cnpj", this.loteRPS.getCNPJ());
		Util.addXMLElement(prestadorElement, "InscricaoMunicipal", this.loteRPS.getInscricaoMunicipal());
		this.Tomador = Util.addXMLElement(this.infRpsElement, "Tomador");
	}

	@Override
	public void setDadosConstrucaoCivil(String codigoObra, String art) {
		if (null == codigoObra || codigoObra.trim().equals(""))
			return;
		Element construcaoElement = Util.addXMLElement(this.infRpsElement, "ConstrucaoCivil");

		Util.addXMLElement(construcaoElement, "CodigoObra", codigoObra);
		Util.addXMLElement(construcaoElement, "Art", art);
	}

	@Override
	public void setRPSSubstituido(int numero, String serie, int tipo) {
		// Placed relative to Status through Util.insertXMLElement, so setDadosBasicos has to run
		// first or Status is null.
		this.addIdentificacaoRPS(this.infRpsElement, this.Status, "RpsSubstituido", numero, serie, tipo);
	}

	@Override
	public void setValoresTotais(double valorServicos, double valorDeducoes, double valorPIS, double valorCOFINS,
		double valorINSS, double valorIR, double valorCSLL, boolean issRetido, double valorISS, double valorISSRetido,
		double outrasRetencoes, double baseCalculo, double valorLiquidoNFSe, double descontoIncondicionado,
		double descontoCondicionado) {
		// ValorServicos, IssRetido and BaseCalculo are always written; the other amounts go
		// through addValorOpcional and vanish when exactly zero.
		Util.addXMLElement(this.Valores, "ValorServicos", valorServicos, getNumberMask());
		this.addValorOpcional(this.Valores, "ValorDeducoes", valorDeducoes);
		this.addValorOpcional(this.Valores, "ValorPis", valorPIS);
		this.addValorOpcional(this.Valores, "ValorCofins", valorCOFINS);
		this.addValorOpcional(this.Valores, "ValorInss", valorINSS);
		this.addValorOpcional(this.Valores, "ValorIr", valorIR);
		this.addValorOpcional(this.Valores, "ValorCsll", valorCSLL);
		Util.addXMLElement(this.Valores, "IssRetido", issRetido);
		// Only one ISS amount is sent: with issRetido true, ValorIssRetido is written and valorISS
		// is ignored; otherwise the reverse.
		if (issRetido)
			Util.addXMLElement(this.Valores, "ValorIssRetido", valorISSRetido, getNumberMask());
		else
			Util.addXMLElement(this.Valores, "ValorIss", valorISS, getNumberMask());

		this.addValorOpcional(this.Valores, "OutrasRetencoes", outrasRetencoes);
		Util.addXMLElement(this.Valores, "BaseCalculo", baseCalculo, getNumberMask());
		// Aliquota is created empty at this position so the element order is fixed; setAliquotas
		// later writes its value with Util.setXMLElement.
		Util.addXMLElement(this.Valores, "Aliquota", "");
		this.addValorOpcional(this.Valores, "ValorLiquidoNfse", valorLiquidoNFSe);
		this.addValorOpcional(this.Valores, "DescontoIncondicionado", descontoIncondicionado);
		this.addValorOpcional(this.Valores, "DescontoCondicionado", descontoCondicionado);
	}

	@Override
	public void setDadosServico(String itemListaServico, String codigoCnae, String codigoTributacaoMunicipio,
		String discriminacao, int codigoMunicipio, int codigoMunicipioIncidencia) {
		Util.addXMLElement(this.Servico, "ItemListaServico", itemListaServico);

		// CNAE and municipal tax code are written only when non-null and non-empty.
		if (!StrUtils.isNullOrEmpty(codigoCnae))
			Util.addXMLElement(this.Servico, "CodigoCnae", codigoCnae);
		if (!StrUtils.isNullOrEmpty(codigoTributacaoMunicipio))
			Util.addXMLElement(this.Servico, "CodigoTributacaoMunicipio", codigoTributacaoMunicipio);

		Util.addXMLElement(this.Servico, "Discriminacao", discriminacao, 2000);
		Util.addXMLElement(this.Servico, "CodigoMunicipio", codigoMunicipio);

	}

	@Override
	public void setIdentificacaoTomador(String CPFCNPJ, String razaoSocial, String email, String telefone,
		String inscricao) {
		Element cpfcnpjElement = null;
		cpfcnpjElement = Util.addXMLElement(this.Tomador, "IdentificacaoTomador");
		Element tomadorCPFCNPJ = null;
		tomadorCPFCNPJ = Util.addXMLElement(cpfcnpjElement, "CpfCnpj");

		// Only digits are kept before choosing the tag: "12.345.678/0001-90" has 14 digits and
		// becomes Cnpj, while "123.456.789-09" has 11 and becomes Cpf.
		CPFCNPJ = Util.keepOnlyNumbers(CPFCNPJ);
		if (CPFCNPJ.length() > 11) {
			Util.addXMLElement(tomadorCPFCNPJ, "Cnpj", CPFCNPJ);
		} else {
			Util.addXMLElement(tomadorCPFCNPJ, "Cpf", CPFCNPJ);
		}

		if (!StrUtils.isNullOrEmpty(razaoSocial))
			Util.addXMLElement(this.Tomador, "RazaoSocial", razaoSocial, 115);

	}

	@Override
	public void setEnderecoTomador(String tipoLogradouro, String logradouro, String numero, String complemento,
		String bairro, String CEP, String codigoMunicipio, String UF, String pais, String email, String telefone) {
		// tipoLogradouro, complemento and email are dereferenced directly, so they must be
		// non-null; an empty type leaves logradouro unchanged, while "Rua" and "Flores" give "Rua
		// Flores".
		if (!tipoLogradouro.equals(""))
			logradouro = tipoLogradouro + " " + logradouro;

		Element enderecoElement = Util.addXMLElement(this.Tomador, "Endereco");

		Util.addXMLElement(enderecoElement, "Endereco", logradouro, 125);
		Util.addXMLElement(enderecoElement, "Numero", numero, 10);
		if (!complemento.trim().equals(""))
			Util.addXMLElement(enderecoElement, "Complemento", complemento, 60);
		Util.addXMLElement(enderecoElement, "Bairro", bairro, 60);
		// Municipio.getCodIBGE may translate the given code with the UF; when it returns null the
		// caller's value is sent unchanged.
		String codigo = Municipio.getCodIBGE(codigoMunicipio, UF);
		if (codigo != null)
			codigoMunicipio = codigo;
		Util.addXMLElement(enderecoElement, "CodigoMunicipio", codigoMunicipio);
		Util.addXMLElement(enderecoElement, "Uf", UF);
		Util.addXMLElement(enderecoElement, "Cep", CEP);

		telefone = Util.keepOnlyNumbers(telefone);
		// Contato is created only when there is an email or a phone with at least one digit, so an
		// empty contact element is never added.
		if (!email.equals("") || !telefone.equals("")) {
			Element contatoElement = Util.addXMLElement(this.Tomador, "Contato");
			if (!telefone.equals(""))
				Util.addXMLElement(contatoElement, "Telefone", telefone, 11);
			if (!email.equals(""))
				Util.addXMLElement(contatoElement, "Email", email, 80);
		}
	}

	private void addIdentificacaoRPS(Element root, Element previous, String name, int numero, String serie, int tipo) {
		// The identification is always placed under infRpsElement; previous null is passed for the
		// initial identification, Status for a replaced RPS.
		Element identElement = Util.insertXMLElement(this.infRpsElement, previous, name);
		Util.addXMLElement(identElement, "Numero", numero);
		Util.addXMLElement(identElement, "Serie", serie);
		Util.addXMLElement(identElement, "Tipo", tipo);
	}

	@Override
	public String getXML() throws Exception {
		// Serializes only this Rps subtree, indented, without an XML declaration and in US-ASCII.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "US-ASCII");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter sw = new StringWriter();
		StreamResult result = new StreamResult(sw);
		DOMSource source = new DOMSource(this.rpsElement);
		transformer.transform(source, result);
		return sw.toString();
	}

	@Override
	protected Node getRPSElement() {
		return this.rpsElement;
	}

	@Override
	public void setAliquotas(double aliquota, double PIS, double COFINS, double INSS, double IR, double CSLL) {
		// The rate arrives as a percentage and is stored as a fraction: 5 becomes 0.05 and 2.5
		// becomes 0.025, both formatted with "0.0###".
		Util.setXMLElement(this.Valores, "Aliquota", aliquota / 100, "0.0###");
	}

	@Override
	protected String getNumberMask() {
		return "0.00";
	}

	private void addValorOpcional(Element root, String name, double value) {
		// Exactly 0.0 omits the element; any other value, e.g. 12.5, is written as "12.50".
		if (value != 0.0d) {
			Util.addXMLElement(this.Valores, name, value, getNumberMask());
		}
	}

	@Override
	public void setEnderecoPrestacao(String tipoLogradouro, String logradouro, String numero, String complemento,
		String bairro, String CEP, String codigoMunicipio, String UF, String pais) {
	}

	@Override
	public LoteRPS getLote() {
		return this.loteRPS;
	}
}
