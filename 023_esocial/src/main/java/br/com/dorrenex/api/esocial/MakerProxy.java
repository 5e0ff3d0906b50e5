package br.com.dorrenex.api.esocial;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.icp.X509CertA3;
import br.com.dorrenex.api.icp.X509CertMsCapi;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;

/**
 * Static entry points of the API. The conector returned by l2sESocialInit is passed around as
 * Object, and every other function resolves it with ESocialConector.get.
 */
public class MakerProxy 
{
	public static final String CERTIFICADO_A1 = "A1";
	public static final String CERTIFICADO_A3 = "A3";
	public static final String CERTIFICADO_MSCAPI = "MsCapi";
	
	protected static final String AMBIENTE_PRODUCAO = "1";
	protected static final int AMBIENTE_PRODUCAO_INT = 1;
	
	
	public static final String VERSION_NUMBER = "1.8.0";
	private static final String CERTIFICADO_NULL = "NULO";
	public static Date BUILD_DATE;
	
	/**
	 * If the fixed build date fails to parse, the stack trace is printed and BUILD_DATE stays
	 * null. It is still passed to the authorization check and reported by
	 * l2sESocialGetCertificateInfos.
	 */
	static 
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		try {
			BUILD_DATE = df.parse("2024-01-23");
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * When true, l2sESocialXMLDefinirValor prints every tag, value and type to standard output.
	 */
	public static boolean DEBUG = false;

	
	/**
	<h2>l2sESocialInit(ambiente, documento, identificador, tipoCertificado, arquivoOuAliasCertificado, senha)</h2>
	<p>
	Função para inicializar o conector do e-Social / empregador / transmissor.
	</p>
	
	@param ambiente - 1=PRODUCAO, 2=HOMOLOGACAO
	@param documento - CNPJ/CPF do Empregador
	@param identificador - CNPJ/CPF do Transmissor
	@param tipoCertificado - "A1", "A3" ou "MsCapi"
	@param arquivoOuAliasCertificado - Para certificado A1 deve ser informado o caminho completo até o arquivo do certificado, para o A3 deve ser informado o caminho para a a dll do certificado A3 (token), e para o MsCapi deve ser informado o "ALIAS" do certificado dentro do Windows MsCapi.
	@param senha - Senha do certificado A1, PIN do token A3 ou senha do certificado Windows Ms Capi.
	@return Retorna um objeto "conector" necessário para as demais funções da API-eSocial

	*/
	public static final Object l2sESocialInit(	int ambiente, 
												String documento, 
												String identificador, 
												String tipoCertificado, 
												String arquivoOuAliasCertificado, 
												String senha ) 
	throws Exception
	{
		// Checked before any certificate is opened, so a missing employer document fails without
		// touching a file, a token or the Windows store.
		if ( StrUtils.isNullOrEmpty(documento) ) {
			throw new L2Exception("O documento (CNPJ/CPF) do empregador nÃ£o pode ser NULO ou VAZIO.");
		}
		
		// Only ambiente 1 runs the authorization check. Any other value, including out-of-range
		// ones, skips it. The check runs before the certificate is loaded.
		boolean checkAuth = ambiente == AMBIENTE_PRODUCAO_INT; // Só valida se for ambiente de produção
		
		Object certificado = null;

		// Type matching ignores case, so "a1" works. An unknown or null type leaves certificado
		// null and ends in the L2Exception below.
		if ( CERTIFICADO_A1.equalsIgnoreCase(tipoCertificado) ) {
			if (checkAuth) Authorization.checkAuthB("ESOCIAL-A1", BUILD_DATE);
			certificado = new X509CertA1(arquivoOuAliasCertificado, senha);
		} else
		if ( CERTIFICADO_A3.equalsIgnoreCase(tipoCertificado) ) {
			if (checkAuth) Authorization.checkAuthB("ESOCIAL-A3", BUILD_DATE);
			certificado = new X509CertA3(arquivoOuAliasCertificado, senha);
		} else
		if ( CERTIFICADO_MSCAPI.equalsIgnoreCase(tipoCertificado) ) {
			if (checkAuth) Authorization.checkAuthB("ESOCIAL-MSCAPI", BUILD_DATE);
			certificado = new X509CertMsCapi(arquivoOuAliasCertificado, senha);
		} else
		if ( CERTIFICADO_NULL.equalsIgnoreCase(tipoCertificado) ) {
			// Gerando um "conector" com certificado digital nulo (sem o certificado). 
			// Apenas para acessar as montagens já que algmas informações estão no certificado.
			certificado = new X509Cert(){

				// Returns the same fixed document whether or not a reload is requested.
				@Override
				public String getCPFCNPJ(boolean forceLoad)
						throws Exception {
					return "12345978901234";
				}

				// Both dates are the current time, so the start date equals the expiration date.
				@Override
				public java.util.Date getExpirationDate() throws Exception {
					return new java.util.Date();
				}

				@Override
				public java.util.Date getStartDate() throws Exception {
					return new java.util.Date();
				}

				@Override
				protected void loadCertInfos() throws Exception {
				}

				// No SOAP call is made. Every web service call through this connector gets this
				// text instead of a response.
				@Override
				protected String postSOAP(String target, String envelope,
						String encoding, String resultNodeName, String soapVersion,
						String soapAction) throws Exception {
					return "NAO SUPORTADO.";
				}

				@Override
				public void signDocument(org.w3c.dom.Document document,
						java.util.List<org.w3c.dom.Node> elements,
						String digestMethod,
						String signatureMethod, boolean includeSignatureID,
						boolean useRef, String[] nsPrefix,
						boolean forceInside) throws Exception {
				}

				// The XML comes back unchanged, so events built with this connector stay unsigned.
				public String signXML(String XML, String encoding, String tag, boolean includeSignatureID)
						throws Exception {
					return XML;
				}

				@Override
				protected KeyStore createKeyStore() throws Exception {
					return null;
				}

				// Only parses the XML as UTF-8, namespace aware, with external entities and
				// external DTDs disabled. Nothing is signed.
				@Override
				public final org.w3c.dom.Document signDocumentoXML(String XML, String tagName, String idValue) 
						throws Exception {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					dbf.setNamespaceAware( true );
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

					return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(XML.getBytes("UTF-8")));
				}
				
			}; // FIM do certificado NULL.
		}
		
		
		// The trust store is set before the certificate is attached. Reading the document and
		// expiration date for the log line can throw, and then no connector is returned.
		if (certificado != null) {
			ESocialConector conector = new ESocialConector(ambiente, documento, identificador);

			((X509Cert) certificado).setTrustStore("ICPBR", null);
			
			// Carrega o certificado digital em um objeto do conector
			conector.setCert( (X509Cert) certificado );
			// Exibir em LOG...
			System.out.println("e-Social: CERTIFICADO: " + (((X509Cert) certificado).getCPFCNPJ(true)) + ", Expira em: " + DateUtils.format(((X509Cert) certificado).getExpirationDate(), "yyyy-MM-dd"));

			// Retornar o objeto conector já com o certificado digital carregado.
			return conector;
		} else {
			// Tipo do certificado NÃO SUPORTADO.
			throw new L2Exception("eSocial: Tipo de conector nÃ£o suportado: " + tipoCertificado);
		}
	}
	

