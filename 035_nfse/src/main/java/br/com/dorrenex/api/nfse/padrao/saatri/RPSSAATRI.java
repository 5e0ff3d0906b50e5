/*
 * RPS for the SAATRI pattern that adds IBS/CBS data to the declaration. setIBSCBS parses a
 * separate XML fragment and grafts its CodigoNbs, trib and IBSCBS elements into the inherited
 * Servico and Valores elements. Those elements must already exist in the RPS document before the
 * call.
 */
package br.com.dorrenex.api.nfse.padrao.saatri;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;
import br.com.dorrenex.api.nfse.xml.XmlUtils;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RPSSAATRI extends RPSABRASF2 {

	public RPSSAATRI( LoteRPS loteRPS, int numero, String serie, int tipo, int sequencia ) {
		super( loteRPS, numero, serie, tipo, sequencia );
	}
	
	@Override
	public void setIBSCBS( String xmlIBSCBS ) throws L2Exception {
		try {
			Document doc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Any exception from the UTF-8 attempt is swallowed and leaves doc null. That triggers
			// a second parse of the ISO-8859-1 bytes, whose errors reach the catches below.
			try {
				// Tenta primeiro em UTF-8; se falhar, le como ISO-8859-1
				byte[] utf8Bytes = xmlIBSCBS.getBytes("UTF-8");
				InputSource utf8Source = new InputSource( new ByteArrayInputStream( utf8Bytes ) );
				utf8Source.setEncoding( "UTF-8" );
				doc = db.parse( utf8Source );
			} catch ( Exception e ) {}
			if ( doc == null ) {
				doc = db.parse( new ByteArrayInputStream( xmlIBSCBS.getBytes( "ISO-8859-1" )));
			}
			DomUtil.removeEmptyTextRecursive( doc );
			if ( doc.getDocumentElement() == null ) {
				throw new L2Exception( "XML inválido (IBSCBS)." );
			}
			// Fragment nodes belong to another Document, so each one is deep-copied with
			// importNode into the RPS document before insertion. Inserting them directly would
			// raise a DOM WRONG_DOCUMENT_ERR.
			Document ownerDoc = InfDeclaracaoPrestacaoServico.getOwnerDocument();
			if ( ownerDoc == null ) {
				throw new L2Exception( "XML destino inválido (IBSCBS)." );
			}
			Element codigoNBS = (Element) XmlUtils.getChildNode( doc.getDocumentElement(), "CodigoNbs" );
			if ( codigoNBS != null ) {
				// CodigoNbs vai no Servico, antes de Discriminacao
				Element n = (Element) ownerDoc.importNode( codigoNBS, true );
				Element discriminacao = (Element) XmlUtils.getChildNode( Servico, "Discriminacao" );
				// If Servico has no Discriminacao child, insertBefore receives null and appends
				// CodigoNbs at the end.
				Servico.insertBefore( n, discriminacao );	
			}
			// <trib>
			Element trib = (Element) XmlUtils.getChildNode( doc.getDocumentElement(), "trib" );
			if ( trib != null ) {
				Element  n = (Element) ownerDoc.importNode( trib, true );
				// trib and IBSCBS go after Valores' existing children, trib first when both are
				// present.
				Valores.appendChild( n );
			}
			// <IBSCBS>
			Element IBSCBS = (Element) XmlUtils.getChildNode( doc.getDocumentElement(), "IBSCBS" );
			if ( IBSCBS != null ) {
				Element  n = (Element) ownerDoc.importNode( IBSCBS, true );
				Valores.appendChild( n );
			}
		} catch (SAXException e) {
			// Parse errors print the input fragment before being rethrown as L2Exception;
			// configuration and I/O errors are rethrown without the dump.
			System.out.println( "##NFS-e erro na resposta do servidor##\n" + xmlIBSCBS + "\n##NFS-e FIM##" );
			e.printStackTrace();				
			throw new L2Exception( e.getMessage() );
		} catch (ParserConfigurationException e) {
			e.printStackTrace();				
			throw new L2Exception( e.getMessage() );
		} catch (IOException e) {
			e.printStackTrace();				
			throw new L2Exception( e.getMessage() );
		}
	}

}
