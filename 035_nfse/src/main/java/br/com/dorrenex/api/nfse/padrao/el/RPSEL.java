/*
 * Fills one RPS entry of an EL-pattern batch by writing values into a shared NFSeXMLBuilder under
 * ListaRps/Rps[sequence], so RPSEL objects built with different sequence numbers write into
 * separate Rps elements of one document. The constructor writes the identifier, the defaults and
 * the provider data taken from the LoteRPSEL and its connector parameters, and the overridden
 * setters then add dates, taker, totals, service and place of service. A later write to the same
 * path replaces the earlier one, which is how setValoresTotais replaces the IssRetido default and
 * setEnderecoPrestacao replaces LocalPrestacao and clears the rate.
 */
package br.com.dorrenex.api.nfse.padrao.el;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.xml.NFSeXMLBuilder;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;

import org.w3c.dom.Node;

public class RPSEL extends RPS {

	private NFSeXMLBuilder builder;
	/**
	 * Index of this RPS inside ListaRps; it is the only thing that separates this entry's paths
	 * from those of the other RPS objects sharing the builder.
	 */
	private int sequence;
	private LoteRPSEL loteRPS;

	public RPSEL(final NFSeXMLBuilder builder, final LoteRPSEL loteRPS, int numero, String serie, int tipo,
			int sequence) {
		super(loteRPS);
		this.sequence = sequence;
		this.builder = builder;
		this.loteRPS = loteRPS;

		loteRPS.getConector().getMunicipio();
		// Parts are joined with no separators: serie "A", tipo 1 and sequence 3 give the prefix
		// "A13", followed by numero passed through StrUtils.concatLeft with width 20 and fill "0".
		setValue("Id", serie + String.valueOf(tipo) + sequence + StrUtils.concatLeft(String.valueOf(numero), 20, "0"));
		// These are defaults that later setters may overwrite: LocalPrestacao becomes 1 in
		// setEnderecoPrestacao, IssRetido follows the flag in setValoresTotais, and DataEmissao is
		// replaced in setDadosBasicos.
		setValue("LocalPrestacao", 2);
		setValue("IssRetido", 2);
		setValue("DataEmissao", "");

		setValue("IdentificacaoRps/Numero", numero);
		setValue("IdentificacaoRps/Serie", serie);
		// Tipo is always written as 1 here, whatever tipo value went into the Id above.
		setValue("IdentificacaoRps/Tipo", 1);

		setValue("DadosPrestador/IdentificacaoPrestador/CpfCnpj", loteRPS.getCNPJ());
		setValue("DadosPrestador/IdentificacaoPrestador/IndicacaoCpfCnpj", 2);
		setValue("DadosPrestador/IdentificacaoPrestador/InscricaoMunicipal", loteRPS.getInscricaoMunicipal());
		setValue("DadosPrestador/RazaoSocial", loteRPS.getRazaoSocial());
		setValue("DadosPrestador/Contato/Email", loteRPS.getConector().getParam("email"));
		setValue("DadosPrestador/NomeFantasia", loteRPS.getConector().getParam("nome_fantasia"));
		setValue("DadosPrestador/Endereco/LogradouroTipo",
				loteRPS.getConector().getParam("DadosPrestador/Endereco/LogradouroTipo"));
		setValue("DadosPrestador/Endereco/Logradouro",
				loteRPS.getConector().getParam("DadosPrestador/Endereco/Logradouro"));
		setValue("DadosPrestador/Endereco/LogradouroComplemento",
				loteRPS.getConector().getParam("DadosPrestador/Endereco/LogradouroComplemento"));
		setValue("DadosPrestador/Endereco/Bairro", loteRPS.getConector().getParam("DadosPrestador/Endereco/Bairro"));
		setValue("DadosPrestador/Endereco/CodigoMunicipio",
				loteRPS.getConector().getParam("DadosPrestador/Endereco/CodigoMunicipio"));
		setValue("DadosPrestador/Endereco/Municipio",
				loteRPS.getConector().getParam("DadosPrestador/Endereco/Municipio"));
		setValue("DadosPrestador/Endereco/Uf", loteRPS.getConector().getParam("DadosPrestador/Endereco/Uf"));
		setValue("DadosPrestador/Endereco/Cep", loteRPS.getConector().getParam("DadosPrestador/Endereco/Cep"));
	}

