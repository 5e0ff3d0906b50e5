/*
 * Adapts the NFe abstraction to data layout 3.10. Each call method first checks its XML payload.
 * It then passes a fixed service name, a data version and the payload to the connector's
 * postSEFAZ, and returns that response string. The constructor sets "3.10" as the class-wide
 * version and stores the connector, which getVersaoDados(String) then queries for delivery server
 * and UF code. Cancelamento, Inutilizacao, StatusServico, Autorizacao and RetAutorizacao send the
 * no-argument getVersaoDados(); the consulta, event, distribution and download calls go through
 * the per-service lookup.
 */
package br.com.dorrenex.api.sefaz.nfe3;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.sefaz.nfe.NFeAbs;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.xpath.XPathException;

public class NFe3 extends NFeAbs implements Serializable {

	private static final long serialVersionUID = 5696548533892492614L;

	public NFe3(SEFAZConector conector) throws L2Exception, XPathException, IOException {
		super();
		setVersaoDados("3.10");
		// The connector is stored last, yet every branch of getVersaoDados(String) after the first
		// reads it, so that lookup needs a connector already set.
		setConnector(conector);
	}

	/**
	 * Branches are tested top-down and the first match wins; a null servico throws
	 * NullPointerException at the first equals. For RecepcaoEvento an "AN" server yields "1.00"
	 * before the UF 29 and 35 checks are reached; any unmatched service or combination, such as
	 * NfeDistribuicaoDFe or NfeConsultaDest on a non-AN server, falls through to "1.00".
	 */
	@Override
	public String getVersaoDados(String servico) {

		if (servico.equals("NfeInutilizacao")) {
			return "3.10";
		} else if (servico.equals("RecepcaoEvento") && "AN".equals(this.getConector().getServidorEntrega())) {
			return "1.00";
		} else if (servico.equals("NfeConsultaDest") && "AN".equals(this.getConector().getServidorEntrega())) {
			return "1.01";
		} else if (servico.equals("NfeDownloadNF") ) {
			if ("AN".equals(this.getConector().getServidorEntrega())) {
				return "1.00";
			} else {
				// The UF switch runs before the SVAN test. Example: server "SVAN" with UF 23
				// returns "1.01", and UF 43 returns "1.00" for any non-AN server.
				switch (this.getConector().getCodUF()) {
					case 23: // Ceara
						return "1.01";
					case 43: // RS
						return "1.00";
					default: {
						if ("SVAN".equals(this.getConector().getServidorEntrega())) {
							return "1.00";
						} else {
							return "1.01";
						}
					}
				}
			}
		} else if (servico.equals("NfeConsultaProtocolo")) {
			if (this.getConector().getCodUF() == 26) {
				return "2.01";
			} else {
				return "3.10";
			}

		} else if (this.getConector().getCodUF() == 29 && servico.equals("RecepcaoEvento")) {
			return "3.10";
		} else if (this.getConector().getCodUF() == 35 && servico.equals("RecepcaoEvento")) {
			return "3.10";
		} else if (servico.equals("NfeConsultaCadastro")) {
			// Both arms return "2.00", so every UF gets the same version here.
			switch (this.getConector().getCodUF()) {
				case 35:
					return "2.00";
				default:
					return "2.00";
			}
		}
		return "1.00";
	}

	/**
	 * Chama o serviço NFeCancelamento
	 */
	@Override
	public String callNfeCancelamento(String xml) throws Exception {
		// Every call here except the status service rejects a null or empty payload with
		// L2Exception before anything is posted.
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
		if (StrUtils.isNullOrEmpty(xml)) {
			// A null or empty payload is replaced by a default status request built from the
			// class-wide version, the connector's environment type and UF code, so this call never
			// rejects its input.
			xml = "<consStatServ xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"" + getVersaoDados() + "\"><tpAmb>" + this.getConector().getTipoAmbiente() + "</tpAmb><cUF>" + this.getConector().getCodUF() + "</cUF><xServ>STATUS</xServ></consStatServ>";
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
		// From here on the calls pass their service name to getVersaoDados, so the version sent
		// depends on the connector's server and UF.
		return this.getConector().postSEFAZ("NfeConsultaCadastro", getVersaoDados("NfeConsultaCadastro"), xml);
	}

	@Override
	public String callNfeConsultaProtocolo(String xml) throws Exception {

		if (StrUtils.isNullOrEmpty(xml)) {
			throw new L2Exception("Informe o XML de consulta ao protocolo");
		}
		return this.getConector().postSEFAZ("NfeConsultaProtocolo", getVersaoDados("NfeConsultaProtocolo"), xml);
	}

	@Override
	public String callSEFAZRecepcaoEvento(String xml) throws Exception {

		if (StrUtils.isNullOrEmpty(xml)) {
			throw new L2Exception("Informe o XML de consulta ao cadastro");
		}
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
