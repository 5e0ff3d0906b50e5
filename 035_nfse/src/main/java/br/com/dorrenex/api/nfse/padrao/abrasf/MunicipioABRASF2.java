/*
 * Sets ABRASF 2 municipality behavior: the nfse.xsd namespace, "Id" as the id attribute, SOAP 1.1
 * and UTF-8. Each request (batch send, batch query, RPS query, cancellation, NFS-e generation) is
 * built as a string, optionally signed, and posted through X509Cert.callService. Each call gets
 * the URL, envelope, header, prepared message, encoding, SOAP version and action for its operation
 * constant. getAssinarXMLEnvio, getSoapHeader, getEndpointIdRecepcionarLoteRps, getCancelamentoId
 * and getAssinarPedidoCancelamento return fixed defaults that subclasses can override.
 */
package br.com.dorrenex.api.nfse.padrao.abrasf;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.utils.StrUtils;

public abstract class MunicipioABRASF2 extends MunicipioABRASF {
	
	public MunicipioABRASF2(int codIBGE) {
		super(codIBGE);
	}

	@Override
	public String getIdAttribute() {
		return "Id";
	}

	/**
	 * Returns "Id" for every element name, so getCancelarNFSeXML always emits both id attributes.
	 */
	@Override
	public String getIdAttribute(String nomeElemento) {
		return "Id";
	}
	
	@Override 
	public String getSOAPVersion() {
		return "1.1";
	}

	@Override
	public String fixXML(String xml) {
		// Only the declaration text changes, and only for the exact spellings encoding="utf-8" and
		// encoding="UTF-8"; the characters themselves are left as they are. Single-quoted or
		// other-cased declarations pass through unchanged.
		return xml.replace("encoding=\"utf-8\"", "encoding=\"iso-8859-1\"").replace("encoding=\"UTF-8\"", "encoding=\"iso-8859-1\"");
	}

	@Override
	public String getABRASFNS() {
		return "http://www.abrasf.org.br/nfse.xsd";
	}

	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		return new LoteRPSABRASF2(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	/**
	 * Builds ConsultarLoteRpsEnvio. The razaoSocial parameter is not read. When signing is
	 * requested for this tag, Prestador gets id="assinar" and that element is the one signed.
	 */
	public String getXMLconsultaLoteRPS(X509Cert cert, String cnpj, String razaoSocial, String inscricaoMunicipal, String protocolo) throws Exception {
		String topo = "ConsultarLoteRpsEnvio"; 
		boolean assinar = getAssinarXMLEnvio(topo) ;
		
		StringBuilder strXML = new StringBuilder();
		strXML.append(getXMLHeader()); 
		strXML.append("<").append(topo);
		
		// The namespace is added only when getABRASFNS is non-null; this class always returns one,
		// but subclasses may not.
		if (getABRASFNS() != null) {
			strXML.append(" xmlns=\"").append(getABRASFNS()).append("\"");
		}
		strXML.append(">");
		// Prestador always carries CpfCnpj/Cnpj. InscricaoMunicipal is added only when it is
		// neither null nor empty.
		strXML.append("<Prestador").append(assinar ? " id=\"assinar\" " : "").append("><CpfCnpj><Cnpj>").append(cnpj).append("</Cnpj></CpfCnpj>");
		if (!StrUtils.isNullOrEmpty(inscricaoMunicipal)) {
			strXML.append("<InscricaoMunicipal>").append(inscricaoMunicipal).append("</InscricaoMunicipal>");
		}
		strXML.append("</Prestador>");
		strXML.append("<Protocolo>").append(protocolo).append("</Protocolo>");
		
		strXML.append("</").append(topo).append(">");
		
		String xml = strXML.toString();
		if (assinar) {
			xml = signXML(cert, xml, "Prestador");
		}
		return xml;
	}
	
	@Override
	public String consultaLoteRPS(X509Cert cert, String cnpj, String razaoSocial, String inscricaoMunicipal, String protocolo) throws Exception {
		// razaoSocial is not used, and null is passed instead. The SOAP header here is an
		// empty string rather than getSoapHeader.
		String xml = getXMLconsultaLoteRPS(cert, cnpj, null, inscricaoMunicipal, protocolo);
		
		return cert.callService(getURLWebservice(NFS_CONSULTAR_LOTE), getSoapEnvelop(), "", 
				prepararMensagem(NFS_CONSULTAR_LOTE,xml), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CONSULTAR_LOTE));
		
	}
	
	/**
	 * With the default of false, none of the query or cancellation bodies built here are signed by
	 * their builders.
	 */
	protected boolean getAssinarXMLEnvio(String tipoXML) {
		return false;
	}
	
