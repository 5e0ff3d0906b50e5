/*
 * Builds one RPS record for a municipal service-invoice layout by writing values into a shared
 * NFSeXMLBuilder under slash-separated tag paths such as "tomador/cpfcnpj". The constructor sets
 * the receipt number, series, provider CNPJ and provider city, and reads the municipality's
 * ISS-withholding flag. The overridden setters then fill issue data, taker, service, totals and
 * rates in whatever order the caller uses. Some values are also kept in fields for the getters,
 * and getQtdTributos depends on the withheld ISS stored by setValoresTotais, so it should be
 * called after that method.
 */
package br.com.dorrenex.api.nfse.padrao.nfsenet;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.xml.NFSeXMLBuilder;

import java.util.Date;

import org.w3c.dom.Node;

public class RPSNFSeNet extends RPS {

	private NFSeXMLBuilder builder;

	private Date dataEmissao;

	private double valorTributos;

	private double valorIssRetido;

	private double valorIss;

	private double valorDeducoes;

	private double valorNFS;

	private int tipoTributacao;

	private boolean optanteSimplesNacional;

	private boolean destacaIssRetido;

	public RPSNFSeNet(NFSeXMLBuilder xmlBuilder, LoteRPSNFSeNet loteRPS,
	        int numero, String serie, int tipo, int sequence) {

		this.builder = xmlBuilder;

		// The cast requires the lote's connector to return a MunicipioNFSeNet; any other
		// municipality type throws ClassCastException here.
		MunicipioNFSeNet mun = (MunicipioNFSeNet) loteRPS.getConector()
		        .getMunicipio();
		// The flag is read once, so later changes to the municipality do not affect this RPS.
		this.destacaIssRetido = mun.destacaIssRetido();

		// Rps
		setValue("rps/nro_recibo_provisorio", numero);
		setValue("rps/serie_recibo_provisorio", serie);

		// NF
		setValue("nf", null);

		// Prestador
		setValue("prestador/cpfcnpj", loteRPS.getCNPJ());
		setValue("prestador/cidade", mun.getCodSIAF());
	}

	@Override
	protected Node getRPSElement() {
		return null;
	}

	/**
	 * Every write goes through here: the path passes through getTagPath unchanged, and the builder
	 * receives null as its third argument.
	 */
	private void setValue(String tag, Object value) {
		this.builder.setValue(getTagPath(tag), value, null);
	}

	@Override
	public void setDadosBasicos(Date DataEmissao, int NaturezaOperacao,
	        int RegimeEspecialTributacao, boolean optanteSimplesNacional,
	        boolean IncentivadorCultural, int Status) {
		setDataEmissao(DataEmissao);
		// The same Date is written to both the date tag and the time tag, so the builder's
		// handling of these paths decides which part of it appears in each.
		setValue("rps/data_emissao_recibo_provisorio", DataEmissao);
		setValue("rps/hora_emissao_recibo_provisorio", DataEmissao);

		// The special-regime code fills situacao_tributaria and is also kept in tipoTributacao for
		// getTipoTributacao.
		setValue("itens/lista/situacao_tributaria", RegimeEspecialTributacao);

		// Abaixo é para uso da classe
		this.tipoTributacao = RegimeEspecialTributacao;
		this.optanteSimplesNacional = optanteSimplesNacional;
	}

	@Override
	public void setRPSSubstituido(int numero, String serie, int tipo) {
	}

	private void setDataEmissao(Date value) {
		this.dataEmissao = value;
	}

	@Override
	public void setIdentificacaoTomador(String numDoc, String razaoSocial,
	        String nomeFantasia, String inscMunicipal, String inscEstadual) {
		// Only digits are kept, so the length test counts digits. For example, "123.456.789-01"
		// becomes 11 digits and is typed "F", while a 14-digit CNPJ is typed "J".
		String cpfCNPJ = Util.keepOnlyNumbers(numDoc);

		setValue("tomador/endereco_informado", "S");

		// Tomador
		setValue("tomador/tipo", (cpfCNPJ.length() <= 11 ? "F" : "J"));
		setValue("tomador/cpfcnpj", cpfCNPJ);
		setValue("tomador/ie", inscEstadual);
		setValue("tomador/nome_razao_social", razaoSocial);
		setValue("tomador/sobrenome_nome_fantasia", nomeFantasia);
	}

