/*
 * Adapts the ABRASF 2.x municipality client to SAATRI web services. Each request body is built by
 * prepararMensagem, which wraps the payload in an operation element with an escaped cabecalho. It
 * is then passed to X509Cert.callService with the fixed envelope, the certificate's SOAP header,
 * the encoding and the SOAPAction. Replies go through processarMensagemRetorno, which turns SOAP
 * faults into MSGn_ map entries and otherwise defers to the parent parser. A lote with exactly one
 * RPS is sent through GerarNfse instead of lote reception.
 */
package br.com.dorrenex.api.nfse.padrao.saatri;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class MunicipioSAATRI extends MunicipioABRASF2 {

	private static final String SOAP_EVELOPE_HB_PADRAO = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><soap:Header>@@HEAD@@</soap:Header><soap:Body>@@BODY@@</soap:Body></soap:Envelope>";

	private String urlProducao;
	private String urlHomolagacao;

	public MunicipioSAATRI( int codigo, String urlProducao, String urlHomolagacao ) {
		super( codigo );
		this.urlProducao = urlProducao;
		this.urlHomolagacao = urlHomolagacao;
	}

	@Override
	public String getURLWebservice( int servico ) throws Exception {
		// The servico code is not consulted: every operation goes to one URL, chosen only by
		// whether the production environment is active.
		if ( getAmbienteProducao() ) {
			return this.urlProducao;	
		}
		return this.urlHomolagacao;
	}

	@Override
	public LoteRPS newLoteRPS( Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote ) throws Exception {
		return new LoteSAATRI( conector, cnpj, inscricaoMunicipal, numeroLote );
	}

	@Override
	protected String getSoapHeader( X509Cert cert ) {
		return cert.getSoapHeader();
	}
	
	@Override
	public String getVersaoDados() {
		return "2.01";
	}

	@Override
	public String getXMLEncoding() {
		return "UTF-8";
	}
	
	@Override
	public String prepararMensagem( int tipo, String mensagem ) throws Exception {
		// Types not listed in the switch keep this default tag. For example, NFS_ENVIAR_LOTE
		// yields <ns1:RecepcionarLoteRpsRequest> holding nfseCabecMsg and nfseDadosMsg.
		String msgTag = "ConsultarNfsePorFaixa";
		// The cabecalho is stored already entity-escaped so it sits as text inside nfseCabecMsg.
		// Its versao comes from getVersaoDados, so an overriding subclass changes both the
		// attribute and versaoDados.
		String nfteModelo = "<ns1:##MSG## xmlns:ns1=\"http://nfse.abrasf.org.br\"><nfseCabecMsg>&lt;cabecalho xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns=\"http://www.abrasf.org.br/nfse.xsd\" versao=\""+getVersaoDados()+"\"&gt;&lt;versaoDados&gt;"+getVersaoDados()+"&lt;/versaoDados&gt;&lt;/cabecalho&gt;</nfseCabecMsg><nfseDadosMsg>##DADOS##</nfseDadosMsg></ns1:##MSG##>";
		switch ( tipo ) {
			case NFS_ENVIAR_LOTE:		msgTag = "RecepcionarLoteRpsRequest"; break;
			case NFS_CONSULTAR_LOTE:		msgTag = "ConsultarLoteRpsRequest"; break;
			case NFS_CONSULTAR_SITUACAO_LOTE:		msgTag = "ConsultarLoteRpsRequest"; break;
			case NFS_CONSULTAR_NFS_POR_RPS:		msgTag = "ConsultarNfsePorRpsRequest"; break;
			case NFS_GERAR_NFSE:		msgTag = "GerarNfseRequest"; break;
			case NFS_ENVIAR_LOTE_SINCRONO:	msgTag = "RecepcionarLoteRpsSincrono"; break;
			case NFS_CONSULTAR_NFS:		msgTag = ""; break;
		}
		// replaceAll hits both the opening and the closing ##MSG##. The payload goes through
		// Util.escapeXMLString before it replaces ##DADOS##.
		return nfteModelo.replaceAll( "##MSG##", msgTag ).replace( "##DADOS##", Util.escapeXMLString( mensagem ));
	}

	/**
	 * Scans the children of one Fault element and matches faultcode and faultstring with or
	 * without a prefix. They are stored as MSG<contador>_CODIGO and MSG<contador>_MENSAGEM, and a
	 * repeated child overwrites the earlier entry.
	 */
	private String processaSoapFault( Map<String, Object> map, NodeList nodeList, int contador ) {
		String ret = "";
		for ( int i = 0; i < nodeList.getLength(); i++ ) {
			String nomenTag = nodeList.item( i ).getNodeName();
			String valorTag = nodeList.item( i ).getTextContent();
			if ( nomenTag.equalsIgnoreCase( "faultcode" ) || nomenTag.endsWith( ":faultcode" )) {
				map.put( "MSG" + contador + "_CODIGO", valorTag );
				ret = valorTag;
			} else 	if ( nomenTag.equalsIgnoreCase( "faultstring" ) || nomenTag.endsWith( ":faultstring" )) {
				map.put( "MSG" + contador + "_MENSAGEM", valorTag );	
			}
		}
		return ret;
	}
	
	@Override
	public Map<String, Object> processarMensagemRetorno( String mensagem ) throws DOMException, ParseException, TransformerException, ParserConfigurationException, SAXException, IOException {
		// The text test is only a pre-filter; what decides is whether the parsed document has
		// Fault elements in any namespace. If it has none, the parent parser runs. Example: one
		// soap:Fault with faultcode soap:Server yields MSG0_CODIGO=soap:Server plus MSG0_MENSAGEM
		// with its faultstring.
		if ( mensagem.indexOf( "faultstring" ) > 0 || mensagem.indexOf( "Fault" ) > 0 ) {
			// Tratamento para mensagem do web service SOAP Fault
			Map<String, Object> map = new TreeMap<>();
			DocumentBuilderFactory dbfacr = 	DocumentBuilderFactory.newInstance();
			// Namespace awareness lets getElementsByTagNameNS("*", "Fault") match prefixed names
			// such as soap:Fault. A DOCTYPE makes the parse fail.
			dbfacr.setNamespaceAware( true );
			dbfacr.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
			DocumentBuilder dcr = dbfacr.newDocumentBuilder();
			dcr.setErrorHandler( new ErrorHandler() {

				@Override
				public void warning( SAXParseException e ) throws SAXException {
					System.out.println( "MKP:SAX Parser warning. Lin: " + e.getLineNumber() + ", Col: " + e.getColumnNumber() );
				}

				@Override
				public void fatalError( SAXParseException e ) throws SAXException {
					System.out.println( "MKP:SAX Parser fatalError. Lin: " + e.getLineNumber() + ", Col: "  + e.getColumnNumber() );
				}

				@Override
				public void error( SAXParseException e ) throws SAXException {
					System.out.println( "MKP:SAX Parser Erro. Lin: " + e.getLineNumber() + ", Col: "  + e.getColumnNumber() );
				}
			});
			Document doc = dcr.parse( new InputSource( new StringReader( mensagem ) ) );
			// Removing whitespace-only text nodes leaves only the fault's elements in the child
			// lists scanned below.
			DomUtil.removeEmptyTextRecursive( doc );
			NodeList nl = doc.getElementsByTagNameNS( "*", "Fault" );
			int totalErros = nl.getLength();
			if ( totalErros > 0 )  {
				for ( int i = 0; i < totalErros; i++ ) {
					NodeList soapFaultNodes = nl.item( i ).getChildNodes();
					processaSoapFault( map, soapFaultNodes, i );
				} 	
				return map;
			}
		}
		return super.processarMensagemRetorno( mensagem );
	}
	
	@Override
	public String fixXML( String xml ) {
		// Input that already starts with an XML declaration goes to the parent; any other input
		// gets an iso-8859-1 declaration prepended.
		if ( xml.startsWith( "<?xml" )) {
			return super.fixXML( xml );
		}
		return "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n" + xml;
	}
	
	@Override
	public String consultaLoteRPS( X509Cert cert, String cnpj, String razaoSocial, String inscricaoMunicipal, String protocolo ) throws Exception {
		// Builds the consultation XML without razao social and sends it as NFS_CONSULTAR_LOTE
		// through the same envelope, encoding and SOAPAction lookup as the other operations.
		String mensagem = getXMLconsultaLoteRPS( cert, cnpj, null, inscricaoMunicipal, protocolo );
		return cert.callService( getURLWebservice(NFS_CONSULTAR_LOTE), getSoapEnvelop(), getSoapHeader( getConector().getCert() ), prepararMensagem(NFS_CONSULTAR_LOTE, mensagem ), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CONSULTAR_LOTE));
	}
	
	@Override
	public String enviarLote( X509Cert cert, LoteRPS loteRPS ) throws Exception {
		// Only a count of exactly one is rerouted; any other count uses the parent's lote
		// reception.
		if ( loteRPS.getQtdRPS() == 1 ) {
			// Lote com um unico RPS e enviado via GerarNfse
			return gerarNfse( cert, loteRPS.getRPS( 0 ));
		} 
		return super.enviarLote( cert, loteRPS );
	}
	
	@Override
	protected String gerarNfse( X509Cert cert, RPS rps ) throws Exception {
		// The RPS XML is wrapped in GerarNfseEnvio and prefixed with getXMLHeader.
		// prepararMensagem then places the whole text in nfseDadosMsg under GerarNfseRequest.
		String xmlEnvio = "<GerarNfseEnvio xmlns=\"http://www.abrasf.org.br/nfse.xsd\">" + rps.getXML() + "</GerarNfseEnvio>";
		String xmlFinal = getXMLHeader() + xmlEnvio;
		return cert.callService( getURLWebservice(NFS_GERAR_NFSE), getSoapEnvelop(), getSoapHeader( cert ), prepararMensagem(NFS_GERAR_NFSE, xmlFinal ), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_GERAR_NFSE));		
	}	
	
	@Override
	protected String getSoapEnvelop() {
		return SOAP_EVELOPE_HB_PADRAO;
	}

}
