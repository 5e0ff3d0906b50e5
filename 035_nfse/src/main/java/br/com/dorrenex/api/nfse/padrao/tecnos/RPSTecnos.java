/*
 * Builds one RPS entry in the ABRASF 2 layout with this provider's changes. It adds wrapper
 * elements around the declaration and the service data. It writes fixed placeholder blocks for
 * civil construction, intermediary and tax-burden fields. It fills defaults for empty inputs and
 * uses its own number and date formats. The parent class drives construction and calls these
 * hooks. Element names are passed through fixElementName against their parent element.
 */
package br.com.dorrenex.api.nfse.padrao.tecnos;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;
import br.com.dorrenex.api.utils.StrUtils;

import org.w3c.dom.Element;

public class RPSTecnos extends RPSABRASF2 {

	public RPSTecnos(LoteRPS lote, int numero, String serie, int tipo, int sequencia) {
		super(lote, numero, serie, tipo, sequencia);
	}

	@Override
	protected void buildCpfCNPJ(Element pai, String cpfCnpj) {
		super.buildCpfCNPJ(pai, cpfCnpj);
		// Also adds the lot's company name under the same parent.
		Util.addXMLElement(pai, fixElementName(pai, "RazaoSocial"), getLote().getRazaoSocial());
	}

	@Override
	protected Element createInfDeclaracaoPrestacaoServico(Element infRps) {
		// Inserts a tcDeclaracaoPrestacaoServico wrapper; callers receive the inner
		// InfDeclaracaoPrestacaoServico.
		Element declaracaoPrestacao = Util.addXMLElement(infRps, "tcDeclaracaoPrestacaoServico");
		return Util.addXMLElement(declaracaoPrestacao, "InfDeclaracaoPrestacaoServico");
	}

	@Override
	protected Element createTagServico(Element infDeclaracao) {
		// Returns the inner tcDadosServico, so service fields land there instead of directly under
		// Servico.
		Element servico = Util.addXMLElement(infDeclaracao, fixElementName(infDeclaracao, "Servico"));
		return Util.addXMLElement(servico, fixElementName(servico, "tcDadosServico"));
	}

	@Override
	protected String getNumberMask() {
		// Default value mask with at most two decimals and no trailing zeros. For example, 10.50
		// is written as 10.5 and 10.0 as 10.
		return "0.##";
	}

	@Override
	public void setDadosServico(String codigoServico, String codigoCNAE, String codigoTributacaoMunicipio
			, String descricao, int codigoMunicipioServico, int codigoMunicipioIncidencia) {
		// An empty codigoTributacaoMunicipio is sent as "0".
		super.setDadosServico(codigoServico, codigoCNAE, StrUtils.isNullOrEmpty(codigoTributacaoMunicipio) ? "0" : codigoTributacaoMunicipio, descricao
				, codigoMunicipioServico, codigoMunicipioIncidencia);
		// Every RPS is marked with substituted-RPS values 0, an empty series and 1. An empty
		// NumeroProcesso is also added under Servico.
		setRPSSubstituido(0, "", 1);

		Util.addXMLElement(Servico, fixElementName(Servico, "NumeroProcesso"), "");
	}

	@Override
	protected String getIdValue(int sequencia, int numero, String serie, int tipo) {
		// The Id is the numero alone; for example, numero 3 gives "3". sequencia, serie and tipo are
		// ignored.
		return String.valueOf(numero);
	}

	@Override
	protected String getNumberMask(String tagName) {
		// Aliquota always has four decimals, so 2 becomes 2.0000. Numero is zero-padded to seven
		// digits, so 42 becomes 0000042.
		if("Aliquota".equals(tagName)) return "0.0000";
		if("Numero".equals(tagName)) return "0000000";
		return super.getNumberMask(tagName);
	}

	@Override
	protected String getDateTimeFormat(Element pai, String tagName) {
		// Uses a date-and-time pattern when getIncludeTime returns true, and a date-only pattern
		// otherwise.
		boolean isDateTime = getIncludeTime(pai, tagName);
		return isDateTime ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd";
	}

	//Formato para as datas do XML
	@Override
	protected boolean getIncludeTime(Element pai, String tagName) {
		if("DataEmissao".equals(tagName))
			return true;
		if("Competencia".equals(tagName))
			return true;
		return super.getIncludeTime(pai, tagName);
	}

	@Override
	public void setValoresTotais(double valorServicos, double valorDeducoes
			, double valorPis, double valorCofins, double valorInss, double valorIr
			, double valorCsll, boolean issRetido, double valorIss
			, double valorIssRetido, double outrasRetencoes
			, double baseCalculo, double valorLiquidoNfse
			, double descontoIncondicionado, double descontoCondicionado) {

		// The two zero-valued fields are added before the parent writes the totals.
		Util.addXMLElement(Valores, fixElementName(Valores, "BaseCalculoCRS"), 0.0, getNumberMask());
		Util.addXMLElement(Valores, fixElementName(Valores, "IrrfIndenizacao"), 0.0, getNumberMask());
		super.setValoresTotais(valorServicos, valorDeducoes, valorPis, valorCofins, valorInss, valorIr, valorCsll
				, issRetido, valorIss, valorIssRetido, outrasRetencoes
				,baseCalculo, valorLiquidoNfse, descontoIncondicionado, descontoCondicionado);

	}