	@Override
	public void setEnderecoTomador(String tpLogradouro, String logradouro,
	        String Numero, String Complemento, String Bairro, String Cep,
	        String CodigoMunicipio, String Uf, String cPais, String eMail,
	        String telefone) {

		setValue("tomador/logradouro", logradouro);
		setValue("tomador/numero_residencia", Numero);
		setValue("tomador/complemento", Complemento);
		setValue("tomador/bairro", Bairro);
		// The IBGE code is looked up from the given municipality code and UF, then converted to
		// the SIAFI code the layout expects.
		setValue("tomador/cidade",
		        Municipio.convertIBGEtoSIAFI(Municipio.getCodIBGE(
		                CodigoMunicipio, Uf)));
		setValue("tomador/cep", Cep);

		// Trata telefone
		String ddd = "";
		// A phone longer than 9 characters is split so that its first two characters become the
		// area code. For example, "11987654321" gives ddd "11" and number "987654321", while
		// "987654321" keeps an empty ddd.
		if (telefone.length() > 9) {
			ddd = telefone.substring(0, 2);
			telefone = telefone.substring(2);
		}

		// The same ddd and number fill both the commercial and the residential phone tags.
		setValue("tomador/ddd_fone_comercial", ddd);
		setValue("tomador/fone_comercial", telefone);
		setValue("tomador/ddd_fone_residencial", ddd);
		setValue("tomador/fone_residencial", telefone);

		setValue("tomador/email", eMail);
	}

	@Override
	public void setEnderecoPrestacao(String tpLogradouro, String logradouro,
	        String numero, String complemento, String bairro, String cep,
	        String codigoMunicipio, String uf, String cPais) {
	}

	private String getTagPath(String tagName) {
		return tagName;
	}

	@Override
	public void setValoresTotais(double ValorServicos, double ValorDeducoes,
	        double ValorPis, double ValorCofins, double ValorINSS,
	        double ValorIr, double ValorCsll, boolean IssRetido, double ValorIss,
	        double ValorIssRetido, double OutrasRetencoes, double BaseCalculo,
	        double ValorLiquidoNfse, double DescontoIncondicionado,
	        double DescontoCondicionado) {

		// Only one ISS amount survives. With IssRetido true, ValorIss 50 and ValorIssRetido 50,
		// the stored values are 0 and 50; with it false, they are 50 and 0.
		if (IssRetido) {
			ValorIss = 0;
		} else {
			ValorIssRetido = 0;
		}
		this.valorIss = ValorIss;
		this.valorIssRetido = ValorIssRetido;

		// NF
		setValue("nf/valor_total", ValorServicos);
		// ValorDeducoes fills both the note discount tag and the item deduction tag.
		setValue("nf/valor_desconto", ValorDeducoes);
		setValue("nf/valor_ir", ValorIr);
		setValue("nf/valor_inss", ValorINSS);
		setValue("nf/valor_contribuicao_social", ValorCsll);
		setValue("nf/valor_pis", ValorPis);
		setValue("nf/valor_cofins", ValorCofins);

		// Controle de Itens
		setValue("itens/lista/tributa_municipio_prestador", IssRetido ? "N"
		        : "S");
		setValue("itens/lista/valor_tributavel", BaseCalculo);
		setValue("itens/lista/valor_deducao", ValorDeducoes);
		setValue("itens/lista/valor_issrf", ValorIssRetido);
	}

	private boolean destacaIssRetido() {
		return this.destacaIssRetido;
	}

	@Override
	public void setDadosServico(String ItemListaServico, String CodigoCnae,
	        String CodigoTributacaoMunicipio, String Discriminacao,
	        int CodigoMunicipio) {

		setValue("itens/lista/codigo_item_lista_servico", ItemListaServico);
		setValue("itens/lista/descritivo", Discriminacao);
		// The service location arrives as an IBGE code and is stored as SIAFI.
		setValue("itens/lista/codigo_local_prestacao_servico",
		        Municipio.convertIBGEtoSIAFI(CodigoMunicipio));

	}

	@Override
	public void setAliquotas(double AliquotaISS, double AliquotaPIS,
	        double AliquotaCOFINS, double AliquotaINSS, double AliquotaIR,
	        double AliquotaCSLL) {

		// Only the ISS rate is written to the XML.
		setValue("itens/lista/aliquota_item_lista_servico", AliquotaISS);

		if (destacaIssRetido()) {
		}
	}

	public Date getDataEmissao() {
		return this.dataEmissao;
	}

	public double getValorNFS() {
		return this.valorNFS;
	}

	public double getValorISS() {
		return this.valorIss;
	}

	public double getValorDed() {
		return this.valorDeducoes;
	}

	public double getValorIssRetido() {
		return this.valorIssRetido;
	}

	public double getValorTributos() {
		return this.valorTributos;
	}

	public int getQtdTributos() {
		// The count is 6 only when the municipality sets the flag and withheld ISS is positive.
		// For example, a flag set with valorIssRetido 50 gives 6, and a flag set with
		// valorIssRetido 0 gives 5.
		return (destacaIssRetido() && this.valorIssRetido > 0) ? 6 : 5;
	}

	public int getTipoTributacao() {
		return this.tipoTributacao;
	}

	public boolean getOptanteSimplesNacional() {
		return this.optanteSimplesNacional;
	}

}
