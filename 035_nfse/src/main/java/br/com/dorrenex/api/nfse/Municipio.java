/*
 * Chooses and supports the NFS-e implementation for a municipality. get first tries a fixed set of
 * cities by IBGE code, then reads the municipality's entry in the municipalities XML and passes
 * its padrao (or sistema) name through a chain of factories. The XML is loaded once into
 * process-wide caches shared by the lookups of codes, names and SIAFI numbers. Subclasses
 * implement the abstract web-service operations, which take an int operation code, and override
 * the defaults here (encoding, SOAP version, Id attribute, response unwrapping). Operations a
 * standard does not support throw L2Exception naming getPadrao.
 */
package br.com.dorrenex.api.nfse;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.padrao.abaco.AbacoFactory;
import br.com.dorrenex.api.nfse.padrao.abase.AbaseFactory;
import br.com.dorrenex.api.nfse.padrao.abrasf.ABRASF2Factory;
import br.com.dorrenex.api.nfse.padrao.actconv2.Actconv2Factory;
import br.com.dorrenex.api.nfse.padrao.betha.BethaFactory;
import br.com.dorrenex.api.nfse.padrao.bhiss.BHISSFactory;
import br.com.dorrenex.api.nfse.padrao.coplan.CoplanFactory;
import br.com.dorrenex.api.nfse.padrao.dbseller.DBSellerFactory;
import br.com.dorrenex.api.nfse.padrao.dfsnet.DFSNETFactory;
import br.com.dorrenex.api.nfse.padrao.dfsnetabrasf203.DfsNetAbrasfFactory;
import br.com.dorrenex.api.nfse.padrao.digifred.DigifredFactory;
import br.com.dorrenex.api.nfse.padrao.dueto.DUETOFactory;
import br.com.dorrenex.api.nfse.padrao.el.ELFactory;
import br.com.dorrenex.api.nfse.padrao.elotech.EloTechFactory;
import br.com.dorrenex.api.nfse.padrao.equiplano.EquiplanoFactory;
import br.com.dorrenex.api.nfse.padrao.etransparencia.ETransparenciaFactory;
import br.com.dorrenex.api.nfse.padrao.fintel.FintelFactory;
import br.com.dorrenex.api.nfse.padrao.fiorilli.FiorilliFactory;
import br.com.dorrenex.api.nfse.padrao.giap.GIAPFactory;
import br.com.dorrenex.api.nfse.padrao.gif.GIFFactory;
import br.com.dorrenex.api.nfse.padrao.ginfes.GINFESFactory;
import br.com.dorrenex.api.nfse.padrao.goiania.MunicipioGOIANIA;
import br.com.dorrenex.api.nfse.padrao.govbr.GovBRFactory;
import br.com.dorrenex.api.nfse.padrao.govbr2.GovBR2Factory;
import br.com.dorrenex.api.nfse.padrao.intersol.IntersolFactory;
import br.com.dorrenex.api.nfse.padrao.issdigital.IssDigitalFactory;
import br.com.dorrenex.api.nfse.padrao.isse.IsseFactory;
import br.com.dorrenex.api.nfse.padrao.issnet.ISSnetFactory;
import br.com.dorrenex.api.nfse.padrao.issnet2.ISSnet2Factory;
import br.com.dorrenex.api.nfse.padrao.memory.MemoryFactory;
import br.com.dorrenex.api.nfse.padrao.metropolisweb.MetropolisWebFactory;
import br.com.dorrenex.api.nfse.padrao.modernizacaopublica.ModernizacaoPublicaFactory;
import br.com.dorrenex.api.nfse.padrao.nfecidades.NfeCidadesFactory;
import br.com.dorrenex.api.nfse.padrao.prodata.ProdataFactory;
import br.com.dorrenex.api.nfse.padrao.publica.PublicaFactory;
import br.com.dorrenex.api.nfse.padrao.rps.RPSFactory;
import br.com.dorrenex.api.nfse.padrao.saatri.SAATRIFactory;
import br.com.dorrenex.api.nfse.padrao.setfocus.SetFocusFactory;
import br.com.dorrenex.api.nfse.padrao.sigiss.MunicipioSIGISS;
import br.com.dorrenex.api.nfse.padrao.sigiss.MunicipioSIGISS2;
import br.com.dorrenex.api.nfse.padrao.simpliss.SIMPLISSFactory;
import br.com.dorrenex.api.nfse.padrao.simpliss2.SIMPLISS2Factory;
import br.com.dorrenex.api.nfse.padrao.simweb.SimWebFactory;
import br.com.dorrenex.api.nfse.padrao.sistemas4r.Sistemas4rFactory;
import br.com.dorrenex.api.nfse.padrao.smarapd.SmarapdFactory;
import br.com.dorrenex.api.nfse.padrao.systempro.SystemProFactory;
import br.com.dorrenex.api.nfse.padrao.tecnos.TecnosFactory;
import br.com.dorrenex.api.nfse.padrao.thema.ThemaFactory;
import br.com.dorrenex.api.nfse.padrao.tinus.TinusFactory;
import br.com.dorrenex.api.nfse.padrao.tiplan.TIPlanFactory;
import br.com.dorrenex.api.nfse.padrao.tiplan2.TIPlan2Factory;
import br.com.dorrenex.api.nfse.padrao.webiss.MunicipioWebISSFactory;
import br.com.dorrenex.api.nfse.padrao.webiss2.MunicipioWebISS2Factory;
import br.com.dorrenex.api.nfse.uf.ba.Salvador;
import br.com.dorrenex.api.nfse.uf.ce.Fortaleza;
import br.com.dorrenex.api.nfse.uf.es.VilaVelha;
import br.com.dorrenex.api.nfse.uf.mg.BeloHorizonte;
import br.com.dorrenex.api.nfse.uf.pe.Recife;
import br.com.dorrenex.api.nfse.uf.pi.Teresina;
import br.com.dorrenex.api.nfse.uf.pr.Curitiba;
import br.com.dorrenex.api.nfse.uf.rj.Itaguai;
import br.com.dorrenex.api.nfse.uf.rj.RioDeJaneiro;
import br.com.dorrenex.api.nfse.uf.ro.PortoVelho;
import br.com.dorrenex.api.nfse.uf.rs.SantaCruzDoSul;
import br.com.dorrenex.api.nfse.uf.sc.Blumenau;
import br.com.dorrenex.api.nfse.uf.sp.Americana;
import br.com.dorrenex.api.nfse.uf.sp.Barueri;
import br.com.dorrenex.api.nfse.uf.sp.MogiDasCruzes;
import br.com.dorrenex.api.nfse.uf.sp.SaoPaulo;
import br.com.dorrenex.api.nfse.xml.NFSeXMLBuilder;
import br.com.dorrenex.api.nfse.xml.VerboseErrorHandler;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.Normalizer;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base of every municipal standard: operation codes, the registry that picks the standard of a
 * municipality from the municipalities XML (l2s-nfse-municipios.xml, beside this class; a file with
 * the same name beside the jar or in the classes directory overrides it), and the defaults that
 * the standards override.
 */