	/**
	 * Keys come back sorted (TreeMap). With a null conector, only the MsCapi certificate list is
	 * added, with no certificate fields.
	 */
	public static final Object l2sESocialGetCertificateInfos(Object conector) throws L2Exception {
		Map<String, Object> res = new TreeMap<String, Object>();
		
		res.put("JAVA_VERSAO", getJavaVersion());
		
		res.put("API_VERSAO", VERSION_NUMBER);
		res.put("API_DATA_COMPILACAO", BUILD_DATE);
		
		if ( conector == null ) {
			// List certificados da MsCapi
			res.put("CERTIFICADOS", new X509CertMsCapi(null, null).getCertificados());
			
			return res;
		}

		
		// Resolved outside the try, so an invalid conector is not turned into an ERRO entry.
		ESocialConector c = ESocialConector.get(conector);
		
		// A failure while reading the certificate is printed and returned under ERRO. Keys already
		// put stay in the map.
		try {
			X509Cert X509C = c.getCert();
			
			if (X509C == null) {
				res.put("ERRO", "Certificado nÃ£o encontrado.");
			} else {
				Date dtIni = X509C.getStartDate();
				Date dtFim = X509C.getExpirationDate();
				
				res.put("DATA_INICIO", dtIni);
				res.put("DATA_VENCIMENTO", dtFim);
				// -1 marks a missing date, so callers always get a number.
				res.put("DATA_INICIO_MILISEGUNDOS", dtIni == null ? -1L : dtIni.getTime());
				res.put("DATA_VENCIMENTO_MILISEGUNDOS", dtFim == null ? -1L : dtFim.getTime());
				res.put("DOCUMENTO", X509C.getCPFCNPJ());
				res.put("LOCALIDADE", X509C.getLocality());
				res.put("UF", X509C.getProvince());
				res.put("NOME", X509C.getCommonName());
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			res.put("ERRO", e.getMessage());
		} 
		
		return res;
	}
	
	
	
	/** Retorna a versÃ£o do Java.<br>
	 * Valores possÃ­veis: <br>(Java 1.8: 1.8.0_71, Java 1.7: 1.7.0_60)<br>**/
	private static final String getJavaVersion() {
		return System.getProperty("java.version");
	}
	
	/**
	<h2>l2sESocialSignXML(conector, XML [, tag])</h2>
	<p>
	Assinar em XML
	</p>	
	@param conector - Objeto retornado pela inicialização da API l2sESocialInit()
	@param XML - XML a ser assinado. Utiliza a TAG com 'ID' para determinar o que deve ser assinado. Ex <tag ID="ID123">
	@param tag - (Opcional) Nome da TAG dos elementos a serem assinados. Se vazio assina os eventos encontrados no XML.
	@return O XML assinado devolvido como uma String.

	*/	
	public static final String l2sESocialSignXML(Object conector, String XML) 
	throws Exception 
	{
		return l2sESocialSignXML(conector, XML, null);
	}
	
	/**
	 * An empty tag is passed as null, which leaves the choice of elements to autoSign (every event).
	 */
	public static final String l2sESocialSignXML(Object conector, String XML, String tag) 
	throws Exception 
	{
		ESocialConector c = ESocialConector.get(conector);
		
		if (StrUtils.isNullOrEmpty(XML)) {
			throw new L2Exception("O LOTE (XML) deve ser informado. NÃ£o pode ser VAZIO ou NULO.");
		}
		
		return c.autoSign(XML, StrUtils.isNullOrEmpty(tag) ? null : new String[]{tag});
	}

	
	
	/**
	<h2>l2sESocialEnviarLoteEventos(conector, LOTE)</h2>
	<p>
	Enviar um LOTE de eventos (XML) para o e-Social.
	</p>
	
	@param conector - Objeto retornado pela inicialização da API l2sESocialInit()
	@param XML_LOTE - XML do LOTE a ser enviado.
	@return Resultado do envio podendo ser SUCESSO ou ERRO.

	*/
	public static final String l2sESocialEnviarLoteEventos(Object conector, String XML_LOTE) 
	throws Exception 
	{
		if (StrUtils.isNullOrEmpty(XML_LOTE)) {
			throw new L2Exception("O LOTE (XML) deve ser informado. NÃ£o pode ser vazio ou nulo.");
		}

		ESocialConector c = ESocialConector.get(conector);
		
		 // Todos os eventos DEVERÃO estar ASSINADOS. (Assinará SOMENTE eventos SEM assinatura)
		if ( XML_LOTE.indexOf("Signature>") <= 0 ) {
			// Signing runs only when "Signature>" is not found after position 0. One signature
			// anywhere in the batch skips signing for all events: a batch with one signed and one
			// unsigned event is sent as is.
			XML_LOTE = c.autoSign(XML_LOTE, null);
		}
		
		return c.callWsEnviarLoteEventos(XML_LOTE);
			
	}


	
	/**
	<h2>l2sESocialConsultarLoteEventos(conector, XML_ConsultaLoteEventos ou PROTOCOLO)</h2>
	<p>
	Consultar LOTE de eventos (XML) enviado ao e-Social.
	</p>
	
	@param conector - Objeto retornado pela inicialização da API l2sESocialInit()
	@param XML_ConsultaLoteEventos ou PROTOCOLO - Colocar o XML para consulta ou o número do PROTOCOLO retornado no envio em "l2sESocialEnviarLoteEventos"
	@return Resultado do envio podendo ser SUCESSO ou ERRO.

	*/
	public static final String l2sESocialConsultarLoteEventos(Object conector, String XML_ConsultaLoteEventos_ProtocoloEnvio) 
	throws Exception
	{
		if (StrUtils.isNullOrEmpty(XML_ConsultaLoteEventos_ProtocoloEnvio)) {
			throw new L2Exception("O LOTE (XML ou protocolo) deve ser informado. NÃ£o pode ser vazio ou nulo.");
		}

		StringBuilder sb = new StringBuilder();
		
		// Input with no "<" is taken as a bare protocol and wrapped in a query document. For
		// example, "ABC" becomes <protocoloEnvio>ABC</protocoloEnvio>. The text is inserted
		// without escaping.
		if (XML_ConsultaLoteEventos_ProtocoloEnvio.indexOf("<") < 0) {
			// INFORMADO APENAS O PROTOCOLO. Entao monta o XML
			sb.append("<eSocial xmlns=\"http://www.esocial.gov.br/schema/lote/eventos/envio/consulta/retornoProcessamento/v1_0_0\">\n");
			sb.append("<consultaLoteEventos>\n");
			sb.append("<protocoloEnvio>").append(XML_ConsultaLoteEventos_ProtocoloEnvio).append("</protocoloEnvio>\n");
			sb.append("</consultaLoteEventos>\n"); 
			sb.append("</eSocial>\n");
			
			XML_ConsultaLoteEventos_ProtocoloEnvio = sb.toString();
		}
		
		return ESocialConector.get(conector).callWsConsultarLoteEventos(XML_ConsultaLoteEventos_ProtocoloEnvio);
	}
	

	
	/**
	 * A single event is wrapped in a new list. A passed List is used directly, not copied. Each
	 * event's Id is read as described in addEvento.
	 */
	@SuppressWarnings("unchecked")
	/**
	<h2>l2sESocialXMLMontarLoteEventos(conector, grupo, eventoXml/listEventoXml)</h2>
	<p>
	Monta o XML do LOTE contendo um ou mais eventos (XML) neste lote, ignorando se os mesmos já estão assinados ou não, caso não estejam ele assina, montando o XML por fim.
	</p>
	
	@param conector - Objeto retornado pela inicialização da API l2sESocialInit()
	@param grupo - Informação usada pelo e-Social. Valor (1 ou 2 ou 3 ...) inserido no atributo "grupo" da TAG "envioLoteEventos"
	@param eventoXml ou listEventoXml - XML ou lista de XMLs contendo os eventos a serem enviados neste LOTE.
	@return XMLs contendo os eventos a serem enviados neste LOTE, incluindo a assinatura digital.

	*/
	public static String l2sESocialXMLMontarLoteEventos(Object conector, int grupo, Object eventoXmlOuListaEventos) 
	throws Exception 
	{
		ESocialConector c = ESocialConector.get(conector);
		
		X509Cert X509C = c.getCert();

		List<Object> listEventos = eventoXmlOuListaEventos instanceof List<?> ? ( (List<Object>)eventoXmlOuListaEventos ) : new ArrayList<Object>();

		if (! (eventoXmlOuListaEventos instanceof List<?>) ) 
			listEventos.add(eventoXmlOuListaEventos);

		// Only an empty List is rejected here. A null argument becomes a list holding one null,
		// which the loop skips, giving a lot with an empty <eventos>.
		if (listEventos.size() == 0) {
			throw new L2Exception("Informe ao menos 01 (um) evento para o lote.");
		}

		StringBuilder sb = new StringBuilder();
		
		// Montagem do XML - Lote contém eventos
		sb.append("<eSocial xmlns=\"http://www.esocial.gov.br/schema/lote/eventos/envio/v1_1_1\">\n");
		// grupo is written as given, with no range check.
		sb.append("<envioLoteEventos grupo=\"").append(grupo).append("\">\n");
		sb.append("<ideEmpregador>\n");
		sb.append("<tpInsc>")	.append(c.getEmpregadorTpInsc())	.append("</tpInsc>\n");
		sb.append("<nrInsc>")	.append(c.getEmpregadorDoc())		.append("</nrInsc>\n");
		sb.append("</ideEmpregador>\n");
		sb.append("<ideTransmissor>\n");
		sb.append("<tpInsc>")	.append(c.getTransmissorTpInsc())	.append("</tpInsc>\n");
		sb.append("<nrInsc>")	.append(c.getTransmissorDoc())		.append("</nrInsc>\n");
		sb.append("</ideTransmissor>\n");
		sb.append("<eventos>\n");
		
		// Adiciona os EVENTOS nesta MENSAGEM:
		for (Object eventoXml : listEventos) { // Verifica se o EVENTO está ASSINADO, se NÃO estiver, ASSINA
			// Items that are neither String nor ESocialXMLBuilder are skipped without error.
			if (eventoXml instanceof String) 
				addEvento(c, X509C, c.getCharset(), sb, (String)eventoXml);
			else if (eventoXml instanceof ESocialXMLBuilder) // Outro caso permite enviar um evento a partir do "ESocialXMLBuilder"
				addEvento(c, X509C, c.getCharset(), sb, ((ESocialXMLBuilder)eventoXml).getXML());
		}
		
		// Fim dos eventos:
		sb.append("</eventos>\n");

		sb.append("</envioLoteEventos>\n");
		sb.append("</eSocial>");
		
		return sb.toString();
	}
	

	
	/**
	<h2>l2sESocialXMLCriarEvento(conector, evento, id, versao)</h2>
	<p>
	Cria um novo evento do layout informado.
	</p>
	
	@param conector - Objeto retornado pela inicialização da API l2sESocialInit()
	@param evento - O layout do evento. Exemplos = evtAdmissao, evtAltCadastral, EvtEscalaTrab, evtRemun, evtInfoDeficiencia, evtDeslig, EvtInfoOrgaoClasse, evtTSVTermino, EvtAltCtps, evtTSVAltContratual, EvtLocalTrab, evtAdmPrelim, evtCdBenTerm, EvtInfoFGTS, evtCdBenAlt, evtPensaoAlim, evtCdBenIn, evtExclusao, evtMonit, evtFolhaAberturaReabertura, evtFechamento, evtTabInsalubridade, evtTabEstab, evtTabEstabCessao, evtTabLotacao, evtTabLotacaoCessao, evtTabCargo, evtTabFuncao, evtTabHorario, evtRemunFut...
	@param id: Id do evento, ou somente o sequencial (até 5 caracteres).
	@param versao: Versão do layout.
	
	@return Retorna um objeto ESocialXMLBuilder que permite preencher diretamente o evento

	*/
	public static final ESocialXMLBuilder l2sESocialXMLCriarEvento(Object conector, String evento, String id, String versao) throws Exception {
		return ESocialXMLBuilder.criarEvento(ESocialConector.get(conector), evento, id, versao);
	}

	
	/**
	<h2>l2sESocialXMLDefinirValor(xmlELayout, tag, valor, tipo)</h2>
	<p>
	Define o valor de uma TAG (XML). Se a tag não existir será criada.
	</p>

	@param xmlELayout - Objeto retornado pela função l2sESocialXMLCriarEvento() contendo o layout de um evento.
	@param tag - Nome da tag onde o valor será(p) colocado(s). Exemplo: "tpInsc", "nrInsc" ou caminho das tags separando por "/". Exemplo: "ideEmpregador/nrInsc"
	@param valor - Valor da tag.
	@param tipo - Tipo do valor podendo ser: "", "DATA", "HORA", "TEXTO".
	
	@return Retorna o próprio objeto que foi passado.
	*/
	public static final ESocialXMLBuilder l2sESocialXMLDefinirValor(Object xmlELayout, String tag, Object valor, String tipo)
	throws Exception 
	{
		if ( DEBUG )
			System.out.println("l2sESocialXMLDefinirValor: " + tag + " = " + valor + "("+tipo+")");
	
		ESocialXMLBuilder XMLB = ESocialXMLBuilder.get(xmlELayout);
		
		if (StrUtils.isNullOrEmpty(tag)) {
			throw new L2Exception("O nome da tag nÃ£o pode ser vazio.");
		}
		
		// "a//b" and "/a" fail here. Because split drops trailing empty parts, "a/" passes.
		String[] tagParts = tag.split("/");
		for(String tagPart : tagParts) {
			if (StrUtils.isNullOrEmpty(tagPart)) {
				throw new L2Exception("O nome da tag nÃ£o pode ser vazio: '"+ tagPart + "'");
			}
		}
		
		
		XMLB.setValue(tag, valor, tipo);
		
		return XMLB;
	}
	
	
	
	
	/**
	<h2>l2sESocialXMLProcessar(xml)</h2>
	<p>
	Processa a um XML qualquer transformando em um Mapa.
	</p>
	
	@param xml - XML a ser processado
	@return Um mapa contendo o resultado.
	
	*/	
	public static final Map<String, Object> l2sESocialXMLProcessar(String xml) 
	throws Exception 
	{
		return LerXML.processarXML(xml);
	}
	

	
	/**
	 * Wraps one event in <evento Id="...">. The Id is taken from the first child of the event's
	 * root element.
	 */
	@SuppressWarnings("unused")
	private static final void addEvento(ESocialConector c, X509Cert X509C, String charset, StringBuilder sb, String eventoXml)
	throws Exception
	{
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    dbf.setNamespaceAware(true);
	    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

	    Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(eventoXml.getBytes(charset)));
	    // Whitespace text is removed first so that getFirstChild returns the event element, not
	    // indentation. For example, <eSocial>\n <evtAdmissao Id="ID1"> yields ID1. A first child
	    // without an Id attribute leads to a NullPointerException.
	    DomUtil.removeEmptyTextRecursive(doc);

	    String id = doc.getDocumentElement().getFirstChild().getAttributes().getNamedItem("Id").getTextContent();
		
		sb.append("<evento Id=\"").append(id).append("\">\n");
		
		// An event already containing "Signature>" after position 0 is appended unchanged.
		if (eventoXml.indexOf("Signature>") > 0) {
			sb.append(eventoXml);
		} else {
			// With no certificate, the event is appended unsigned.
			String evento = X509C == null ? eventoXml : c.autoSign(eventoXml, null); // Assina os eventos, caso precise.
			sb.append(evento);
		}
		
		sb.append("</evento>\n");
	}

	
	/**
	 * The three values are inserted without escaping. The SOAP action is fixed.
	 */
	public static String l2sEFDReinfConsultaInformacoesConsolidadas(Object conector, String tipoInscricao, String numeroInscricao, String numeroProtocolo)
	throws Exception
	{
		ESocialConector c = ESocialConector.get(conector);
		
		StringBuilder sb = new StringBuilder();
		sb.append("<sped:ConsultaInformacoesConsolidadas>")
		  .append("<sped:tipoInscricaoContribuinte>")
		  .append(tipoInscricao)
		  .append("</sped:tipoInscricaoContribuinte>")
		  .append("<sped:numeroInscricaoContribuinte>")
		  .append(numeroInscricao)
		  .append("</sped:numeroInscricaoContribuinte>")
		  .append("<sped:numeroProtocoloFechamento>")
		  .append(numeroProtocolo)
		  .append("</sped:numeroProtocoloFechamento>")
		  .append("</sped:ConsultaInformacoesConsolidadas>");
		
		return c.callWsEnviarEFDReinfConsultasReinf(	sb.toString(), 
														"http://sped.fazenda.gov.br/ConsultasReinf/ConsultaInformacoesConsolidadas", 
														"ConsultaInformacoesConsolidadasResponse");
	}
	
	
	public static final String l2sEFDReinfEnviarLote(Object conector, String XMLLoteOuEvento) 
	throws Exception 
	{
		if (StrUtils.isNullOrEmpty(XMLLoteOuEvento)) {
			throw new L2Exception("O XML do evento ou lote deve ser informado. Valor vazio ou nulo nÃ£o Ã© aceito.");
		}
		
		ESocialConector c = ESocialConector.get(conector);
		
		// The lot is built before the signature check, so the check sees the assembled lot, not
		// the raw input.
		String LOTE = c.buildReinfLote(XMLLoteOuEvento);
		
		 // Todos os eventos DEVERÃƒO estar ASSINADOS. (AssinarÃ¡ SOMENTE eventos SEM assinatura)
		if ( LOTE.indexOf("Signature>") <= 0 ) {
			// Same rule as the eSocial lot: one "Signature>" after position 0 skips signing of the
			// whole lot.
			LOTE = c.autoSign(LOTE, null);
		}
		
		return c.callWsEnviarEFDReinfEnviarLote(LOTE);
	}

	
	
