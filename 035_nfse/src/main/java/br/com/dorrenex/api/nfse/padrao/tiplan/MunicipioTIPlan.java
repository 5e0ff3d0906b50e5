/*
 * Settings and message handling for municipalities on the TIPlan web service pattern, built on the
 * ABRASF municipality. prepararMensagem wraps an outgoing payload as CDATA in an nfe request
 * element, and getSoapEnvelop supplies the SOAP 1.1 envelope around it. getURLWebservice and
 * getSOAPAction give the target URL, fixed at construction, and the per-operation action.
 * getResponseText unwraps a reply from its outputXML or return element. No message is signed, and
 * the Id attributes, data version and XML header are left empty except for the plain Id name.
 */
package br.com.dorrenex.api.nfse.padrao.tiplan;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MunicipioTIPlan extends MunicipioABRASF {
	
	/**
	 * #MENSAGEM# appears in both the opening and the closing tag and is filled with the request
	 * name. #DADOS# sits inside CDATA, so the payload's markup is not parsed as part of the
	 * wrapper.
	 */
	private static String REQUISICAO_PADRAO = "<nfe:#MENSAGEM# xmlns:nfe=\"http://www.nfe.com.br/\">\n"+
										 	  "<nfe:inputXML><![CDATA[\n" +
			 								  "#DADOS#]]></nfe:inputXML>\n"+
											  "</nfe:#MENSAGEM#>";
	
    @Override
    protected String getSoapEnvelop() {

            // SOAP 1.1 envelope, matching getSOAPVersion, with an empty Header and only the
            // @@BODY@@ marker in the Body.
            return "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
                               " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"" +
                               " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header/><soapenv:Body>@@BODY@@</soapenv:Body></soapenv:Envelope>";
    }
    
    /**
     * Both are set once by the constructor; which one is used depends only on the environment
     * flag.
     */
    private String urlProducao, urlHomologacao;

    public MunicipioTIPlan(int codigoMunicipio, String urlProducao, String urlHomologacao) {

            super(codigoMunicipio);
            this.urlProducao = urlProducao;
            this.urlHomologacao = urlHomologacao;
    }

    @Override
    public String getURLWebservice(int operacao) throws Exception {
    		
    		// operacao is ignored: every operation goes to the same URL, production when
    		// getAmbienteProducao is true and homologation otherwise.
    		return getAmbienteProducao() ? this.urlProducao : this.urlHomologacao;
    }
    
    @Override
    public String getSOAPAction(int operacao)
    {
            // Each action value keeps its surrounding double quotes, as SOAP 1.1 sends the
            // SOAPAction header quoted; operations not listed get an empty string.
            switch(operacao) 
            {
                    case NFS_ENVIAR_LOTE: return "\"http://www.nfe.com.br/RecepcionarLoteRps\"";
                    case NFS_CONSULTAR_SITUACAO_LOTE: return "\"http://www.nfe.com.br/ConsultarSituacaoLoteRps\"";
                    case NFS_CONSULTAR_NFS: return "\"http://www.nfe.com.br/ConsultarNfse\"";
                    case NFS_CONSULTAR_LOTE: return "\"http://www.nfe.com.br/ConsultarLoteRps\"";
                    case NFS_CONSULTAR_NFS_POR_RPS: return "\"http://www.nfe.com.br/ConsultarNfsePorRps\"";
                    case NFS_CONSULTAR_NFS_FAIXA: return "\"http://www.nfe.com.br/ConsultarNfsePorFaixa\"";
                    case NFS_GERAR_NFSE: return "\"http://www.nfe.com.br/GerarNfse\"";
                    case NFS_CANCELAR_NFS: return "\"http://www.nfe.com.br/CancelarNfse\"";
                    default: return "";
            }
    }

    @Override
    public String prepararMensagem(int operacao, String mensagem) {
    	
    	String operacaoStr = "";
    	
    	// Maps the operation to the request element name, e.g. NFS_ENVIAR_LOTE puts
    	// <nfe:RecepcionarLoteRpsRequest> around the payload. NFS_CONSULTAR_NFS_FAIXA,
    	// NFS_GERAR_NFSE and operations not listed leave the name empty.
    	switch(operacao) 
        {
            case NFS_ENVIAR_LOTE: operacaoStr = "RecepcionarLoteRpsRequest"; break;				
            case NFS_CONSULTAR_SITUACAO_LOTE: operacaoStr = "ConsultarSituacaoLoteRpsRequest"; break;
            case NFS_CONSULTAR_NFS: operacaoStr = "ConsultarNfseRequest"; break;
            case NFS_CONSULTAR_LOTE: operacaoStr = "ConsultarLoteRpsRequest"; break;
            case NFS_CONSULTAR_NFS_POR_RPS: operacaoStr = "ConsultarNfsePorRpsRequest"; break;				
            case NFS_CONSULTAR_NFS_FAIXA: operacaoStr = ""; break;
            case NFS_GERAR_NFSE: operacaoStr = ""; break;
            case NFS_CANCELAR_NFS: operacaoStr = "CancelarNfseRequest"; break;
        }
    	
        // #MENSAGEM# is replaced before #DADOS#, so placeholder text inside the payload is never
        // touched by the first replacement.
        return REQUISICAO_PADRAO.replace("#MENSAGEM#", operacaoStr).replace("#DADOS#", mensagem);
    }

    @Override
    public String getIdAttribute(String tipo) {
            return "";
    }

    @Override
    public String getVersaoDados() {
            return "";
    }

    @Override
    public String getLoteIdAttribute() {
            return "";
    }

    /**
     * Tags de abertura do XML
     */
    @Override
    protected String getXMLHeader() {

            return "";
    }
    
    @Override
    public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpjPrestador, String inscricaoMunicipalPrestador,	int numeroLote) throws Exception {
            // Lotes made here are LoteRPSTIPlan, whose RPS entries are RPSTIPlan.
            return new LoteRPSTIPlan(conector, razaoSocial, cnpjPrestador, inscricaoMunicipalPrestador, numeroLote);
    }
    
	@Override
	protected String getResponseText(String content) throws ParserConfigurationException, SAXException, IOException {

		try {
			// An HTML page in place of XML is treated as a parse error carrying the whole page,
			// which the handler below prints and rethrows.
			if (content.startsWith("<!DOCTYPE html PUBLIC")) {
				
				throw new SAXException(content);
			}
			
			// fixXML runs before parsing. From here on content holds its result, which is also
			// what the error handler prints.
			content = fixXML(content);
			
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// External entities and DTDs are not loaded while the reply is parsed.
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			javax.xml.parsers.DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
			Document xbrl = builder.parse(new InputSource(new StringReader(content)));
			NodeList nodes;
			
			// The payload is looked for first in outputXML elements, then in return elements, at
			// any depth under the root. With neither, the root's whole text is used; otherwise the
			// text of the first match is used.
			nodes = xbrl.getDocumentElement().getElementsByTagName("outputXML");
			if (nodes.getLength() == 0) {
				
				nodes = xbrl.getDocumentElement().getElementsByTagName("return");
			}
			if (nodes.getLength() == 0) {
				
				content = xbrl.getDocumentElement().getTextContent();
			}
			else {
				
				content = Util.getTextContent(nodes.item(0));
			}
			
			// A reply without an XML declaration gets one stating iso-8859-1, e.g. "<Resposta/>"
			// becomes the declaration, a newline and "<Resposta/>".
			if (!content.startsWith("<?xml")) {
				
				content = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n" + content;
			}
		}
		catch (SAXException e) {
			// The SAXException is rethrown unchanged after content is printed between markers.
			System.out.println("##NFS-e erro na resposta do servidor##\n" + content + "\n##NFS-e FIM##");
			throw e;
		}
		
		return content;
	}
	
	@Override
	public String getXMLEncoding() {
		
		return "UTF-8";
	}
	
	@Override
	public String getSOAPVersion() {

		return "1.1";
	}
	
	@Override
	public String getIdAttribute() {

		return "Id";
	}
	
	@Override
	public String cancelarNFSe(X509Cert cert, String cnpjPrestador, String inscricaoMunicipalPrestador, String numeroNFSe, String codigoCancelamento, String motivo) throws Exception {
		
		// The motivo is always replaced by null.
		return super.cancelarNFSe(cert, cnpjPrestador, inscricaoMunicipalPrestador, numeroNFSe, codigoCancelamento, null);
	}
	
	@Override
	protected boolean getAssinarXMLEnvio(String elemento) {

		// No message is signed for this pattern, whatever elemento is given.
		return false;
	}
}