	protected String getXMLconsultaRPS(X509Cert cert, String cnpj, String inscMunicipal, int numRPS, String serieRPS, int tipoRPS) throws Exception {
		String topo = "ConsultarNfseRpsEnvio"; 
		boolean assinar = getAssinarXMLEnvio(topo); 
		
		// The municipal registration passes through getInscricaoMunicipal. It is always emitted,
		// even when empty.
		String inscricaoMunicipal = getInscricaoMunicipal(inscMunicipal);
		
		// Example: numRPS 10, serie "A", tipo 1 produce
		// <IdentificacaoRps><Numero>10</Numero><Serie>A</Serie><Tipo>1</Tipo></IdentificacaoRps>.
		String xml =  getXMLHeader() + "<"+topo+" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns=\"" + getABRASFNS() + "\"><IdentificacaoRps><Numero>" + numRPS + "</Numero><Serie>" + serieRPS + "</Serie><Tipo>" + tipoRPS + 
				"</Tipo></IdentificacaoRps><Prestador" + (assinar ? " id=\"assinar\" " : "") +  "><CpfCnpj><Cnpj>" + cnpj + "</Cnpj></CpfCnpj><InscricaoMunicipal>" + inscricaoMunicipal + "</InscricaoMunicipal></Prestador></"+topo+">";
		if (assinar)
			xml = signXML(cert, xml, "Prestador");
		
		return xml;
	}