	/**
	 * operacao forms both the SOAP action and the expected response tag. For example, "X" gives
	 * ".../ConsultasReinf/X" and "XResponse".
	 */
	public static String l2sEFDReinfConsultasReinf(Object conector, String operacao, String xml)
	throws Exception
	{
		ESocialConector c = ESocialConector.get(conector);
		
		// Informar o serviço REINF ("http://sped.fazenda.gov.br/ConsultasReinf/")
		return c.callWsEnviarEFDReinfConsultasReinf(xml,
												    "http://sped.fazenda.gov.br/ConsultasReinf/"+ operacao,
												    operacao+"Response");
	}
	
	

	public static String l2sEFDReinfConsultasReciboEvento(Object conector, String evento, String tipoInscricao, String numeroInscricao, Object filtroParamSS_JsonOuMap) 
	throws Exception
	{
		ESocialConector c = ESocialConector.get(conector);
		
		return c.callWsEnviarReinfConsultasReciboEvento(evento, tipoInscricao, numeroInscricao, getMapSS(filtroParamSS_JsonOuMap));
	}

	
	
	/**
	 * Returns null for null. A String is parsed as JSON; one that does not parse, or any other
	 * non-Map type, gives an empty map. Keys and values go through String.valueOf, so a null value
	 * becomes "null".
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Map<String, String> getMapSS(Object obj) {
		if (obj == null) return null;
		
		Map<String, String> res = new TreeMap<String, String>();
		
		if (obj instanceof String) {
			Map m = new TreeMap();
			if ( JsonUtils.jsonToMap((String)obj, m) ) {
				obj = m;
			}
		}
		
		if (obj instanceof Map<?, ?>) {
			for(Map.Entry<?, ?> e : ((Map<?, ?>)obj).entrySet()) {
				res.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
			}
		}
		
		return res;
	}
}
