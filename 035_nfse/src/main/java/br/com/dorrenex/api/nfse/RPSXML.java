package br.com.dorrenex.api.nfse;

import br.com.dorrenex.api.utils.L2Exception;

import java.util.Date;

import org.w3c.dom.Node;

/**
 * An RPS given as a ready XML string. The field setters ignore their input, and getXML returns the
 * string as is.
 */
public class RPSXML extends RPS {

	private String xml;

	public RPSXML(LoteRPS loteRPS, String xml) {
		super(loteRPS);
		// Kept exactly as given, with no parsing or validation here.
		this.xml = xml;
	}

	@Override
	public void setDadosBasicos(Date dataEmissao, int naturezaOperacao, int regimeEspecialTributacao, boolean optanteSimplesNacional,
			boolean incentivadorCultural, int status) {
		// Não tem associação direta, preenchido pelo XML
	}

	@Override
	public void setRPSSubstituido(int numeroRPSSubstituto, String serieRPSSubstituto, int tipoRPSSubstituto) {
		// Não tem associação direta, preenchido pelo XML
	}

	@Override
	public void setValoresTotais(double valor, double deducoes, double pis, double cofins, double inss, double ir,
			double csll, boolean issRetido, double valorIss, double valorIssRetido, double outrasRetencoes, double baseCalculo, double valorLiquidoNfse,
			double descontoIncondicionado, double descontoCondicionado) {
		// Não tem associação direta, preenchido pelo XML
	}

	@Override
	public void setDadosServico(String itemListaServico, String codigoCnae, String codigoTributacaoMunicipio, String discriminacao,
			int codigoMunicipio, int codigoMunicipioIncidencia) throws L2Exception {
		// Não tem associação direta, preenchido pelo XML
	}


	@Override
	public void setAliquotas(double aliquotaIss, double aliquotaPis, double aliquotaCofins, double aliquotaInss,
			double aliquotaIr, double aliquotaCsll) {
		// Não tem associação direta, preenchido pelo XML
	}

	/**
	 * Returning null works only because getXML below never reaches the base serialization that
	 * would use this node.
	 */
	@Override
	protected Node getRPSElement() {
		// Não tem associação direta, preenchido pelo XML
		return null;
	}

	@Override
	public void setIdentificacaoTomador(String cpfCnpj, String cpfCnpj2, String inscricaoMunicipal, String razaoSocial,
			String email) {
		// Não tem associação direta, preenchido pelo XML
		
	}

	@Override
	public void setEnderecoTomador(String tipoLogradouro, String logradouro, String numero, String complemento, String bairro,
			String cep, String codigoMunicipio, String uf, String codigoPais, String email, String telefone) {
		// Não tem associação direta, preenchido pelo XML
		
	}

	@Override
	public void setEnderecoPrestacao(String tipoLogradouro, String logradouro, String numero, String complemento, String bairro,
			String cep, String codigoMunicipio, String uf, String codigoPais) throws L2Exception {
		// Não tem associação direta, preenchido pelo XML
	}
	
	
	@Override
	public String getXML() throws Exception {
		// Skips the base transformer, so there is no declaration stripping, indentation or ASCII
		// escaping, and a null xml comes back as null.
		return this.xml; // Retornado diretamente como XML.
	}

}
