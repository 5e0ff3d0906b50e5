/*
 * Adapts the NFe abstraction to data layout 4.00 using the same pattern. Each call method checks
 * its XML, posts a fixed service name, a version string and the payload through the connector's
 * postSEFAZ, and returns the reply. The constructor sets "4.00" as the class-wide version and then
 * stores the connector. The per-service version lookup here never reads the connector, so the
 * version chosen depends only on the service name.
 */
package br.com.dorrenex.api.sefaz.nfe4;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.sefaz.nfe.NFeAbs;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.xpath.XPathException;

public class NFe4 extends NFeAbs implements Serializable {

	private static final long serialVersionUID = 5696548533892492614L;
	
	public NFe4(SEFAZConector conector) throws L2Exception, XPathException, IOException {
		super();
		setVersaoDados("4.00");
		setConnector(conector);
	}	

	/**
	 * Only "envEvento", compared ignoring case, maps to "1.00". Every other name, and also null
	 * (for which equalsIgnoreCase returns false), yields "4.00". The names the call methods below
	 * pass, such as "RecepcaoEvento" or "NfeDownloadNF", do not match, so each of them gets
	 * "4.00".
	 */
	@Override
	public String getVersaoDados(String servico) {
		
		if("envEvento".equalsIgnoreCase(servico)) {
			   return "1.00";
		}
		
		return "4.00";
	}
	
	/**
	 * Chama o serviço NFeCancelamento
	 */	
	@Override
	public String callNfeCancelamento(String xml) throws Exception {
		// Each call except the status service throws L2Exception on a null or empty payload, so
		// nothing reaches postSEFAZ without XML.
		if (StrUtils.isNullOrEmpty(xml)) {
			throw new L2Exception("Informe o XML: NfeCancelamento.");
		}
		return this.getConector().postSEFAZ("NfeCancelamento2", getVersaoDados(), xml);
	}

	/**
	 * Chama o serviço NFeInutilizacao
	 */
	@Override
	public String callNfeInutilizacao(String xml) throws Exception {
		if (StrUtils.isNullOrEmpty(xml)) {
			throw new L2Exception("Informe o XML: NfeInutilizacao.");
		}
		return this.getConector().postSEFAZ("NfeInutilizacao", getVersaoDados(), xml);
	}

	/**
	 * Chama o serviço NFeStatusServico
	 */
	@Override
	public String callNfeStatusServico(String xml) throws Exception {
		// With no payload given, a default status request is assembled from the class-wide
		// version, the connector's environment type and its UF code; the same version is then sent
		// alongside it.
		if (StrUtils.isNullOrEmpty(xml)) {
			xml = "<consStatServ xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\""
					+ getVersaoDados() + "\"><tpAmb>" + this.getConector().getTipoAmbiente()
					+ "</tpAmb><cUF>" + this.getConector().getCodUF()
					+ "</cUF><xServ>STATUS</xServ></consStatServ>";
		}
		return this.getConector().postSEFAZ("NfeStatusServico", getVersaoDados(), xml);
	}

	@Override
	public String callNFeAutorizacao(String xml) throws L2Exception, Exception {
		
		if (StrUtils.isNullOrEmpty(xml)) {
			throw new L2Exception("Informe o XML do lote");
		}
		return this.getConector().postSEFAZ("NFeAutorizacao", getVersaoDados(), xml);
	}

	@Override
	public String callNFeRetAutorizacao(String xml) throws L2Exception, Exception {
		
		if (StrUtils.isNullOrEmpty(xml)) {
			throw new L2Exception("Informe o XML de consulta ao lote");
		}
		return this.getConector().postSEFAZ("NFeRetAutorizacao", getVersaoDados(), xml);

	}

	@Override
	public String callNfeConsultaCadastro(String xml) throws Exception {
		
		if (StrUtils.isNullOrEmpty(xml)) {
			throw new L2Exception("Informe o XML de consulta ao cadastro");
		}
		return this.getConector().postSEFAZ("NfeConsultaCadastro", getVersaoDados("NfeConsultaCadastro"), xml);
	}

	@Override
	public String callNfeConsultaProtocolo(String xml) throws Exception {

		if (StrUtils.isNullOrEmpty(xml)) {
			throw new L2Exception("Informe o XML de consulta ao protocolo");
		}
		// Consulta protocolo sends the no-argument getVersaoDados() here, unlike the per-service
		// lookup used by the calls around it.
		return this.getConector().postSEFAZ("NfeConsultaProtocolo", getVersaoDados(), xml);
	}

	@Override
	public String callSEFAZRecepcaoEvento(String xml) throws Exception {

		if (StrUtils.isNullOrEmpty(xml)) {
			throw new L2Exception("Informe o XML de consulta ao cadastro");
		}
		// "RecepcaoEvento" does not equal "envEvento", so this event call is sent with "4.00", not
		// "1.00".
		return this.getConector().postSEFAZ("RecepcaoEvento", getVersaoDados("RecepcaoEvento"), xml);

	}

	@Override
	public String callNfeDistribuicaoDFe(String xml) throws L2Exception, Exception {

		if (StrUtils.isNullOrEmpty(xml)) {
			throw new L2Exception("Informe o XML de consulta ao cadastro");
		}
		return this.getConector().postSEFAZ("NfeDistribuicaoDFe", getVersaoDados("NfeDistribuicaoDFe"), xml);
	}

	@Override
	public String callNfeDownloadNF(String xml) throws L2Exception, Exception {

		if (StrUtils.isNullOrEmpty(xml)) {
			throw new L2Exception("Informe o XML de consulta ao cadastro");
		}
		return this.getConector().postSEFAZ("NfeDownloadNF", getVersaoDados("NfeDownloadNF"), xml);

	}

	@Override
	public String callNfeConsultaDest(String xml) throws Exception {

		if (StrUtils.isNullOrEmpty(xml)) {
			throw new L2Exception("Informe o XML de consulta ao cadastro");
		}
		return this.getConector().postSEFAZ("NfeConsultaDest", getVersaoDados("NfeConsultaDest"), xml);

	}

}
