/*
 * Builds one RPS for TIPLAN2 on top of the ABRASF 2 RPS builder. It leaves out the default country
 * code, an aliquota of zero or less and an empty inscricao municipal, and it chooses the
 * municipality code sent with the service. setDadosServico has to run before setEnderecoPrestacao
 * and setIBSCBS, because both need the Servico element and throw L2Exception while it is null.
 */
package br.com.dorrenex.api.nfse.padrao.tiplan2;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;
import br.com.dorrenex.api.nfse.xml.XmlUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RPSTiplan2 extends RPSABRASF2 {

	public RPSTiplan2(LoteRPS lote, int numero, String serie, int tipo, int sequencia) {
		super(lote, numero, serie, tipo, sequencia);
	}

	@Override
	protected void addCodigoPaisPadrao(Element RPS) {
		// TIPlan 2.0 nao precisa deste campo
	}

	@Override
	protected void addAliquota(Element servico, double aliquota) {
		// An aliquota of zero or less is left out of the XML rather than written as 0;
		// canAddAliquota applies the same test.
		if (aliquota > 0.0)
			super.addAliquota(servico, aliquota);
	}

	@Override
	protected boolean canAddAliquota(double aliquota) {
		return (aliquota > 0.0);
	}

	@Override
	protected void buildInscricaoMunicipal(Element RPS, LoteRPSABRASF lote) {
		// The element is left out when the batch has no inscricao, and fixElementName supplies the
		// name used under RPS.
		if (!StrUtils.isNullOrEmpty(lote.getInscricaoMunicipal()))
			Util.addXMLElement(RPS, fixElementName(RPS, "InscricaoMunicipal"), lote.getInscricaoMunicipal());
	}
	
	@Override
	public void setDadosServico(String itemListaServico, String codigoCnae, String codigoTributacaoMunicipio, String discriminacao,
			int codigoMunicipio, int codigoMunicipioIncidencia) {

		// A positive codigoMunicipioIncidencia replaces codigoMunicipio. For example, 0 with
		// codigoMunicipio 1401 sends 1401, and 123 sends 123.
		String municipio = (codigoMunicipioIncidencia > 0) ? String.valueOf(codigoMunicipioIncidencia) : String.valueOf(codigoMunicipio);

		// Only codigoMunicipio is replaced; codigoMunicipioIncidencia is still passed unchanged.
		super.setDadosServico(itemListaServico, codigoCnae, codigoTributacaoMunicipio, discriminacao, Integer.valueOf(municipio), codigoMunicipioIncidencia);
	}
	
	@Override
	public void setEnderecoPrestacao(String logradouro, String numero, String complemento, String bairro, String cep,
			String pais, String municipio, String uf, String municipio_nome) throws L2Exception {
		
		String municipio_cod=municipio;
		// verifica se o codigo municipio eh sem digito validador, se for pega lookup para converter
		// para o municipio COM digito (que deve ser usado para TIPLAN2)
		if (!StrUtils.isNullOrEmpty(municipio_cod) && !"0".equals(municipio_cod)) {
			municipio_cod = StrUtils.somenteNumeros(municipio_cod);
			// The lookup runs only when somenteNumeros changed the text, and if getCodIBGE returns
			// null the caller's value is kept.
			if (municipio_cod != null && !municipio_cod.equals(municipio)) {
				// trata-se de um municipio SEM digito (pois possui caracteres nao numericos - que nao sejam digito...)
				municipio_cod = Municipio.getCodIBGE(municipio, uf);
				if (municipio_cod != null)
					municipio = municipio_cod;
			}
		}
		
		if (Servico == null)
			throw new L2Exception("Dados do servi\u00e7o n\u00e3o definidos. Informe os dados do servi\u00e7o ANTES de chamar esta fun\u00e7\u00e3o.");

		// An existing CodigoMunicipio is overwritten, so this address code replaces any earlier
		// value.
		Node CodigoMunicipio = Util.getChildElement(Servico, "CodigoMunicipio");
		if (CodigoMunicipio == null) {
			Util.setXMLElement(Servico, "CodigoMunicipio", municipio);
		} else
			CodigoMunicipio.setTextContent(municipio);
		Node MunicipioIncidencia = Util.getChildElement(Servico, "MunicipioIncidencia");
		// MunicipioIncidencia is added only when it is absent, so an existing value is left as it
		// is.
		if (MunicipioIncidencia == null) {
			Util.addXMLElement(Servico, fixElementName(Servico, "MunicipioIncidencia"), municipio);
			}
	}
	@Override
	public void setIBSCBS(String xmlIbscbsDfe) throws L2Exception {
	   // Only the CodigoNbs child of the given XML's root is used; the rest of the document is
	   // parsed but not copied.
	   try {
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        // bloqueia entidades externas no XML recebido
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        factory.setExpandEntityReferences(false);
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        Document _dfe = null;
	        try {
	            // The text is parsed as UTF-8 first. Any failure there, a parse error included, is
	            // dropped, and the text is parsed again from ISO-8859-1 bytes, whose exceptions
	            // reach the catch blocks below.
	            InputSource utf8Source = new InputSource(new ByteArrayInputStream(xmlIbscbsDfe.getBytes("UTF-8")));
	            utf8Source.setEncoding("UTF-8");
	            _dfe = builder.parse(utf8Source);
	        } catch (Exception e) {
	        }
	        if (_dfe == null)
	            _dfe = builder.parse(new ByteArrayInputStream(xmlIbscbsDfe.getBytes("ISO-8859-1")));
	        // Empty text nodes are removed before the copy, so whitespace does not travel into the
	        // RPS.
	        DomUtil.removeEmptyTextRecursive(_dfe);
	        if (_dfe.getDocumentElement() == null)
	            throw new L2Exception("XML inv\u00e1lido (IBSCBS).");
	        Document _xml=null;
	        // The target is the owner document of the RPS element, or else of the batch list,
	        // because an imported node must belong to the document it joins.
	        if (getRPSElement()!=null)
	        	_xml = getRPSElement().getOwnerDocument();
	        else if (getLote().getListaRPS()!=null)
	        	_xml = getLote().getListaRPS().getOwnerDocument();
	        if (_xml==null)
	        	throw new L2Exception("XML destino inv\u00e1lido (IBSCBS).");
	        Element CodigoNbs = (Element) XmlUtils.getChildNode(_dfe.getDocumentElement(), "CodigoNbs");
	        if (CodigoNbs != null) {
	        	if (Servico == null)
	        		throw new L2Exception("Dados do servi\u00e7o n\u00e3o definidos. Informe os dados do servi\u00e7o ANTES de chamar esta fun\u00e7\u00e3o.");
	        	// importNode deep-copies the element into the target. Under the DOM insertBefore
	        	// rule, it goes right before Discriminacao, or at the end of Servico when there is
	        	// no Discriminacao.
	        	Element ctbs = (Element) _xml.importNode(CodigoNbs, true);
	        	Element discriminacao = (Element) XmlUtils.getChildNode(Servico, "Discriminacao");
	        	this.Servico.insertBefore(ctbs, discriminacao);
	        }
	    } catch (SAXException e) {
	        // A parse failure prints the raw input before it is rethrown as L2Exception; the other
	        // two cases print only the stack trace.
	        System.out.println("##NFS-e erro na resposta do servidor##\n" +xmlIbscbsDfe+ "\n##NFS-e FIM##");
	        e.printStackTrace();
	        throw new L2Exception(e.getMessage());
	    } catch (ParserConfigurationException e) {
	        e.printStackTrace();
	        throw new L2Exception(e.getMessage());
	    } catch (IOException e) {
	        e.printStackTrace();
	        throw new L2Exception(e.getMessage());
	    }
	}
}