public abstract class Municipio {

	/**
	 * Operation codes with distinct values 0 to 10; the abstract getURLWebservice, getSOAPAction
	 * and prepararMensagem take an int operacao.
	 */
	public static final int NFS_ENVIAR_LOTE = 0;
	public static final int NFS_CONSULTAR_SITUACAO_LOTE = 1;
	public static final int NFS_CONSULTAR_NFS_SERIE = 2;
	public static final int NFS_CONSULTAR_NFS = 3;
	public static final int NFS_CONSULTAR_LOTE = 4;
	public static final int NFS_CONSULTAR_NFS_POR_RPS = 5;
	public static final int NFS_CONSULTAR_NFS_FAIXA = 6;
	public static final int NFS_GERAR_NFSE = 7;
	public static final int NFS_CANCELAR_NFS = 8;
	public static final int NFS_SUBSTITUIR_NFSE = 9;
	public static final int NFS_ENVIAR_LOTE_SINCRONO = 10;

	public static final String XML_MUNICIPIOS = "l2s-nfse-municipios.xml";

	/**
	 * Shared by every instance and thread: set once on first use under the class lock and then
	 * kept, so a changed XML file is only seen by a new class load.
	 */
	private static Document xmlMunicipiosDoc;
	private static byte[] xmlMunicipiosBytes;

	/**
	 * false by default, so a new instance is not set for production until
	 * setAmbienteProducao(true).
	 */
	private boolean ambienteProducao;
	private Conector conector;

