/*
 * Builds ABRASF 2 RPS XML for WebIss 2 by overriding the inherited builder. It leaves out nodes
 * that would be empty or zero, such as a non-positive aliquota, a blank inscrição municipal and
 * the default country code. It chooses municipality codes by environment. It also merges an IBSCBS
 * XML fragment into the RPS DOM. setEnderecoPrestacao and setIBSCBS both write into the inherited
 * Servico and InfDeclaracaoPrestacaoServico elements, so those elements hold the result of every
 * call made before them.
 */
package br.com.dorrenex.api.nfse.padrao.webiss2;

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

public class RPSWebIss2 extends RPSABRASF2 {

	Element IBSCBS = null;
	Element totCIBS = null;

	public RPSWebIss2(LoteRPS lote, int numero, String serie, int tipo, int sequencia) {
		super(lote, numero, serie, tipo, sequencia);
	}

	@Override
	protected void addCodigoPaisPadrao(Element el) {
		// node não deve ser adicionado
	}

	@Override
	protected void addAliquota(Element r, double aliquota) {
		// Only a positive aliquota reaches the inherited writer, so 0 or a negative rate emits no
		// element. canAddAliquota applies the same test, so both places agree on when a rate
		// counts.
		if (aliquota > 0) {
			super.addAliquota(r, aliquota);
		}
	}

	@Override
	protected boolean canAddAliquota(double aliquota) {
		return aliquota > 0;
	}

	@Override
	protected void buildInscricaoMunicipal(Element r, LoteRPSABRASF x) {
		// A null or empty inscrição municipal produces no element. Otherwise fixElementName
		// adjusts the tag name relative to r before the value is written.
		if (!StrUtils.isNullOrEmpty(x.getInscricaoMunicipal()))
			Util.addXMLElement(r, fixElementName(r, "InscricaoMunicipal"), x.getInscricaoMunicipal());
	}

	@Override
	public void setDadosServico(String itemListaServico, String codigoCnae, String codigoTributacaoMunicipio, String discriminacao, int codigoMunicipio, int codigoMunicipioIncidencia) {
		// In production, codigoMunicipioIncidencia replaces codigoMunicipio when positive, e.g.
		// codigoMunicipio=5, codigoMunicipioIncidencia=3 passes 3. Outside
		// production both caller values are ignored and fixed values go to the 7-argument
		// overload.
		if (this.getLoteRPS().getConector().getMunicipio().getAmbienteProducao())
			super.setDadosServico(itemListaServico, codigoCnae, codigoTributacaoMunicipio, discriminacao, codigoMunicipioIncidencia > 0 ? codigoMunicipioIncidencia : codigoMunicipio, codigoMunicipioIncidencia);
		else {
			super.setDadosServico(itemListaServico, codigoCnae, codigoTributacaoMunicipio, discriminacao, 9999999, 9999999, null);
		}
	}

	@Override
	public void setEnderecoPrestacao(String tipoLogradouro, String logradouro, String numero, String complemento,
			String bairro, String cidade, String estado, String cep, String pais) {

		// A cidade that is neither empty nor "0", and whose digit-only form from somenteNumeros is
		// non-null and differs from it, is looked up by name together with estado. A cidade that
		// is already all digits is kept. If the lookup returns null, the original text stays.
		if (!StrUtils.isNullOrEmpty(cidade) && (!"0".equals(cidade))) {
			String numerico = StrUtils.somenteNumeros(cidade);
			if (numerico != null && !numerico.equals(cidade)) {
				String codIBGE = Municipio.getCodIBGE(cidade, estado);
				if (codIBGE != null)
					cidade = codIBGE;
			}
		}

		// Reusing an existing CodigoMunicipio keeps a single element across repeated calls.
		// MunicipioIncidencia is added only when absent, so the first cidade written there is
		// kept.
		Node cod = Util.getChildElement(Servico, "CodigoMunicipio");
		if (cod == null) {
			Util.setXMLElement(Servico, "CodigoMunicipio", cidade);
		} else {
			cod.setTextContent(cidade);
		}
		if (Util.getChildElement(Servico, "MunicipioIncidencia") == null)
			Util.addXMLElement(Servico, fixElementName(Servico, "MunicipioIncidencia"), cidade);
	}

