/*
 * Builds one RPS element for the ISS Digital layout on top of the ABRASF 2 builder. Each override
 * either passes the parent a changed argument or adds elements after the parent's output. The lot
 * given at construction supplies the connector. The connector's municipality decides the
 * production flag, and its parameters supply the provider credentials.
 */
package br.com.dorrenex.api.nfse.padrao.issdigital;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;
import br.com.dorrenex.api.utils.StrUtils;

import org.w3c.dom.Element;

public class RPSIssDigital extends RPSABRASF2 {

	public RPSIssDigital(LoteRPS lote, int numero, String serie,
			int tipo, int sequencia) {
		super(lote, numero, serie, tipo, sequencia);
	}

	
	/**
	 * A null or empty country code is replaced by the default before the parent builds the
	 * address, so the tomador always carries a country code.
	 */
	@Override
	public void setEnderecoTomador(String tipoLogradouro, String logradouro, String numero, String complemento, String bairro, String cep, 
			String codigoMunicipio, String uf, String codigoPais, String email, String telefone) {
		
		if(StrUtils.isNullOrEmpty(codigoPais)) {
			codigoPais = "1058"; //BRASIL
		}
		
		super.setEnderecoTomador(tipoLogradouro, logradouro, numero, complemento, bairro, cep, codigoMunicipio, uf, codigoPais, email, telefone);
	}
	
	
	/**
	 * Only positive rates are written, so a rate of 0 or below leaves no aliquota element in
	 * Valores.
	 */
	@Override
	protected void addAliquota(Element eValores, double aliquota) {
		if(aliquota > 0)
			super.addAliquota(eValores, aliquota);
	}
	
	
	/**
	 * The id is cut down to its digits before the parent sets it, so letters and punctuation in
	 * the given id never reach the attribute.
	 */
	@Override
	protected void setInfDeclaracaoPrestacaoServicoId(Element elementoInfDeclaracaoPrestacaoServico, String id) {
		super.setInfDeclaracaoPrestacaoServicoId(elementoInfDeclaracaoPrestacaoServico, StrUtils.somenteNumeros(id));
	}
	
	
	/**
	 * Producao goes after the parent's elements. It is "1" when the municipality is in production
	 * and "2" otherwise.
	 */
	@Override
	protected void addPercentuaisTributos(Element eValores) {
		super.addPercentuaisTributos(eValores);
		Util.addXMLElement(eValores, "Producao", (getLoteRPS().getConector().getMunicipio().getAmbienteProducao() ? "1" : "2"));
	}
	
	
	/**
	 * Senha and FraseSecreta follow the parent's InscricaoMunicipal inside the prestador and are
	 * read from the connector parameters SENHA and FRASE_SECRETA.
	 */
	@Override
	protected void buildInscricaoMunicipal(Element ePrestador, LoteRPSABRASF loteRPS) {
		super.buildInscricaoMunicipal(ePrestador, loteRPS);
		Util.addXMLElement(ePrestador, "Senha", String.valueOf(getLoteRPS().getConector().getParam("SENHA")));
		Util.addXMLElement(ePrestador, "FraseSecreta", String.valueOf(getLoteRPS().getConector().getParam("FRASE_SECRETA")));
	}
	
	
	@Override
	protected String getIdValue(int sequencia, int numero, String serie, int tipo) {
		// numero is zero-padded to 10 and sequencia to 2 on the left, and tipo is ignored. For
		// example, numero 1234 and sequencia 5 give serie + "000000123405".
		return serie + StrUtils.concatLeft(String.valueOf(numero), 10, "0") + StrUtils.concatLeft(String.valueOf(sequencia), 2, "0");
	}
	
	
	
}
