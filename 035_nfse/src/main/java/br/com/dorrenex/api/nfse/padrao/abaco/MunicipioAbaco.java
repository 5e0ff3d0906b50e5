/*
 * Adapts the ABRASF municipal NFS-e client to the ABACO web service. It picks the production or
 * homologation base URL, appends a path for each operation, supplies the SOAP action, and wraps
 * each payload as escaped text inside a fixed request envelope. Replies are parsed, and the XML
 * carried in the Outputxml element is returned. Lots it creates are LoteRPSAbaco, whose entries
 * are RPSAbaco, so requests built through it use that formatting.
 */
package br.com.dorrenex.api.nfse.padrao.abaco;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MunicipioAbaco extends MunicipioABRASF {

	/**
	 * The header is escaped, so it travels as the plain string content of Nfsecabecmsg rather than
	 * as child elements.
	 */
	private static String CABECALHO_PADRAO = "<NFSE:Nfsecabecmsg>&lt;cabecalho versao=&quot;201001&quot;&gt;&lt;versaoDados&gt;V2010&lt;/versaoDados&gt;&lt;/cabecalho&gt;</NFSE:Nfsecabecmsg>";
	/**
	 * prepararMensagem fills #MENSAGEM# in both the opening and the closing tag with the operation
	 * name, and #DADOS# with the escaped payload.
	 */
	private static String REQUISICAO_PADRAO = new StringBuilder("<NFSE:#MENSAGEM# xmlns:NFSE=\"http://www.e-nfs.com.br\">")
														 .append(CABECALHO_PADRAO)
														 .append("<NFSE:Nfsedadosmsg>#DADOS#</NFSE:Nfsedadosmsg></NFSE:#MENSAGEM#>").toString();
	/**
	 * Operation paths are appended with no separator, so the stored base value decides whether a
	 * slash comes before them.
	 */
	private String urlProducao;
	private String urlHomolagacao;

	public MunicipioAbaco(int munCod, String urlProducao, String urlHomolagacao) {
		super(munCod);
		this.urlProducao = urlProducao;
		this.urlHomolagacao = urlHomolagacao;
	}
	
	@Override
	public String getURLWebservice(final int metodo) throws Exception {
		// The environment flag is read on every call, so changing it affects later URLs; for
		// NFS_ENVIAR_LOTE the result is the chosen base followed by arecepcionarloterps.
		String baseURL = getAmbienteProducao() ? urlProducao : urlHomolagacao;

		switch (metodo) {
			case NFS_ENVIAR_LOTE:
				return new StringBuilder(String.valueOf(baseURL)).append("arecepcionarloterps").toString();
			case NFS_CONSULTAR_SITUACAO_LOTE:
				return new StringBuilder(String.valueOf(baseURL)).append("aconsultarsituacaoloterps").toString();
			case NFS_CONSULTAR_NFS:
				return new StringBuilder(String.valueOf(baseURL)).append("aconsultarnfse").toString();
			case NFS_CONSULTAR_LOTE:
				return new StringBuilder(String.valueOf(baseURL)).append("aconsultarloterps").toString();
			case NFS_CONSULTAR_NFS_POR_RPS:
				return new StringBuilder(String.valueOf(baseURL)).append("aconsultarnfseporrps").toString();
			// These two operations get the bare base URL with no suffix.
			case NFS_CONSULTAR_NFS_FAIXA:
				return new StringBuilder(String.valueOf(baseURL)).toString();
			case NFS_GERAR_NFSE:
				return new StringBuilder(String.valueOf(baseURL)).toString();
			case NFS_CANCELAR_NFS:
				return new StringBuilder(String.valueOf(baseURL)).append("acancelarnfse").toString();
			// Any other code throws, unlike getSOAPAction, which returns an empty string.
			default:
				throw new Exception(new StringBuilder("M\u00c3\u00a9todo n\u00c3\u00a3o suportado: ").append(metodo).toString());
		}
	}
	
	@Override
	public String getSOAPAction(int metodo){
        // Operations without an action, and unknown codes, return an empty string instead of
        // failing.
        switch (metodo)
        {
            case NFS_ENVIAR_LOTE:
            	return "http://www.e-nfs.com.braction/ARECEPCIONARLOTERPS.Execute";
            case NFS_CONSULTAR_SITUACAO_LOTE:
            	return "http://www.e-nfs.com.braction/ACONSULTARSITUACAOLOTERPS.Execute";
            case NFS_CONSULTAR_NFS:
            	return "http://www.e-nfs.com.braction/ACONSULTARNFSE.Execute";
            case NFS_CONSULTAR_LOTE:
            	return "http://www.e-nfs.com.braction/ACONSULTARLOTERPS.Execute";
            case NFS_CONSULTAR_NFS_POR_RPS:
            	return "http://www.e-nfs.com.braction/ACONSULTARNFSEPORRPS.Execute";
            case NFS_CONSULTAR_NFS_FAIXA:
            	return "";
            case NFS_GERAR_NFSE:
            	return "";
            case NFS_CANCELAR_NFS:
            	return "http://www.e-nfs.com.braction/ACANCELARNFSE.Execute";
            default:
                return "";
        }
	}

	@Override
	public String prepararMensagem(final int metodo, String xml) {
        String msg = "";
		// Unknown codes, and the range and generate codes, leave msg empty, and that empty name is
		// then put into both tags of the envelope.
		switch (metodo)
		{
			case NFS_ENVIAR_LOTE:
				msg = "RecepcionarLoteRps.Execute";
				break;
			case NFS_CONSULTAR_SITUACAO_LOTE:
				msg = "ConsultarSituacaoLoteRps.Execute";
				break;
			case NFS_CONSULTAR_NFS:
				msg = "ConsultarNfse.Execute";
				break;
			case NFS_CONSULTAR_LOTE:
				msg = "ConsultarLoteRps.Execute";
				break;
			case NFS_CONSULTAR_NFS_POR_RPS:
				msg = "ConsultarNfsePorRps.Execute";
				break;
            case NFS_CONSULTAR_NFS_FAIXA:
                msg = "";
                break;
            case NFS_GERAR_NFSE:
                msg = "";
                break;
			case NFS_CANCELAR_NFS:
				msg = "CancelarNfse.Execute";
				break;
		}
		// The payload is escaped so it is sent as text inside Nfsedadosmsg, not as nested
		// elements.
		return REQUISICAO_PADRAO.replace("#MENSAGEM#", msg).replace("#DADOS#", Util.escapeXMLString(xml));
	}

	@Override
	public String getIdAttribute(String tagName){
		// Pedido elements get an empty attribute name; every other tag uses id.
		if("Pedido".equals(tagName)){
			return "";
		}
		return "id";
	}
	
	@Override
	public String getVersaoDados(){
		return "";
	}
	
	@Override
	public String getLoteIdAttribute(){
		return "id";
	}
	@Override
	protected String getXMLHeader(){
		// Requests declare UTF-8, while a reply that has no declaration is given iso-8859-1
		// further down.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	}
	@Override
	public String getABRASFNS() {
		return "http://www.e-nfs.com.br";
	}
	
	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpjPrestador, String inscMunPrestador, int numLote) throws Exception{
		// Returning this subclass is what makes every RPS in the lot an RPSAbaco.
		return new LoteRPSAbaco(conector, razaoSocial, cnpjPrestador, inscMunPrestador, numLote);
	}
	
    @Override
    protected String getResponseText(String response) throws ParserConfigurationException, SAXException, IOException {
    	try{
			// An HTML page sent instead of a SOAP reply is turned into a SAXException, so the
			// catch below logs it and the caller sees a parse failure.
			if (response.startsWith("<!DOCTYPE html PUBLIC")){
	            throw new SAXException(response);
			}
			
			// response is reassigned here, so a later parse error logs the corrected text rather
			// than the raw reply.
			response = fixXML(response);

			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// the server response must not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			final DocumentBuilder builder = factory.newDocumentBuilder();
			// The reply is already text, so it is parsed as characters without re-encoding.
			final Document doc = builder.parse(new InputSource(new StringReader(response)));
			// Only the first Outputxml element is read, and its text content becomes the result.
			String innerXML = Util.getTextContent(doc.getDocumentElement().getElementsByTagName("Outputxml").item(0));
			// The inner reply is given an iso-8859-1 declaration only when it does not already
			// start with one.
			if(!innerXML.startsWith("<?xml")){
				innerXML = new StringBuilder("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n").append(innerXML).toString();
			}
			return innerXML;
		}catch (SAXException e) {
			// Only SAX errors are logged, to standard output, and then rethrown; IOException and
			// configuration errors pass up without logging.
			System.out.println(new StringBuilder("##NFS-e erro na resposta do servidor##\n")
											   .append(response)
											   .append("\n##NFS-e FIM##")
											   .toString());
			throw e;
		}
    }
    
    @Override
    public String getXMLEncoding() {
    	return "UTF-8";
    }
}