	/**
	 * Every write from this class goes through here, so each relative path lands inside this RPS's
	 * own Rps element.
	 */
	private void setValue(final String caminho, final Object valor) {
		builder.setValue(getTagPath(caminho), valor, null);
	}

	@Override
	public void setDadosBasicos(Date dataEmissao, int naturezaOperacao, int regimeEspecialTributacao,
			boolean optanteSimples, boolean incentivadorCultural, int statusRPS) {
		// Each boolean flag is written as 1 for true and 2 for false.
		setValue("DataEmissao", dataEmissao);
		setValue("DadosPrestador/IncentivadorCultural", incentivadorCultural ? 1 : 2);
		setValue("DadosPrestador/OptanteSimplesNacional", optanteSimples ? 1 : 2);
		setValue("DadosPrestador/NaturezaOperacao", naturezaOperacao);
		setValue("DadosPrestador/RegimeEspecialTributacao", regimeEspecialTributacao);
		setValue("Status", statusRPS);
	}

	@Override
	public void setIdentificacaoTomador(String cpfCnpj, String razaoSocial, String nomeFantasia,
			String inscricaoMunicipal, String inscricaoEstadual) {
		// Only the digits are kept; IndicacaoCpfCnpj is 1 for an 11-digit CPF, otherwise 2.
		String documento = Util.keepOnlyNumbers(cpfCnpj);
		setValue("DadosTomador/IdentificacaoTomador/CpfCnpj", documento);
		setValue("DadosTomador/IdentificacaoTomador/IndicacaoCpfCnpj",
				documento != null && documento.length() == 11 ? 1 : 2);
		setValue("DadosTomador/RazaoSocial", razaoSocial);
		setValue("DadosTomador/NomeFantasia", nomeFantasia);
		setValue("DadosTomador/IdentificacaoTomador/InscricaoMunicipal", inscricaoMunicipal);
	}

	@Override
	public void setEnderecoTomador(String tipoLogradouro, String logradouro, String numeroEndereco,
			String complementoEndereco, String bairro, String cep, String cidade, String ufEmbarcacaoOuCidade,
			String paisEmbarcacao, String email, String fone) {
		setValue("DadosTomador/Endereco/LogradouroTipo", tipoLogradouro);
		setValue("DadosTomador/Endereco/Logradouro", logradouro);
		setValue("DadosTomador/Endereco/LogradouroNumero", numeroEndereco);
		// An empty complement is written as null rather than as an empty string.
		setValue("DadosTomador/Endereco/LogradouroComplemento",
				StrUtils.isNullOrEmpty(complementoEndereco) ? null : complementoEndereco);
		setValue("DadosTomador/Endereco/Bairro", bairro);
		setValue("DadosTomador/Endereco/CodigoMunicipio", Municipio.getCodIBGE(cidade, ufEmbarcacaoOuCidade));
		String nomeCidade = null;
		// When cidade parses as an integer it is treated as a municipality code and its name is
		// looked up; any exception, such as the NumberFormatException for "Curitiba", keeps the
		// raw cidade text as the name.
		try {
			nomeCidade = Municipio.getNomeMunicipio(Integer.valueOf(cidade));
		} catch (Exception e) {
			nomeCidade = cidade;
		}
		setValue("DadosTomador/Endereco/Municipio", nomeCidade);
		setValue("DadosTomador/Endereco/Uf", ufEmbarcacaoOuCidade);
		setValue("DadosTomador/Endereco/Cep", cep);
		setValue("DadosTomador/Contato/Telefone", fone);
		setValue("DadosTomador/Contato/Email", email);
	}

	private String getTagPath(String caminho) {
		// For sequence 2, "Valores/ValorIss" becomes "ListaRps/Rps[2]/Valores/ValorIss".
		return "ListaRps/Rps[" + sequence + "]/" + caminho;
	}