	@Override
	public String consultaRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, int numRPS, String serieRPS, int tipoRPS) throws Exception {
		String xml = getXMLconsultaRPS(cert, cnpj, inscricaoMunicipal, numRPS, serieRPS, tipoRPS);
		
		return cert.callService(getURLWebservice(NFS_CONSULTAR_NFS_POR_RPS), getSoapEnvelop(), getSoapHeader(cert), 
				prepararMensagem(NFS_CONSULTAR_NFS_POR_RPS,xml), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CONSULTAR_NFS_POR_RPS));
	}

	/**
	 * Reuses the lote-query body, so both operations send the same XML. They differ only in
	 * operation constant, SOAP header and SOAP action.
	 */
	public String getXMLconsultaSituacaoLoteRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, String protocolo) throws Exception {
		return getXMLconsultaLoteRPS(cert, cnpj, null, inscricaoMunicipal, protocolo);
	}
	
	@Override
	public String consultaSituacaoLoteRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, String protocolo) throws Exception {
		String xml = getXMLconsultaSituacaoLoteRPS(cert, cnpj, inscricaoMunicipal, protocolo);
		
		return cert.callService(getURLWebservice(NFS_CONSULTAR_SITUACAO_LOTE), getSoapEnvelop(), getSoapHeader(cert), 
				prepararMensagem(NFS_CONSULTAR_SITUACAO_LOTE,xml), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CONSULTAR_SITUACAO_LOTE));
	}

	/**
	 * The default header is empty; subclasses override it for authentication headers.
	 */
	protected String getSoapHeader(X509Cert cert) {
		return "";
	}

	@Override
	public String enviarLote(X509Cert cert, LoteRPS loteRPS) throws Exception {
		// The lote is asked for signed XML, and the XML header is prepended afterwards.
		String xml = getXMLHeader() + loteRPS.getXML(true);
		int endpoint =	getEndpointIdRecepcionarLoteRps();
		
		return cert.callService(getURLWebservice(endpoint), getSoapEnvelop(), getSoapHeader(cert), 
				prepararMensagem(endpoint,xml), getXMLEncoding(), getSOAPVersion(), getSOAPAction(endpoint));
	}

	/**
	 * This value selects the URL, the message preparation and the SOAP action for the batch send.
	 */
	protected int getEndpointIdRecepcionarLoteRps() {
		return 0;
	}

	protected String gerarNfse(X509Cert cert, RPS rps) throws Exception {
		// The namespace is fixed here rather than read from getABRASFNS. Signing happens before
		// the XML header is prepended.
		String xmlNFSe = "<GerarNfseEnvio xmlns=\"http://www.abrasf.org.br/nfse.xsd\">" + rps.getXML() + "</GerarNfseEnvio>";
		xmlNFSe = cert.signXML(xmlNFSe, getXMLEncoding(), "InfDeclaracaoPrestacaoServico", true);
		
		String xml = getXMLHeader() + xmlNFSe;
		
		return cert.callService(getURLWebservice(NFS_GERAR_NFSE), getSoapEnvelop(), getSoapHeader(cert), 
				prepararMensagem(NFS_GERAR_NFSE,xml), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_GERAR_NFSE));
	}

	protected String gerarNfse(X509Cert cert, LoteRPS loteRPS) throws Exception {
		// Only the RPS at index 0 is sent; any further RPS in the lote are left out.
		return gerarNfse(cert, loteRPS.getRPS(0));
	}
	
	public String cancelarNFSe(X509Cert cert, String cnpj, String inscMunicipal, String numero, String codCancelamento, String motivo) throws Exception {
		String xmlEnvio = getCancelarNFSeXML(cert, cnpj, inscMunicipal, numero, codCancelamento, motivo);
		// InfPedidoCancelamento is always signed here. When getAssinarPedidoCancelamento is true,
		// Pedido is signed afterwards, so its digest covers the inner signature.
		String infPedidoCancelamento = signXML(cert, xmlEnvio, "InfPedidoCancelamento");
		
		String signedXML;
		if (getAssinarPedidoCancelamento()) {
			signedXML = signXML(cert, infPedidoCancelamento, "Pedido");
			
		} else {
			signedXML = infPedidoCancelamento;
		}
		
		return cert.callService(getURLWebservice(NFS_CANCELAR_NFS), getSoapEnvelop(), getSoapHeader(cert), 
			prepararMensagem(NFS_CANCELAR_NFS,signedXML), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CANCELAR_NFS));
	}

	protected String signXML(X509Cert cert, String xml, String tag) throws Exception {
		return cert.signXML(xml, getXMLEncoding(), tag);
	}

	protected String getCancelarNFSeXML(X509Cert cert, String cnpj, String inscMunicipal, String numero, String codCancelamento, String motivo) throws Exception {
		boolean assinar = getAssinarXMLEnvio("CancelarNfseEnvio");
		
		// An empty attribute name would omit the attribute. With the defaults, Pedido gets
		// Id="pedido1" and InfPedidoCancelamento gets Id="Cancelamento_NF" plus the number.
		String idAttPedido = getIdAttribute("Pedido");
		String idAttInfPedido = getIdAttribute("InfPedidoCancelamento");
		
		// Example: numero "123", codCancelamento "1", no registration and a null motivo yield
		// <Numero>123</Numero> and <CodigoCancelamento>1</CodigoCancelamento>, with no
		// InscricaoMunicipal or MotivoCancelamento elements. CodigoMunicipio always carries this
		// municipality's IBGE code.
		String xml = getXMLHeader() + "<CancelarNfseEnvio xmlns=\"" + getABRASFNS() + "\"><Pedido xmlns=\"" + getABRASFNS() + "\" " + 
										(!"".equals(idAttPedido) ? idAttPedido + "=\"pedido1\"" : "") + "><InfPedidoCancelamento " + 
										(!"".equals(idAttInfPedido) ? idAttInfPedido + "=\"" + getCancelamentoId(numero, codCancelamento) + "\"" : "") + 
										"><IdentificacaoNfse><Numero>" + numero + "</Numero><CpfCnpj><Cnpj>" + cnpj + "</Cnpj></CpfCnpj>" + 
										(inscMunicipal == null || "".equals(inscMunicipal) ? "" : "<InscricaoMunicipal>" + inscMunicipal + "</InscricaoMunicipal>") + "<CodigoMunicipio>" + getCodIBGE() + "</CodigoMunicipio></IdentificacaoNfse>" +
										"<CodigoCancelamento>" + codCancelamento + "</CodigoCancelamento>" + 
										 (motivo == null ? "" : "<MotivoCancelamento>" + escaparTextoXML(motivo) + "</MotivoCancelamento>") + 
									"</InfPedidoCancelamento></Pedido></CancelarNfseEnvio>";

		if (assinar) {
			xml = signXML(cert, xml, "InfPedidoCancelamento");
		}
		return xml;
	}

	/**
	 * codCancelamento is ignored by default; "123" gives "Cancelamento_NF123".
	 */
	protected String getCancelamentoId(String numero, String codCancelamento) {
		return "Cancelamento_NF" + numero;
	}

	protected boolean getAssinarPedidoCancelamento() {
		return false;
	}

	private static String escaparTextoXML(String texto) {
		// The & is replaced first, so the entities produced by the later replacements are not
		// escaped again. For example, "A&B<C" becomes "A&amp;B&lt;C".
		return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	@Override
	protected boolean includeSignatureId() {
		return true;
	}
	
	@Override
	public String getXMLEncoding() {
		return "UTF-8";
	}

	@Override
	public String getSOAPAction(int metodo) {
		String action = "";
		
		switch (metodo) {
		case NFS_ENVIAR_LOTE:
			action = "http://nfse.abrasf.org.br/Infse/RecepcionarLoteRps";
			break;
		
		case NFS_CONSULTAR_SITUACAO_LOTE:
			action = "http://nfse.abrasf.org.br/Infse/ConsultarLoteRps";
			break;

		case NFS_ENVIAR_LOTE_SINCRONO:
			action = "http://nfse.abrasf.org.br/Infse/RecepcionarLoteRpsSincrono";
			break;

		case NFS_CONSULTAR_NFS_POR_RPS:
			action = "http://nfse.abrasf.org.br/Infse/ConsultarNfsePorRps";
			break;
			
		case NFS_CONSULTAR_NFS:
		case NFS_CONSULTAR_LOTE:
		case NFS_GERAR_NFSE:
		default:
			action = "";
		}
		
		return action;
	} 	
}