	@Override
	protected void createIssRetido(Element valores) {
		super.createIssRetido(valores);
		// Sets the retention responsible to 1 after the parent writes the ISS-retained data.
		Util.setXMLElement(valores, fixElementName(Servico, "ResponsavelRetencao"), "1");
	}

	@Override
	protected void addValorOpcional(Element pai, String tagName, double value) {
		// Writes the value even when it is zero, using the class-wide mask. The tag name is not
		// passed through fixElementName.
		Util.addXMLElement(pai, tagName, value, this.getNumberMask());
	}

	@Override
	protected void addValorOpcional(Element pai, String tagName, String value, int format, String[] decodes) {
		// The format is passed on and decodes is ignored.
		Util.addXMLElement(pai, tagName, value, format);
	}

	@Override
	public void setIdentificacaoTomador(String cnpjCpf, String inscricaoMunicipal, String razaoSocial
			, String email, String siglaUf) {
		// An empty e-mail is sent as 0.
		if(StrUtils.isNullOrEmpty(email)) email = "0";
		super.setIdentificacaoTomador(cnpjCpf, inscricaoMunicipal, razaoSocial, email, siglaUf);
	}

	// Codigo do pais padrao: 1058
	@Override
	public void setEnderecoTomador(String tipoLogradouro, String logradouro, String numero
			, String complemento, String bairro, String cep, String codigoMunicipio, String uf
			, String codigoPais, String email, String telefone) {
		if(StrUtils.isNullOrEmpty(codigoPais)) codigoPais = "1058";
		super.setEnderecoTomador(tipoLogradouro, logradouro, numero, complemento, bairro, cep, codigoMunicipio, uf
				, codigoPais, email, telefone);
	}

	@Override
	protected void addDadosConstrucaoCivil(Element RPS) {
		// Adds an empty ConstrucaoCivil block with blank CodigoObra and Art, whatever data the RPS
		// holds.
		Element construcaoCivil = Util.addXMLElement(RPS, fixElementName(RPS, "ConstrucaoCivil"));
		Util.addXMLElement(construcaoCivil, fixElementName(construcaoCivil, "CodigoObra"));
		Util.addXMLElement(construcaoCivil, fixElementName(construcaoCivil, "Art"));
	}

	@Override
	protected void addDadosIntermediario(Element RPS) {
		// Adds a fixed intermediary block with an eleven-zero CPF and a blank registration and
		// name.
		Element intermediario = Util.addXMLElement(RPS, fixElementName(RPS, "Intermediario"));
		Element identificacaoIntermediario = Util.addXMLElement(intermediario, fixElementName(intermediario, "IdentificacaoIntermediario"));
		Element cpfCnpjIntermediario = Util.addXMLElement(identificacaoIntermediario, fixElementName(identificacaoIntermediario, "CpfCnpj"), "");
		Util.setXMLElement(cpfCnpjIntermediario, fixElementName(cpfCnpjIntermediario, "Cpf"), "00000000000");
		Util.setXMLElement(identificacaoIntermediario, fixElementName(identificacaoIntermediario, "InscricaoMunicipal"), "");
		Util.setXMLElement(intermediario, fixElementName(intermediario, "RazaoSocial"), "");
	}

	@Override
	protected void addNaturezaOperacao(Element infDeclaracao, int naturezaOperacao) {
		Util.addXMLElement(infDeclaracao, fixElementName(infDeclaracao, "NaturezaOperacao"), naturezaOperacao);
	}

	@Override
	protected void addPercentuaisTributos(Element infDeclaracao) {
		// Tax-burden values are written as zero and the document-kind fields are fixed. IdCidade
		// comes from the IBGE code of the connector's municipality.
		Util.addXMLElement(infDeclaracao, fixElementName(infDeclaracao, "PercentualCargaTributaria"), 0);
		Util.addXMLElement(infDeclaracao, fixElementName(infDeclaracao, "ValorCargaTributaria"), 0);
		Util.addXMLElement(infDeclaracao, fixElementName(infDeclaracao, "PercentualCargaTributariaMunicipal"), 0);
		Util.addXMLElement(infDeclaracao, fixElementName(infDeclaracao, "ValorCargaTributariaMunicipal"), 0);
		Util.addXMLElement(infDeclaracao, fixElementName(infDeclaracao, "PercentualCargaTributariaEstadual"), 0);
		Util.addXMLElement(infDeclaracao, fixElementName(infDeclaracao, "ValorCargaTributariaEstadual"), 0);
		Util.addXMLElement(infDeclaracao, fixElementName(infDeclaracao, "OutrasInformacoes"), "");

		Util.addXMLElement(infDeclaracao, fixElementName(infDeclaracao, "TipoNota"), "1");
		Util.addXMLElement(infDeclaracao, fixElementName(infDeclaracao, "SiglaUF"), "");
		Util.addXMLElement(infDeclaracao, fixElementName(infDeclaracao, "IdCidade"), getLote().getConector().getMunicipio().getCodIBGE());

		Util.addXMLElement(infDeclaracao, fixElementName(infDeclaracao, "EspecieDocumento"), "0");
		Util.addXMLElement(infDeclaracao, fixElementName(infDeclaracao, "SerieTalonario"), "0");
		Util.addXMLElement(infDeclaracao, fixElementName(infDeclaracao, "FormaPagamento"), "0");
		Util.addXMLElement(infDeclaracao, fixElementName(infDeclaracao, "NumeroParcelas"), "0");
	}
}