	public Municipio() {
	}

	/**
	 * Picks the standard of the municipality: first the hard-coded city classes, then the
	 * standard named by @padrao (or @sistema) of its entry in the municipalities XML.
	 */
	public static Municipio get(int codIBGE) throws Exception {
		// The hard-coded cities are matched before the XML is read, so they work even when their
		// entry is missing or names another standard.
		switch (codIBGE) {
			case Salvador.BA_SALVADOR: return new Salvador();
			case Fortaleza.CE_FORTALEZA: return new Fortaleza();
			case VilaVelha.ES_VIVA_VELHA: return new VilaVelha();
			case BeloHorizonte.MG_BELO_HORIZONTE: return new BeloHorizonte();
			case Recife.PE_RECIFE: return new Recife();
			case Teresina.PI_TERESINA: return new Teresina();
			case Curitiba.PR_CURITIBA: return new Curitiba();
			case Itaguai.RJ_ITAGUAI: return new Itaguai();
			case RioDeJaneiro.RJ_RIO_DE_JANEIRO: return new RioDeJaneiro();
			case PortoVelho.RO_PORTO_VELHO: return new PortoVelho();
			case SantaCruzDoSul.RS_SANTA_CRUZ_DO_SUL: return new SantaCruzDoSul();
			case Blumenau.SC_BLUMENAU: return new Blumenau();
			case Americana.SP_AMERICANA: return new Americana();
			case Barueri.SP_BARUERI: return new Barueri();
			case MogiDasCruzes.SP_MOGI_DAS_CRUZES: return new MogiDasCruzes();
			case SaoPaulo.SP_SAO_PAULO: return new SaoPaulo();
			case MunicipioGOIANIA.GO_GOIANIA: return new MunicipioGOIANIA();
		}
		Element mun = getMunicipioElement(codIBGE);
		if (mun == null) throw new L2Exception("NFS-e: município " + codIBGE + " não encontrado em " + XML_MUNICIPIOS + ".");
		// getAttribute returns an empty string for an absent attribute, so an entry with neither
		// padrao nor sistema reaches get(cod, "") and, unless a factory's isCompatible accepts it,
		// ends in the 'não suportado' error.
		String padrao = mun.getAttribute("padrao");
		if (StrUtils.isNullOrEmpty(padrao)) padrao = mun.getAttribute("sistema");
		Municipio m = get(codIBGE, padrao);
		if (m == null) throw new L2Exception("NFS-e: padrão '" + padrao + "' do município " + codIBGE + " não suportado.");
		return m;
	}

