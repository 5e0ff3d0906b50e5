/*
 * Adapts the ABRASF 2 RPS builder to ISSnet 2.04. The tomador element is named TomadorServico, and
 * CodigoPais is never written. The aliquota is used unchanged and added only when positive.
 * DataEmissao and Competencia are the only nodes for which getIncludeTime answers false. The
 * tomador's inscricaoEstadual and beneficioFiscal are discarded, and setIBSCBS can place a
 * CodigoNbs before Discriminacao.
 */
package br.com.dorrenex.api.nfse.padrao.issnet2;

import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;
import br.com.dorrenex.api.nfse.xml.XmlUtils;
import br.com.dorrenex.api.utils.L2Exception;

import org.w3c.dom.Element;

public class RPSISSnet2 extends RPSABRASF2 {

	public RPSISSnet2(LoteRPSISSnet2 loteRPS, int numeroRPS, String serie, int tipoRPS,int indice) {
		super(loteRPS,numeroRPS, serie, tipoRPS,indice);
	}
	@Override
	public void setDadosServico(String itemListaServico, String codigoCnae, String codigoTributacaoMunicipio, String discriminacao,
			int codigoMunicipio, int codigoMunicipioIncidencia) {
		// A zero or negative codigoMunicipio is replaced by the municipality's IBGE code.
		if (codigoMunicipio<=0)
			codigoMunicipio=getLote().getConector().getMunicipio().getCodIBGE();

		super.setDadosServico(itemListaServico, codigoCnae, codigoTributacaoMunicipio, discriminacao, codigoMunicipio, codigoMunicipioIncidencia);
	}
	@Override
	protected String fixElementName(Element elm, String strTag) {
		if (strTag.equals("Tomador")) {
			return "TomadorServico";
		} else {
			return super.fixElementName(elm,strTag);
		}
	}
	@Override
	protected void addCodigoPaisPadrao(Element paisPadrao){
		// CodigoPais não é enviado neste padrão
	}
	@Override
	protected void addValorOpcional(Element E, String nodename, String value, int casas, String[] after) {
		// This covers CodigoPais when it arrives through the generic optional-value path;
		// addCodigoPaisPadrao handles the default path by doing nothing.
		if ("CodigoPais".equals(nodename))
			return;
		super.addValorOpcional(E, nodename, value, casas, after);
	}
	@Override
	protected double getValorAliquota(double aliquota){
		// The rate is used exactly as passed, so 2.5 stays 2.5.
		return aliquota;
	}
	@Override
	public void setIdentificacaoTomador(String cpfcnpj, String inscricaoMunicipal, String inscricaoEstadual,
			String documentoEstrangeiro, String beneficioFiscal) {
		// beneficioFiscal is replaced by null, so it never reaches the superclass.
		super.setIdentificacaoTomador(cpfcnpj,inscricaoMunicipal,inscricaoEstadual,documentoEstrangeiro,null);
	}

	@Override
	public void setDadosTomador(String cpfCnpj, String inscricaoMunicipal, String razaoSocial, String apelido, String inscricaoEstadual, String endereco, String numeroEndereco, String complemento, String bairro, String nomeMunicipio, String uf, String cep, String telefone, String email, String codigoPais, String observacaoNotaTomador) {
		// inscricaoEstadual is replaced by null, so the state registration is dropped while all
		// other fields pass through.
		super.setDadosTomador(cpfCnpj,inscricaoMunicipal,razaoSocial,apelido,null,endereco,numeroEndereco,complemento,bairro,nomeMunicipio,uf,cep,telefone,email,codigoPais,observacaoNotaTomador);
	}
	@Override
	protected boolean getIncludeTime(Element E, String nodename){
		return !"DataEmissao".equals(nodename)&&!"Competencia".equals(nodename);
	}
	@Override
	protected boolean canAddAliquota(double aliquota) {
		// A zero or negative rate omits the aliquota element.
		return aliquota>0;
	}
	@Override
	protected void createResponsavelRetencao(Element E,boolean addBeforeAtivSubTrib){
		// ResponsavelRetencao is written, with value 1 and placed before ItemListaServico, only
		// when addBeforeAtivSubTrib is true; otherwise nothing is added.
		if(addBeforeAtivSubTrib)
			Util.setXMLElementBefore(E,fixElementName(E,"ResponsavelRetencao"),"1",new String[]{"ItemListaServico"});
	}

	@Override
	public void setIBSCBS(String codigoNbs) throws L2Exception {
		// If no Discriminacao child exists, insertBefore with a null reference appends at the end
		// under the DOM rules; each call adds another CodigoNbs, so two calls produce two
		// elements.
		Element Discriminacao = (Element) XmlUtils.getChildNode(Servico, "Discriminacao");
		Element CodigoNbs = Servico.getOwnerDocument().createElement("CodigoNbs");
		CodigoNbs.setTextContent(codigoNbs);
		Servico.insertBefore(CodigoNbs,Discriminacao);
	}
}
