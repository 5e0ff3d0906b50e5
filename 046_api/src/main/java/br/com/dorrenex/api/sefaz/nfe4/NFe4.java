/*
 * Version 4.00 NF-e client that sends request XML to SEFAZ web services through a SEFAZConector.
 * Each call method rejects null or empty XML with an L2Exception, then posts the XML to a named
 * service together with a data version. The status query is the one exception: when given no XML,
 * it builds a default request from the connector's environment and state code. The connector must
 * be set first, since every call reads it through getConector().
 */
package br.com.dorrenex.api.sefaz.nfe4;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.sefaz.nfe.NFeAbs;
import br.com.dorrenex.api.sefaz.utils.Utils;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.xpath.XPathException;

public class NFe4 extends NFeAbs implements Serializable {

	private static final long serialVersionUID = 5696548533892492614L;

	/**
	 * Both the data version and the connector are set here, so an instance is ready for any call
	 * once constructed.
	 */
	public NFe4(SEFAZConector conn) throws L2Exception, XPathException, IOException {
		this.setVersaoDados("4.00");
		this.setConnector(conn);
	}

	@Override
	public String getVersaoDados(final String tag) {
		if ("envEvento".equalsIgnoreCase(tag)) {
			return "1.00";
		}
		return "4.00";
	}

	@Override
	public String callNfeCancelamento(final String xmlDados) throws Exception {
		if (Utils.isNullOrEmpty(xmlDados)) {
			throw new L2Exception("Informe o XML: NfeCancelamento.");
		}

		return this.getConector().postSEFAZ("NfeCancelamento2", getVersaoDados(), xmlDados);
	}

	@Override
	public String callNfeInutilizacao(final String xmlDados) throws Exception {
		if (Utils.isNullOrEmpty(xmlDados)) {
			throw new L2Exception("Informe o XML: NfeInutilizacao.");
		}

		return this.getConector().postSEFAZ("NfeInutilizacao", getVersaoDados(), xmlDados);
	}

	@Override
	public String callNfeStatusServico(final String xmlDados) throws Exception {
		String xml = xmlDados;
		// A null or empty argument is not an error here: a consStatServ request is built instead,
		// using the inherited getVersaoDados() and the connector's tpAmb and cUF values.
		if (Utils.isNullOrEmpty(xml)) {
			xml = new StringBuilder("<consStatServ")
					.append(" xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"")
					.append(getVersaoDados())
					.append("\"><tpAmb>").append(this.getConector().getTipoAmbiente())
					.append("</tpAmb><cUF>").append(this.getConector().getCodUF())
					.append("</cUF><xServ>STATUS</xServ></consStatServ>")
					.toString();
		}
		// Posts either the caller's XML or the request built above.
		return this.getConector().postSEFAZ("NfeStatusServico", getVersaoDados(), xml);
	}

	@Override
	public String callNFeAutorizacao(String xmlLote) throws L2Exception, Exception {
		if (Utils.isNullOrEmpty(xmlLote)) {
			throw new L2Exception("Informe o XML do lote");
		}

		return this.getConector().postSEFAZ("NFeAutorizacao", this.getVersaoDados(), xmlLote);
	}

	@Override
	public String callNFeRetAutorizacao(String xmlConsultaLote) throws L2Exception, Exception {
		if (Utils.isNullOrEmpty(xmlConsultaLote)) {
			throw new L2Exception("Informe o XML de consulta ao lote");
		}

		return this.getConector().postSEFAZ("NFeRetAutorizacao", this.getVersaoDados(), xmlConsultaLote);
	}

	@Override
	public String callNfeConsultaCadastro(final String xmlConsultaCadastro) throws Exception {
		if (Utils.isNullOrEmpty(xmlConsultaCadastro)) {
			throw new L2Exception("Informe o XML de consulta ao cadastro");
		}

		// The service name is passed as the tag, and it does not match "envEvento", so this
		// resolves to "4.00".
		return this.getConector().postSEFAZ("NfeConsultaCadastro", getVersaoDados("NfeConsultaCadastro"), xmlConsultaCadastro);
	}

	@Override
	public String callNfeConsultaProtocolo(String xmlConsultaProtocolo) throws Exception {
		if (Utils.isNullOrEmpty(xmlConsultaProtocolo)) {
			throw new L2Exception("Informe o XML de consulta ao protocolo");
		}

		return getConector().postSEFAZ("NfeConsultaProtocolo", getVersaoDados(), xmlConsultaProtocolo);
	}

	@Override
	public String callSEFAZRecepcaoEvento(String xmlEvento) throws Exception {
		if (Utils.isNullOrEmpty(xmlEvento)) {
			throw new L2Exception("Informe o XML de consulta ao cadastro");
		}

		// "RecepcaoEvento" does not match "envEvento" in getVersaoDados(tag), so this also posts
		// with version "4.00".
		return this.getConector().postSEFAZ("RecepcaoEvento", getVersaoDados("RecepcaoEvento"), xmlEvento);
	}

	@Override
	public String callNfeDistribuicaoDFe(String xml) throws L2Exception, Exception {
		if (Utils.isNullOrEmpty(xml)) {
			throw new L2Exception("Informe o XML de consulta ao cadastro");
		}

		// Like the calls above, the service name passed as the tag resolves to "4.00".
		return this.getConector().postSEFAZ("NfeDistribuicaoDFe", getVersaoDados("NfeDistribuicaoDFe"), xml);
	}

	@Override
	public String callNfeDownloadNF(String xml) throws L2Exception, Exception {
		if (Utils.isNullOrEmpty(xml)) {
			throw new L2Exception("Informe o XML de consulta ao cadastro");
		}

		return this.getConector().postSEFAZ("NfeDownloadNF", getVersaoDados("NfeDownloadNF"), xml);
	}

	@Override
	public String callNfeConsultaDest(String xml) throws Exception {
		if (Utils.isNullOrEmpty(xml)) {
			throw new L2Exception("Informe o XML de consulta ao cadastro");
		}

		// The same check-then-post pattern: the tag "NfeConsultaDest" resolves to "4.00", and
		// SEFAZ's reply is returned as the raw response string.
		return this.getConector().postSEFAZ("NfeConsultaDest", getVersaoDados("NfeConsultaDest"), xml);
	}
}