	private static Municipio get(int cod, String padrao) throws Exception {
		// Factories are asked in this order and the first whose isCompatible accepts the name
		// wins, ahead of the switch below; reordering these lines can change which standard a name
		// selects.
		if (AbaseFactory.isCompatible(padrao)) return AbaseFactory.get(cod);
		if (Actconv2Factory.isCompatible(padrao)) return Actconv2Factory.get(cod);
		if (BHISSFactory.isCompatible(padrao)) return BHISSFactory.get(cod);
		if (CoplanFactory.isCompatible(padrao)) return CoplanFactory.get(cod);
		if (DBSellerFactory.isCompatible(padrao)) return DBSellerFactory.get(cod);
		if (DfsNetAbrasfFactory.isCompatible(padrao)) return DfsNetAbrasfFactory.get(cod);
		if (DigifredFactory.isCompatible(padrao)) return DigifredFactory.get(cod);
		if (EloTechFactory.isCompatible(padrao)) return EloTechFactory.get(cod);
		if (EquiplanoFactory.isCompatible(padrao)) return EquiplanoFactory.get(cod);
		if (FintelFactory.isCompatible(padrao)) return FintelFactory.get(cod);
		if (FiorilliFactory.isCompatible(padrao)) return FiorilliFactory.get(cod);
		if (GIAPFactory.isCompatible(padrao)) return GIAPFactory.get(cod);
		if (IssDigitalFactory.isCompatible(padrao)) return IssDigitalFactory.get(cod);
		if (IsseFactory.isCompatible(padrao)) return IsseFactory.get(cod);
		if (MemoryFactory.isCompatible(padrao)) return MemoryFactory.get(cod);
		if (MetropolisWebFactory.isCompatible(padrao)) return MetropolisWebFactory.get(cod);
		if (ModernizacaoPublicaFactory.isCompatible(padrao)) return ModernizacaoPublicaFactory.get(cod);
		if (NfeCidadesFactory.isCompatible(padrao)) return NfeCidadesFactory.get(cod);
		if (ProdataFactory.isCompatible(padrao)) return ProdataFactory.get(cod);
		if (SIMPLISSFactory.isCompatible(padrao)) return SIMPLISSFactory.get(cod);
		if (SIMPLISS2Factory.isCompatible(padrao)) return SIMPLISS2Factory.get(cod);
		if (Sistemas4rFactory.isCompatible(padrao)) return Sistemas4rFactory.get(cod);
		if (SmarapdFactory.isCompatible(padrao)) return SmarapdFactory.get(cod);
		if (ThemaFactory.isCompatible(padrao)) return ThemaFactory.get(cod);
		if (TIPlanFactory.isCompatible(padrao)) return TIPlanFactory.get(cod);
		if (TIPlan2Factory.isCompatible(padrao)) return TIPlan2Factory.get(cod);
		if (MunicipioWebISS2Factory.isCompatible(padrao)) return MunicipioWebISS2Factory.get(cod);
		// Case-insensitive through toUpperCase; a name matching no case falls through to null.
		switch (padrao.toUpperCase()) {
			case "ABACO": return AbacoFactory.get(cod);
			case "ABRASF2": return ABRASF2Factory.get(cod);
			case "BETHA": return BethaFactory.get(cod);
			case "DFSNET": return DFSNETFactory.get(cod);
			case "DUETO": return DUETOFactory.get(cod);
			case "EL": return ELFactory.get(cod);
			case "ETRANSPARENCIA": return ETransparenciaFactory.get(cod);
			case "GIF": return GIFFactory.get(cod);
			case "GINFES": return GINFESFactory.get(cod);
			case "GOVBR": return GovBRFactory.get(cod);
			case "GOVBR2": return GovBR2Factory.get(cod);
			case "INTERSOL": return IntersolFactory.get(cod);
			case "ISSNET": return ISSnetFactory.get(cod);
			case "ISSNET2": return ISSnet2Factory.get(cod);
			case "PUBLICA": return PublicaFactory.get(cod);
			case "RPS": return RPSFactory.get(cod);
			case "SAATRI": return SAATRIFactory.get(cod);
			case "SETFOCUS": return SetFocusFactory.get(cod);
			// SIGISS and SIGISS2 are built here rather than by a factory, with the value of the
			// municipality's webservices/producao parameter from PadraoFactory.
			case "SIGISS": return new MunicipioSIGISS(cod, PadraoFactory.getParamValue(cod, "webservices/producao", null));
			case "SIGISS2": return new MunicipioSIGISS2(cod, PadraoFactory.getParamValue(cod, "webservices/producao", null));
			case "SIMWEB": return SimWebFactory.get(cod);
			case "SYSTEMPRO": return SystemProFactory.get(cod);
			case "TECNOS": return TecnosFactory.get(cod);
			case "TINUS": return TinusFactory.get(cod);
			case "WEBISS": return MunicipioWebISSFactory.get(cod);
		}
		// null means the name is unknown; get(int) turns that into an L2Exception.
		return null;
	}

	/**
	 * Check digit of a 6-digit IBGE code: weights 1,2,1,2,1,2, the digits of each product summed.
	 */
	public static String getDvCodIBGE(int cod) {
		// The code is padded with "0" to six characters by StrUtils.concatLeft; digits at even
		// positions weigh 1 and at odd positions 2.
		String s = StrUtils.concatLeft(String.valueOf(cod), 6, "0");
		int soma = 0;
		for (int i = 0; i < 6; i++) {
			int p = (s.charAt(i) - '0') * (i % 2 == 0 ? 1 : 2);
			// A two-digit product counts as the sum of its digits: 6 × 2 = 12 counts as 3.
			soma += p > 9 ? p / 10 + p % 10 : p;
		}
		// Example 123456: products 1, 4, 3, 8, 5, 12; the 12 counts as 3, the sum is 24, and (10 -
		// 4) % 10 gives 6. A sum ending in 0 gives 0 instead of 10.
		return String.valueOf((10 - soma % 10) % 10);
	}

