/*
 * Supplies the Betha-specific rules that the ABRASF 2 municipality base applies. These cover the
 * service URL for each environment, SOAP action names, the envelope and the way each operation's
 * XML is wrapped, the data version, and how cancellation responses are read. Batches it creates
 * are LoteRPSBetha, and their RPSBetha entries read getRemoverCNAE to drop the CNAE code. The
 * remover_cnae flag is fixed at construction from the factory parameters.
 */
package br.com.dorrenex.api.nfse.padrao.betha;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Classe com as regras especificas para a Betha
 */
public class MunicipioBetha extends MunicipioABRASF2 {
	
	/**
	 * Set once in the constructor. RPSBetha.setDadosServico reads it through a cast of the
	 * connector's municipality and nulls the CNAE when it is true.
	 */
	private boolean remover_cnae;

	/**
	 * Header placed before nfseDadosMsg in every wrapped request. The CDATA section carries the
	 * cabecalho markup as text, with the same 2.02 version that getVersaoDados returns.
	 */
	private static final String SOAP_HEADER_BETHA = "<nfseCabecMsg><![CDATA[<cabecalho xmlns=\"http://www.betha.com.br/e-nota-contribuinte-ws\" versao=\"2.02\"><versaoDados>2.02</versaoDados></cabecalho>]]></nfseCabecMsg>";
	
	/*Envelope inicio*/
	private static final String SOAP_EVELOPE_HB = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header/><soap:Body>@@BODY@@</soap:Body></soap:Envelope>";
	
	public MunicipioBetha(int codMunicipio, Map<String, Object> parametros) {
		super(codMunicipio);
		// String.valueOf turns a missing key into "null", so only a value whose text is "yes" in
		// any letter case enables removal. Values such as "true" or "1" leave it off.
		this.remover_cnae = "yes".equalsIgnoreCase(String.valueOf(parametros.get("remover_cnae")));
	}
	
	public boolean getRemoverCNAE() {
		return this.remover_cnae;
	}

	@Override
	protected String getSoapEnvelop() {
		return SOAP_EVELOPE_HB;
	}
	
	@Override
	protected boolean isMensagemAlerta(String codigo) {
		// Codes beginning with A, plus the single code E92, are classed as alert messages.
		return codigo.startsWith("A") || "E92".equals(codigo);
	}

	/**
	 * The operacao value is ignored. Production gets the WSDL address and any other environment
	 * gets the test service.
	 */
	public String getURLWebservice(int operacao) throws Exception {
		if (getAmbienteProducao()) {
			return "https://e-gov.betha.com.br/e-nota-contribuinte-ws/nfseWS?wsdl";
		}
		return "https://e-gov.betha.com.br/e-nota-contribuinte-test-ws/nfseWS";
	}

	public String getXMLconsultaLoteRPS(X509Cert cert, String cpfCnpj, String razaoSocial, String inscricaoMunicipal, String protocolo) throws Exception {
		// For this IBGE code the municipal registration is dropped, so the query carries no
		// InscricaoMunicipal.
		if (getCodIBGE() == 4204202) {
			inscricaoMunicipal = null;
		}
		return super.getXMLconsultaLoteRPS(cert, cpfCnpj, razaoSocial, inscricaoMunicipal, protocolo);
	}
	
	/**
	 * Only the listed operations have an action name, and any other code, such as
	 * NFS_CONSULTAR_NFS, yields an empty string. The situation query and the full lote query share
	 * ConsultarLoteRps.
	 */
	public String getSOAPAction(int operacao) {
		switch (operacao) {
			case NFS_ENVIAR_LOTE: return "RecepcionarLoteRpsEnvio";
			case NFS_CONSULTAR_SITUACAO_LOTE: return "ConsultarLoteRps";
			case NFS_CONSULTAR_LOTE: return "ConsultarLoteRps";
			case NFS_GERAR_NFSE: return "GerarNfseEnvio";
			case NFS_CANCELAR_NFS: return "CancelarNfse";
			case NFS_CONSULTAR_NFS_POR_RPS: return "ConsultarNfsePorRps";
			case NFS_ENVIAR_LOTE_SINCRONO: return "RecepcionarLoteRpsSincronoEnvio";
			default : return "";
		}
	}
	