	@Override
	public void setIdentificacaoTomador(String cnpj_cpf, String cpf, String documentoEstrangeiro, String inscEst,
			String cnpj) {
		// The cnpj argument is dropped and null is passed in its place, so only the other
		// identifiers reach the inherited method.
		super.setIdentificacaoTomador(cnpj_cpf, cpf, documentoEstrangeiro, inscEst, null);
	}
 
	@Override
	protected String getNumberMask(String tag) {
		// Both discount tags use the "0.##" mask. Every other tag keeps the inherited mask.
		if ("DescontoIncondicionado".equals(tag) || "DescontoCondicionado".equals(tag)) {
			return "0.##";
		} else
			return super.getNumberMask(tag);
	}

	@Override
	public void setIBSCBS(String xml) throws L2Exception {
		try {
			// External general and parameter entities, external DTD loading and entity-reference
			// expansion are all switched off before the builder is created.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = null;
			// The first parse reads the string as UTF-8. Any exception is swallowed and leaves doc
			// null, which triggers a second parse of the ISO-8859-1 bytes. A failure in that
			// second parse goes to the catch blocks below.
			try {
				InputSource utf8Source = new InputSource(new ByteArrayInputStream(xml.getBytes("UTF-8")));
				utf8Source.setEncoding("UTF-8");
				doc = db.parse(utf8Source);
			} catch (Exception ignore) {
			}
			if (doc == null) {
				doc = db.parse(new ByteArrayInputStream(xml.getBytes("ISO-8859-1")));
			}
			// Empty text nodes are removed recursively before the root is checked and its children
			// are looked up.
			DomUtil.removeEmptyTextRecursive(doc);

			if (doc.getDocumentElement() == null)
				throw new L2Exception("XML inv\u00e1lido (IBSCBS).");
			else if ("_".equals(doc.getDocumentElement().getTagName())) {
				// raiz "_" agrupa CodigoNbs, trib e IBSCBS, importados cada um em seu lugar
				Document dstDoc = null;
				// The RPS element's document is preferred, with the lote's ListaRPS document as
				// the fallback. Nodes are imported into it because the DOM does not allow
				// appending a node owned by another document.
				if (this.getRPSElement() != null) {
					dstDoc = this.getRPSElement().getOwnerDocument();
				} else if (this.getLote().getListaRPS() != null) {
					dstDoc = this.getLote().getListaRPS().getOwnerDocument();
				}

				if (dstDoc == null)
					throw new L2Exception("XML destino inv\u00e1lido (IBSCBS).");

				Element codNBS = (Element) XmlUtils.getChildNode(doc.getDocumentElement(), "CodigoNbs");
				Element trib = (Element) XmlUtils.getChildNode(doc.getDocumentElement(), "trib");
				Element ibscbs = (Element) XmlUtils.getChildNode(doc.getDocumentElement(), "IBSCBS");

				// CodigoNbs goes inside Servico just before Discriminacao. If there is no
				// Discriminacao, insertBefore receives null, and by the DOM rules that appends the
				// node at the end.
				if (codNBS != null) {
					Element el = (Element) dstDoc.importNode(codNBS, true);
					Element disc = (Element) XmlUtils.getChildNode(this.Servico, "Discriminacao");
					this.Servico.insertBefore(el, disc);
				}

				// trib and then IBSCBS are appended to the end of InfDeclaracaoPrestacaoServico in
				// that order. A child missing from the "_" root is skipped.
				if (trib != null) {
					Element el = (Element) dstDoc.importNode(trib, true);
					this.InfDeclaracaoPrestacaoServico.appendChild(el);
				}

				if (ibscbs != null) {
					Element el = (Element) dstDoc.importNode(ibscbs, true);
					this.InfDeclaracaoPrestacaoServico.appendChild(el);
				}
				// Returning here keeps the "_" case from also running the generic handling at the
				// end.
				return;
			}
		} catch (SAXException e1) {
			// Only a parse failure prints the raw input to standard output. All three exception
			// types are rethrown as L2Exception carrying the original message.
			System.out.println("##NFS-e erro na resposta do servidor##\n" + xml + "\n##NFS-e FIM##");
			e1.printStackTrace();
			throw new L2Exception(e1.getMessage());
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new L2Exception(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new L2Exception(e.getMessage());
		}
		// Any root other than "_" is handed, as the original string, to the inherited two-argument
		// setIBSCBS with InfDeclaracaoPrestacaoServico as the target. The parsed doc is not used
		// on this path.
		setIBSCBS(InfDeclaracaoPrestacaoServico, xml);
	}
}
