/*
 * Models one RPS in the Tinus pattern on top of the ABRASF 2 RPS, changing only how its numbers
 * are masked, how its Id is built and how IBS/CBS data is taken in. setIBSCBS parses the given XML
 * string. When the root is "_", the children CodigoNbs, trib, regApTribSN and IBSCBS are copied
 * into this RPS's own document at fixed places. Any other root goes to the inherited
 * setIBSCBS(Element, String) with the parent of InfDeclaracaoPrestacaoServico. setIBSCBS reads the
 * Servico and InfDeclaracaoPrestacaoServico fields, so it belongs after the steps of the RPS that
 * build them.
 */
package br.com.dorrenex.api.nfse.padrao.tinus;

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

public class RPSTinus extends RPSABRASF2 {

	public RPSTinus(LoteRPS lote, int numero, String serie, int tipo, int sequencia) {
		
		super(lote, numero, serie, tipo, sequencia);
	}
	
	@Override
	protected String getNumberMask() {
		
		return "0.##";
	}
	
	@Override
	public void setDadosServico(String itemListaServico, String codigoCnae, String codigoTributacaoMunicipio, String discriminacao, int codigoMunicipio, int codigoMunicipioIncidencia) {
		
		super.setDadosServico(itemListaServico, codigoCnae, codigoTributacaoMunicipio, discriminacao, codigoMunicipio, codigoMunicipioIncidencia);
	}

	@Override
	protected String getIdValue(int indice, int numero, String serie, int tipo) {

		// The Id is the RPS number as a plain decimal string, e.g. numero 15 gives "15"; indice,
		// serie and tipo do not affect it.
		return String.valueOf(numero);
	}
	
	@Override
	protected String getNumberMask(String tag) {
		
		// Aliquota gets a four-decimal mask and Numero a seven-digit zero-filled mask; every other
		// tag keeps the parent's mask.
		if ("Aliquota".equals(tag)) {
			
			return "0.0000";
		}
		else if ("Numero".equals(tag)) {
			
			return "0000000";
		}
		else {
			
			return super.getNumberMask(tag);
		}
	}
	
	@Override
	public void setIBSCBS(String ibscbs) throws L2Exception {

		DocumentBuilder documentBuilder;
		try {

			// The factory is set not to load external general or parameter entities nor external
			// DTDs, so the parse reads only the given string.
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document xbrl = null;
			try {
				// The first attempt reads the string's UTF-8 bytes with UTF-8 declared on the
				// source; any failure here is dropped and leaves xbrl null, so the next step
				// retries.
				InputSource utf8Source = new InputSource(new ByteArrayInputStream(ibscbs.getBytes("UTF-8")));
				utf8Source.setEncoding("UTF-8");
				xbrl = documentBuilder.parse(utf8Source);
			}
			catch(Exception e) {
			}
			if (xbrl == null) {
				
				// The retry uses the string's ISO-8859-1 bytes with no encoding set on the source,
				// so the parser goes by the document's own declaration; a failure here reaches the
				// SAXException or IOException handlers below.
				xbrl = documentBuilder.parse(new ByteArrayInputStream(ibscbs.getBytes("ISO-8859-1")));
			}
			// Empty text nodes are removed from the whole tree before the children are looked up
			// and copied.
			DomUtil.removeEmptyTextRecursive(xbrl);
			if (xbrl.getDocumentElement() == null) {
				
				throw new L2Exception("XML inválido (IBSCBS).");
			}
			
			//DADOS NUM ELEMENTO RAIZ _: OS ELEMENTOS FILHOS SÃO IMPORTADOS DIRETAMENTE NO RPS
			
			if ("_".equals(xbrl.getDocumentElement().getTagName())) {

				Document doc = null;
				// Imported nodes must belong to the document that holds the RPS, taken from the
				// RPS element or, when that is null, from the lote's ListaRPS; with neither, the
				// call fails.
				if (getRPSElement() != null) {

					doc = getRPSElement().getOwnerDocument();
				}
				else if (getLote().getListaRPS() != null) {

					doc = getLote().getListaRPS().getOwnerDocument();
				}
				if (doc == null) {
					
					throw new L2Exception("XML destino inválido (IBSCBS).");
				}

				Element CodigoNbs = (Element) XmlUtils.getChildNode(xbrl.getDocumentElement(), "CodigoNbs");
				Element trib = (Element) XmlUtils.getChildNode(xbrl.getDocumentElement(), "trib");
				Element IBSCBS = (Element) XmlUtils.getChildNode(xbrl.getDocumentElement(), "IBSCBS");
				Element regApTribSN = (Element) XmlUtils.getChildNode(xbrl.getDocumentElement(), "regApTribSN");

				if (CodigoNbs != null) {
					
					// importNode makes a deep copy owned by doc, since DOM refuses to insert a
					// node from another document. CodigoNbs goes just before Discriminacao in
					// Servico; if Discriminacao is missing, insertBefore with null appends it at
					// the end.
					CodigoNbs = (Element) doc.importNode(CodigoNbs, true);
					Element discriminacao = (Element) XmlUtils.getChildNode(this.Servico, "Discriminacao");
					this.Servico.insertBefore(CodigoNbs, discriminacao);
				}
				if (trib != null) {
					
					trib = (Element) doc.importNode(trib, true);
					// trib, regApTribSN and IBSCBS are appended to InfDeclaracaoPrestacaoServico
					// in this fixed order, whatever their order in the input.
					this.InfDeclaracaoPrestacaoServico.appendChild(trib);
				}
				if (regApTribSN != null) {
					
					regApTribSN = (Element) doc.importNode(regApTribSN, true);
					this.InfDeclaracaoPrestacaoServico.appendChild(regApTribSN);
				}
				if (IBSCBS != null) {
					
					IBSCBS = (Element) doc.importNode(IBSCBS, true);
					this.InfDeclaracaoPrestacaoServico.appendChild(IBSCBS);
				}
				
				// Returning here skips the generic handling at the end, which runs only for roots
				// other than "_".
				return;
			}
		}
		catch (SAXException e) {
			// Only parse errors from the ISO-8859-1 retry arrive here. The raw input is printed
			// between markers and then rethrown as L2Exception with the same message.
			System.out.println("##NFS-e erro na resposta do servidor##\n" + ibscbs + "\n##NFS-e FIM##");
			e.printStackTrace();
			throw new L2Exception(e.getMessage());
		}
		catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new L2Exception(e.getMessage());
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new L2Exception(e.getMessage());
		}
		
		// Any root other than "_" is passed on as the whole string to the inherited handler, with
		// the element above InfDeclaracaoPrestacaoServico as the target.
		setIBSCBS((Element)this.InfDeclaracaoPrestacaoServico.getParentNode(), ibscbs);
	}
}