	/**
	 * Each branch wraps the escaped request XML as text of nfseDadosMsg, after the CDATA header,
	 * inside an operation element in the Betha namespace. The situation query falls through to the
	 * same ConsultarLoteRps wrapper as the lote query.
	 */
	public String prepararMensagem(int operacao, String xml) {
		switch (operacao) {
			case NFS_ENVIAR_LOTE: return "<betha:RecepcionarLoteRps xmlns:betha=\"http://www.betha.com.br/e-nota-contribuinte-ws\">" + SOAP_HEADER_BETHA + "<nfseDadosMsg>" + Util.escapeXMLString(xml) + "</nfseDadosMsg></betha:RecepcionarLoteRps>";
			case NFS_CONSULTAR_SITUACAO_LOTE: 
			case NFS_CONSULTAR_LOTE: return "<betha:ConsultarLoteRps xmlns:betha=\"http://www.betha.com.br/e-nota-contribuinte-ws\">" + SOAP_HEADER_BETHA + "<nfseDadosMsg>" + Util.escapeXMLString(xml) + "</nfseDadosMsg></betha:ConsultarLoteRps>";
			// The NFS-e query gets an empty message, the same as any unlisted operation.
			case NFS_CONSULTAR_NFS: return "";
			case NFS_GERAR_NFSE: return "<e:GerarNfse xmlns:e=\"http://www.betha.com.br/e-nota-contribuinte-ws\">" + SOAP_HEADER_BETHA + "<nfseDadosMsg>" + Util.escapeXMLString(xml) + "</nfseDadosMsg></e:GerarNfse>";
			case NFS_CANCELAR_NFS: return "<betha:CancelarNfse xmlns:betha=\"http://www.betha.com.br/e-nota-contribuinte-ws\">" + SOAP_HEADER_BETHA + "<nfseDadosMsg>" + Util.escapeXMLString(xml) + "</nfseDadosMsg></betha:CancelarNfse>";
			case NFS_CONSULTAR_NFS_POR_RPS: return "<betha:ConsultarNfsePorRps xmlns:betha=\"http://www.betha.com.br/e-nota-contribuinte-ws\">" + SOAP_HEADER_BETHA + "<nfseDadosMsg>" + Util.escapeXMLString(xml) + "</nfseDadosMsg></betha:ConsultarNfsePorRps>";
			case NFS_ENVIAR_LOTE_SINCRONO: return "<betha:RecepcionarLoteRpsSincrono xmlns:betha=\"http://www.betha.com.br/e-nota-contribuinte-ws\">" + SOAP_HEADER_BETHA + "<nfseDadosMsg>" + Util.escapeXMLString(xml) + "</nfseDadosMsg></betha:RecepcionarLoteRpsSincrono>";
			default : return "";
		}
	}
	
	public String getVersaoDados() {
		return "2.02";
	}

	public String getLoteIdAttribute() {
		return "";
	}
	
	public String getABRASFNS() {
		return "http://www.betha.com.br/e-nota-contribuinte-ws";
	}
	
	public String getInscricaoMunicipal(String inscricaoMunicipal) {
		return inscricaoMunicipal;
	}
	
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		return new LoteRPSBetha(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	/**
	 * Only the Pedido element gets an empty value, and every other tipo follows the ABRASF 2 rule.
	 */
	public String getIdAttribute(String tipo) {
		if ("Pedido".equals(tipo)) {
			return "";
		}
		return super.getIdAttribute(tipo);
	}

	/**
	 * Whatever motivo the caller passes, the cancellation XML is built with a null reason.
	 */
	@Override
	protected String getCancelarNFSeXML(X509Cert cert, String cpfCnpj, String inscricaoMunicipal, String numeroNFSe, String codigoCancelamento, String motivo) throws Exception {
		return super.getCancelarNFSeXML(cert, cpfCnpj, inscricaoMunicipal, numeroNFSe, codigoCancelamento, null);
	}
	
	/**
	 * The base result stands unless mDados holds a non-empty CANCELAMENTO_CODIGO. In that case
	 * success depends only on whether the response has an infConfirmacaoCancelamento element in
	 * any namespace, which overrides the base value.
	 */
	@Override
	protected boolean processarCancelamento(Map<String, Object> mDados, Document doc) {
		boolean bResult = super.processarCancelamento(mDados, doc);
		if (mDados.containsKey("CANCELAMENTO_CODIGO") && !StrUtils.isNullOrEmpty((String) mDados.get("CANCELAMENTO_CODIGO"))) {
			bResult = doc.getElementsByTagNameNS("*", "infConfirmacaoCancelamento").getLength() > 0;
			mDados.put("CANCELAMENTO_SUCESSO", bResult);
			// The first DataHora element in the whole response is taken as the cancellation time.
			// If it is absent, or getDateTimeValue returns null, CANCELAMENTO_DATA_HORA is left
			// unset.
			NodeList listNodes = doc.getElementsByTagNameNS("*", "DataHora");
			if (listNodes.getLength() > 0) {
				Date dataCancelamento = getDateTimeValue(listNodes.item(0).getTextContent());
				if (dataCancelamento != null) {
					mDados.put("CANCELAMENTO_DATA_HORA", dataCancelamento);
				}
			}
		}
		return bResult;
	}

}