	@Override
	public void setValoresTotais(double valorServicos, double valorDeducoes, double valorPIS, double valorCOFINS,
			double valorINSS, double valorIR, double valorCSLL, boolean issRetido, double valorISS,
			double valorISSRetido, double valorOutrasRetencoes, double baseCalculo, double valorLiquido,
			double descontoIncondicionado, double descontoCondicionado) {

		// Only one of the two ISS amounts stays nonzero: with issRetido true, valorISS 50 and
		// valorISSRetido 50, ValorIss is written as 0 and both ValorIssRetido and ValorIssqn as
		// 50.
		if (issRetido) {
			valorISS = 0;
		} else {
			valorISSRetido = 0;
		}

		// This replaces the numeric default 2 set in the constructor with the string "1" or "2".
		setValue("IssRetido", issRetido ? "1" : "2");
		setValue("Servicos/Servico/ValorServico", valorServicos);
		setValue("Servicos/Servico/ValorDesconto", valorDeducoes);
		setValue("Servicos/Servico/ValorIssqn", issRetido ? valorISSRetido : valorISS);

		setValue("Valores/ValorServicos", valorServicos);
		setValue("Valores/ValorDeducoes", valorDeducoes);
		setValue("Valores/ValorPis", valorPIS);
		setValue("Valores/ValorCofins", valorCOFINS);
		setValue("Valores/ValorInss", valorINSS);
		setValue("Valores/ValorIr", valorIR);
		setValue("Valores/ValorCsll", valorCSLL);
		setValue("Valores/ValorIss", valorISS);
		setValue("Valores/ValorOutrasRetencoes", valorOutrasRetencoes);
		setValue("Valores/ValorLiquidoNfse", valorLiquido);
		setValue("Valores/ValorIssRetido", valorISSRetido);
	}

	@Override
	public void setDadosServico(String codigoServico, String codigoCNAE, String codigoTributNacional,
			final String discriminacao, int codigoMunicipio, int codigoMunicipioIncidencia) {
		setValue("Servicos/Servico/CodigoCnae", codigoCNAE);
		setValue("Servicos/Servico/CodigoServico116", codigoTributNacional);
		setValue("Servicos/Servico/CodigoServicoMunicipal", codigoServico);
		// Each RPS is written as one service with quantity 1 and unit "UN".
		setValue("Servicos/Servico/Quantidade", 1);
		setValue("Servicos/Servico/Unidade", "UN");
		setValue("Servicos/Servico/Descricao", discriminacao);
	}

	@Override
	protected Node getRPSElement() {
		return null;
	}

	@Override
	public void setAliquotas(double aliquotaServicos, double aliquotaPIS, double aliquotaCOFINS, double aliquotaINSS,
			double aliquotaIR, double aliquotaCSLL) {
		// The percentage becomes a fraction, so 5 is written as 0.05.
		setValue("Servicos/Servico/Aliquota", aliquotaServicos / 100);
	}

	@Override
	public void setRPSSubstituido(int numero, String serie, int tipo) {
	}

	@Override
	public void setEnderecoPrestacao(final String tipoLogradouro, final String logradouro, final String numero,
			final String complemento, String bairro, String cep, String cidade, String ufEmbarcacaoOuCidade,
			final String paisEmbarcacao) {
		// When the city's IBGE code differs from the connector's municipality, the service counts
		// as provided elsewhere: LocalPrestacao becomes 1 and the rate tag is cleared. The
		// clearing only holds if setAliquotas is not called after this method, since that call
		// writes the rate again.
		if (!StrUtils.isNullOrEmpty(cidade)) {
			String idCidade = Municipio.getCodIBGE(cidade, ufEmbarcacaoOuCidade);
			if (!StrUtils.isNullOrEmpty(cidade)
					&& loteRPS.getConector().getMunicipio().getCodIBGE() != Integer.valueOf(idCidade)) {
				setValue("LocalPrestacao", 1);
				setValue("Servicos/Servico/Aliquota", null); // remove tag aliquota
			}
		}
	}

}