	/** A fresh InputSource over the municipalities XML on every call. */
	public static InputSource getXMLMunicipios() throws IOException {
		// Same monitor as the static synchronized methods of this class, so loading the file and
		// parsing the document cannot interleave.
		synchronized (Municipio.class) {
			if (xmlMunicipiosBytes == null) {
				InputSource in = NFSeXMLBuilder.getXMLSettings(XML_MUNICIPIOS, Municipio.class.getResource(XML_MUNICIPIOS));
				// A null source fails here and leaves the cache empty, so the next call tries
				// again.
				if (in == null) throw new IOException("NFS-e: " + XML_MUNICIPIOS + " não encontrado.");
				String text;
				// The source may be a character or a byte stream; either way it is read fully and
				// closed, a byte stream is decoded as UTF-8, and the text is kept as UTF-8 bytes.
				if (in.getCharacterStream() != null) {
					StringBuilder sb = new StringBuilder();
					char[] buf = new char[8192];
					int n;
					while ((n = in.getCharacterStream().read(buf)) > 0) sb.append(buf, 0, n);
					in.getCharacterStream().close();
					text = sb.toString();
				} else {
					InputStream is = in.getByteStream();
					text = StrUtils.getString(is, "UTF-8");
					is.close();
				}
				xmlMunicipiosBytes = text.getBytes("UTF-8");
			}
			// Each caller gets its own stream over the cached bytes, since a parser consumes the
			// stream it reads; the encoding is set to match the bytes.
			InputSource src = new InputSource(new ByteArrayInputStream(xmlMunicipiosBytes));
			src.setEncoding("UTF-8");
			return src;
		}
	}

	public static synchronized Document getXMLMunicipiosDoc() throws L2Exception {
		// Parsed once; a failure becomes an L2Exception with the cause's message and leaves the
		// cache null, so a later call retries.
		if (xmlMunicipiosDoc == null) {
			try {
				xmlMunicipiosDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(getXMLMunicipios());
			} catch (Exception e) {
				throw new L2Exception("NFS-e: falha ao ler " + XML_MUNICIPIOS + ": " + e.getMessage());
			}
		}
		return xmlMunicipiosDoc;
	}

	private static synchronized Element getMunicipioElement(int codIBGE) throws L2Exception {
		try {
			// The first municipio element whose codIBGE attribute equals the number is returned,
			// or null when none matches.
			return (Element) XPathFactory.newInstance().newXPath().evaluate("/municipios/municipio[@codIBGE='" + codIBGE + "']", getXMLMunicipiosDoc(), XPathConstants.NODE);
		} catch (Exception e) {
			throw new L2Exception(e);
		}
	}

	private static String semAcentos(String s) {
		// NFD splits accented letters into base letter plus combining marks, and removing \p{M}
		// drops the marks: "Itaguaí " becomes "ITAGUAI".
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").trim().toUpperCase();
	}

	/**
	 * 7-digit IBGE code from a code (6 digits get their check digit) or from a city name plus UF
	 * (uf may be null); null when unknown.
	 */
	public static synchronized String getCodIBGE(String nomeOuCodigo, String uf) {
		if (StrUtils.isNullOrEmpty(nomeOuCodigo)) return null;
		String s = nomeOuCodigo.trim();
		// Numeric input is never looked up in the XML: 7 digits are returned as given, 6 get their
		// check digit appended ("123456" gives "1234566"), any other length gives null.
		if (s.matches("\\d+")) {
			if (s.length() == 7) return s;
			if (s.length() == 6) return s + getDvCodIBGE(Integer.parseInt(s));
			return null;
		}
		try {
			NodeList l = getXMLMunicipiosDoc().getElementsByTagName("municipio");
			// Both sides are compared without accents, case or surrounding spaces; the uf filter
			// is skipped when uf is null or empty, and the first match wins, so a repeated name
			// without uf gives the entry that comes first in the file.
			String nome = semAcentos(s);
			for (int i = 0; i < l.getLength(); i++) {
				Element e = (Element) l.item(i);
				if (nome.equals(semAcentos(e.getAttribute("nome"))) && (StrUtils.isNullOrEmpty(uf) || uf.trim().equalsIgnoreCase(e.getAttribute("uf")))) return e.getAttribute("codIBGE");
			}
		} catch (L2Exception e) {
			// Load failures are printed and answered with null, the same as an unknown name.
			e.printStackTrace();
		}
		return null;
	}

	public static String getNomeMunicipio(int codIBGE) {
		try {
			Element e = getMunicipioElement(codIBGE);
			if (e != null) return e.getAttribute("nome");
		} catch (L2Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** SIAFI (Receita) code of the municipality, from its @siafi attribute; null when unknown. */
	public static String convertIBGEtoSIAFI(int codIBGE) {
		try {
			Element e = getMunicipioElement(codIBGE);
			// An entry without a siafi attribute gives null rather than an empty string.
			if (e != null && e.hasAttribute("siafi")) return e.getAttribute("siafi");
		} catch (L2Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String convertIBGEtoSIAFI(String codIBGE) {
		// After trimming the text must be a number, or Integer.parseInt throws
		// NumberFormatException; only null is mapped to null.
		return codIBGE == null ? null : convertIBGEtoSIAFI(Integer.parseInt(codIBGE.trim()));
	}

	protected static String stringValue(Object o) {
		return o == null ? null : String.valueOf(o);
	}

	public boolean getAmbienteProducao() {
		return ambienteProducao;
	}

	public void setAmbienteProducao(boolean ambienteProducao) {
		this.ambienteProducao = ambienteProducao;
	}

	public Conector getConector() {
		return conector;
	}

	public void setConector(Conector conector) {
		this.conector = conector;
	}

	public String getPadrao() {
		// The runtime class's simple name, so each subclass reports its own; the
		// unsupported-operation messages below use it.
		return getClass().getSimpleName();
	}

	public abstract int getCodIBGE();

	public String getInscricaoMunicipal(String inscricaoMunicipal) {
		return inscricaoMunicipal;
	}

	protected String getXMLHeader() {
		// Built from getXMLEncoding, so a subclass that changes the encoding gets a matching
		// declaration.
		return "<?xml version=\"1.0\" encoding=\"" + getXMLEncoding() + "\"?>";
	}

	public String getXMLEncoding() {
		return "UTF-8";
	}

	public String getSOAPVersion() {
		return "1.1";
	}

	public String getVersaoDados() {
		return null;
	}

	public String getIdAttribute() {
		return "Id";
	}

	public String getLoteIdAttribute() {
		// Follows getIdAttribute unless overridden, so a standard that renames Id changes both.
		return getIdAttribute();
	}

	public String getABRASFNS() {
		return "http://www.abrasf.org.br/nfse.xsd";
	}

	/**
	 * true for every tag by default; the tag argument lets a standard decide tag by tag.
	 */
	public boolean getIncludeSigantureId(String tag) {
		return true;
	}

	public String fixXML(String xml) {
		return xml;
	}

	/** null: the certificate's default envelope. */
	protected String getSoapEnvelop() {
		return null;
	}

	protected ErrorHandler getErrorHandler() {
		return new VerboseErrorHandler();
	}

	protected String[] getXMLTopNodes() {
		// Empty by default, so getResponseText unwraps the root's text unless a subclass lists its
		// reply roots.
		return new String[0];
	}

	/**
	 * The reply's payload: the whole text when its root is one of getXMLTopNodes, otherwise the
	 * root's text (an XML answer escaped inside the SOAP result element).
	 */
	protected String getResponseText(String resposta) throws ParserConfigurationException, SAXException, IOException {
		// Only a declaration found past index 10 triggers the cleanup: the first five characters
		// are kept so a leading declaration survives (its '<?xml' is cut off from the rest), and
		// every later declaration, which the parser would reject, is removed.
		if (resposta.lastIndexOf("<?xml") > 10) {
			resposta = resposta.substring(0, 5) + resposta.substring(5).replaceAll("<\\?xml[^>]*\\?>", "");
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// External general and parameter entities, external DTD loading and XInclude are switched
		// off, so parsing the reply reads nothing beyond the string itself.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setXIncludeAware(false);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(resposta)));
		String nome = doc.getDocumentElement().getNodeName().toLowerCase();
		// Names are compared lower-cased with endsWith, so a prefixed root such as
		// ns2:ConsultarLoteRpsResposta matches a listed ConsultarLoteRpsResposta.
		for (String node : getXMLTopNodes()) {
			if (nome.endsWith(node.toLowerCase())) return resposta;
		}
		// Otherwise the root's whole text, trimmed: an XML reply sent escaped inside a SOAP result
		// element comes out here as plain XML text, already unescaped by the parser.
		return doc.getDocumentElement().getTextContent().trim();
	}

	public boolean destacaIssRetido() {
		return false;
	}

	public String consultaNotas(X509Cert cert, String cnpj, String razaoSocial, String inscricaoMunicipal, String tipo, Date inicio, Date fim) throws Exception {
		// This default and the ones below throw L2Exception naming getPadrao; standards that
		// support the operation override them.
		throw new L2Exception("NFS-e: consulta de notas não suportada por " + getPadrao() + ".");
	}

	public abstract String getURLWebservice(int operacao) throws Exception;

	public abstract String getSOAPAction(int operacao) throws Exception;

	public abstract String prepararMensagem(int operacao, String xml) throws Exception;

	public abstract LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception;

	public abstract String enviarLote(X509Cert cert, LoteRPS lote) throws Exception;

	public abstract Map<String, Object> processarMensagemRetorno(String retorno) throws ParserConfigurationException, SAXException, IOException, java.text.ParseException, TransformerException;

	public abstract String consultaLoteRPS(X509Cert cert, String cnpj, String razaoSocial, String inscricaoMunicipal, String protocolo) throws Exception;

	protected abstract String consultaSituacaoLoteRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, String protocolo) throws Exception;

	public abstract String consultaRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, int numero, String serie, int tipo) throws Exception;

	public abstract String cancelarNFSe(X509Cert cert, String cnpj, String inscricaoMunicipal, String numero, String codigo, String motivo) throws Exception;

	public String consultaLoteRPS(Conector c, String cnpj, String razaoSocial, String inscricaoMunicipal, String protocolo) throws Exception {
		// The Conector overloads take the certificate from c.getCert() and delegate to the
		// certificate overloads; razaoSocial is dropped on the way to consultaSituacaoLoteRPS.
		return consultaLoteRPS(c.getCert(), cnpj, razaoSocial, inscricaoMunicipal, protocolo);
	}

	public String consultaSituacaoLoteRPS(Conector c, String cnpj, String razaoSocial, String inscricaoMunicipal, String protocolo) throws Exception {
		return consultaSituacaoLoteRPS(c.getCert(), cnpj, inscricaoMunicipal, protocolo);
	}

	public String cancelarNFSe(Conector c, String cnpj, String inscricaoMunicipal, Map<String, Object> dados) throws Exception {
		return cancelarNFSe(c.getCert(), cnpj, inscricaoMunicipal, dados);
	}

	/** Reads NFSE_NUMERO, PROTOCOLO (the cancellation code) and MOTIVO. */
	public String cancelarNFSe(X509Cert cert, String cnpj, String inscricaoMunicipal, Map<String, Object> dados) throws Exception {
		// Missing keys become null arguments through stringValue, and any other value becomes text
		// through String.valueOf; dados itself must not be null.
		return cancelarNFSe(cert, cnpj, inscricaoMunicipal, stringValue(dados.get("NFSE_NUMERO")), stringValue(dados.get("PROTOCOLO")), stringValue(dados.get("MOTIVO")));
	}

	public Map<String, Object> processarDadosNFSe(String xml) throws Exception {
		throw new L2Exception("NFS-e: dados da NFS-e não suportados por " + getPadrao() + ".");
	}

	public Map<String, Object> enviarArquivo(X509Cert cert, String cnpj, String inscricaoMunicipal, String nomeArquivo, boolean gerarZip, String conteudo) throws Exception {
		throw new L2Exception("NFS-e: envio de arquivo não suportado por " + getPadrao() + ".");
	}

	public Map<String, Object> listarArquivos(X509Cert cert, String cnpj, String inscricaoMunicipal, Date dataInicial, String situacao) throws Exception {
		throw new L2Exception("NFS-e: listagem de arquivos não suportada por " + getPadrao() + ".");
	}

	public Map<String, Object> baixarArquivo(X509Cert cert, String cnpj, String inscricaoMunicipal, String nomeArquivo) throws Exception {
		throw new L2Exception("NFS-e: download de arquivo não suportado por " + getPadrao() + ".");
	}
}
