/*
 * Holds the settings for one connection to the SEFAZ web services (UF code, environment,
 * certificate, delivery server, service type and data version) and sends SOAP requests through the
 * certificate. callService looks up the URL, SOAP action, SOAP version and envelope in a
 * ServersConf that is chosen by tipoServico and cached. It then posts through X509Cert and records
 * timings in a static stats map that every connector shares. Each constructed connector gets the
 * next index and is registered in a static map. getConector uses that map to resolve a connector
 * from null, an instance, an id or an encoded string. The NFe, CTe, MDFe, GNRe and NFCom helpers
 * are built lazily and cached, and setVersao and setTipoServico drop some of these caches.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.sefaz.cte.CTe;
import br.com.dorrenex.api.sefaz.cte.CTe3;
import br.com.dorrenex.api.sefaz.cte.CTe4;
import br.com.dorrenex.api.sefaz.gnre.GNRe;
import br.com.dorrenex.api.sefaz.mdfe.MDFe;
import br.com.dorrenex.api.sefaz.nfcom.NFCom;
import br.com.dorrenex.api.sefaz.nfe.NFeAbs;
import br.com.dorrenex.api.sefaz.nfe3.NFe3;
import br.com.dorrenex.api.sefaz.nfe4.NFe4;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.xpath.XPathException;

public class SEFAZConector implements Serializable{

	/**
	 * This map is static and shared by every connector, so it is synchronized: connectors may call
	 * services from several threads at once. Insertion order keeps the fixed entries first.
	 */
	private static Map<String, Object> stats;

	static {
		stats = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

		stats.put("JAVA_VERSAO", SEFAZConector.getJavaVersion());
		stats.put("API_VERSAO", "3.7.1");
		stats.put("API_DATA_COMPILACAO", AbsMakerProxy.BUILD_DATE);

		// The DEBUG entry is added only when the debug flag is on, and it comes after the fixed
		// entries.
		if (AbsMakerProxy.DEBUG) {
			stats.put("DEBUG", true);
		}
	}

	/**
	 * Built lazily by getNFCom; clearCaches leaves it in place.
	 */
	private NFCom nfCom;

	private static final long serialVersionUID = 5696548533892492614L;
	protected static final String XML_HEADER ="<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	/**
	 * Fallback SOAP 1.2 envelope, used only when the server configuration has no envelope of its
	 * own; getSoapEnvelop replaces both placeholders and prepends XML_HEADER.
	 */
	protected static final String SOAP_ENVELOPE = 
			"<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
					+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
					+ "xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
					+ "<soap12:Header>"
					+ "@@Header@@"
					+ "</soap12:Header>"
					+ "<soap12:Body>"
					+ "@@Body@@"
					+ "</soap12:Body>"
					+ "</soap12:Envelope>";

	/**
	 * Passed as the second argument to every Authorization.hasAuth check in the constructor.
	 */
	private static final String buildDate = "2025-01-06";

	/**
	 * The constructor stores 2 in place of 1 when no license check passes.
	 */
	private int tipoAmbiente;
	private int ufCodDestino;
	
	private X509Cert cert;
	/**
	 * When nome or cpfCnpj is null, the getters read the value from the certificate instead.
	 */
	private String nome = null;
	private String cpfCnpj = null;
	private NFeAbs nfe;
	private CTe cte;
	
	/**
	 * Assigned from ++_lastConectorIndex, so the first connector gets 1. getId returns it as text,
	 * and that text is the key in _conectores.
	 */
	private int conectorIndex;
	private String servidor = null;
	private String tipoServico;
	/**
	 * Cached result of ServersConfFactory for tipoServico; clearCaches sets it to null, so the
	 * next getServersXML fetches it again.
	 */
	private ServersConf serversConf;

	private MDFe mdfe;
	private GNRe gnre;

	private String versao;
	private String inscEstadual;
	
	/**
	 * Because this is a TreeMap with natural ordering, a null parameter name throws
	 * NullPointerException in setParametro and getParametro.
	 */
	private Map<String, Object> parametros;
	
	public SEFAZConector(String uf, int tipoAmbiente) throws L2Exception, XPathException, IOException{
		super();
		this.parametros = new TreeMap<String, Object>();
		this.ufCodDestino = BRUtils.getUfCod(uf);

		// Verificar se tem licença:
		if (tipoAmbiente == 1) {
			// Any one of the four licenses is enough to keep environment 1.
			if (Authorization.hasAuth("SEFAZ-A1", buildDate) 
					|| Authorization.hasAuth("SEFAZ-A3",  buildDate)
					|| Authorization.hasAuth("SEFAZ-MSCAPI",  buildDate)
					|| Authorization.hasAuth("SEFAZ-XML",  buildDate)
					) {
				// Liberado...
			} else {
				System.out.println("L2S: Sem licença da API de SEFAZ, forçando o modo de Homologação.");
				tipoAmbiente = 2;
			}
		}

		this.tipoAmbiente = tipoAmbiente;

		// Conseguir o codigo do conector e coloca-lo no mapa de consultas para poder-se referenciar posteriormente:
		this.conectorIndex = ++_lastConectorIndex;
		// Records this connector as the newest one, so getConector(null) returns it.
		_ultimoConector = getId();
		_conectores.put(_ultimoConector, this);
	}

	public String getApiVersion() {
		return "3.7.1";
	}

	public Date getApiDataCompilacao() {
		return AbsMakerProxy.BUILD_DATE;
	}

	public String getVersao() {
		return this.versao;
	}

	public String getServidor() {
		return this.servidor;
	}

	public String getTipoServico() {
		return this.tipoServico;
	}

	@Override
	public String toString(){
		// Produces exactly the prefix that decode and decodeIndex check before parsing.
		return "{\"SEFAZCONECTOR\":" + this.encode() + " }";
	}
	
	public String getId(){
		return String.valueOf(this.conectorIndex);
	}
	
	/**
	 * The owner field ties the text to this class instance, so decodeIndex rejects encodings made
	 * under another owner. If getNome or getCPFCNPJ throws, for example with no override and no
	 * certificate set, the stack trace is printed and the remaining fields stay empty strings.
	 */
	private String encode(){
		String nome = "";
		String cpfCnpj = "";

		try{
			nome = this.getNome();
			cpfCnpj = this.getCPFCNPJ();
		}catch (Exception e) {
			e.printStackTrace();
		}

		// Null fields such as servidor or versao are written as the text null.
		return "{" + 
				"\"idx\":\"" + this.conectorIndex+ "\"" + 
				", \"owner\":\"" + getInstanceOwner()+ "\""+
				", \"nome\":\"" + nome + "\"" + 
				", \"cpfCnpj\":\"" + cpfCnpj + "\"" + 
				", \"tipoServico\": \"" + this.tipoServico + "\"" + 
				", \"servidor\": \"" + this.servidor + "\"" + 
				", \"versao\": \"" + this.versao + "\"" + 
				", \"tpAmb\":\"" + this.getTipoAmbiente() + "\"" + 
				", \"cUF\":\"" + this.getCodUF() + "\""+ 
				"}";
	}

	public int getIndex() {
		return this.conectorIndex;
	}

	/**
	 * Returns null when the prefix is wrong or the JSON does not parse. Otherwise it builds a new
	 * connector through the constructor, so the new connector is registered and becomes the newest
	 * one, and then copies the stored fields into it.
	 */
	public static SEFAZConector decode(String json) throws Exception{
		if (!json.startsWith("{\"SEFAZCONECTOR\":")){
			return null;
		}
		Map data = new TreeMap<String, Object>();
		if (JsonUtils.jsonToMap(json, data)){
			Map conector = (Map) data.get("SEFAZCONECTOR");
			// A missing tpAmb makes Integer.valueOf throw NumberFormatException. The connector keeps
			// the index its constructor gave it; the decoded idx is not taken.
			int tpAmb = Integer.valueOf(getStringFromMap(conector, "tpAmb")).intValue();
			String codUf = getStringFromMap(conector, "cUF");

			// Criar o conector:
			SEFAZConector ret = new SEFAZConector(codUf, tpAmb);
			
			ret.nome = getStringFromMap(conector, "nome");
			ret.cpfCnpj = getStringFromMap(conector, "cpfCnpj");
			ret.versao = getStringFromMap(conector, "versao");
			ret.setInscEstadual(getStringFromMap(conector, "ie"));
			
			ret.tipoServico = getStringFromMap(conector, "tipoServico");
			ret.servidor = getStringFromMap(conector, "servidor");
			
			return ret;
		}
		return null;
	}

	/**
	 * Non-null values are turned to text with String.valueOf, so numbers come back as strings; a
	 * missing key gives null.
	 */
	private static String getStringFromMap(Map<String, Object> map, String key) {
		Object v = map.get(key);
		if (v != null) {
			return String.valueOf(v);
		}
		return null;
	}

	/**
	 * Reads idx and owner with a regex instead of a JSON parser. It returns -1 for a wrong prefix,
	 * a missing or different owner, or an idx that is not an integer. For example, text containing
	 * "idx":"3" and this instance's owner gives 3.
	 */
	public static int decodeIndex(String json){
		if (!json.startsWith("{\"SEFAZCONECTOR\":")){
			return -1;
		}
		String idx = JSONgetString(json, "idx"); 
		String owner = JSONgetString(json, "owner");

		String thisOwner = getInstanceOwner();

		if (!thisOwner.equals(owner)){
			return -1;
		}

		try{
			// A missing idx is null here; Integer.valueOf then throws NumberFormatException, which
			// is caught, so the method returns -1.
			return Integer.valueOf(idx);
		}catch (Exception e) {
			return -1;
		}
	}

	private static String instance_owner;
	private static int _lastConectorIndex = 0;
	private static String _ultimoConector = null;
	private static Map<String, SEFAZConector> _conectores = new TreeMap<String, SEFAZConector>();

	/**
	 * Set on first use to the current time in milliseconds, then reused for the lifetime of the
	 * class.
	 */
	private static String getInstanceOwner() {
		if (instance_owner == null){
			instance_owner = String.valueOf(new java.util.Date().getTime());
		}
		return instance_owner;
	}

	/**
	 * Returns the first match of "key": with at most one whitespace character before a quoted
	 * value. The match is non-greedy, so it ends at the next quote: in "idx":"5", key idx gives 5.
	 */
	private static String JSONgetString(String jsonTxt, String key){
		// Procurar a key no formato "key":"conteudo"
		String regex = "\"" + key + "\":\\s?\"(.+?)\"";
		java.util.regex.Pattern pat = java.util.regex.Pattern.compile(regex);
		java.util.regex.Matcher mat = pat.matcher(jsonTxt);
		if(mat.find()) {
			return mat.group(1);
		} 
		return null;
	}

	public int getCodUF() {
		return ufCodDestino;
	}

	/**
	 * When soapHeader is null it is built from the configuration; soapBody is used as given.
	 * Errors from the configuration lookups reach the caller unwrapped. Only failures in the stats
	 * or send block are wrapped in an L2Exception that carries the server, UF, environment and
	 * version.
	 */
	public String callService(String metodoServico, String versaoDados, String soapHeader, String soapBody) throws Exception{

		long inicio = System.currentTimeMillis();
		try{
			if (soapHeader == null){
				soapHeader = this.getSoapHeader(metodoServico, versaoDados);
			}
	
			String URL = this.getServiceURL(metodoServico, versaoDados);
			String soapAction = this.getServiceSoapAction(metodoServico, versaoDados);
			String soapVersion = this.getServiceSoapVersion(metodoServico, versaoDados);
			String resultNodeName = null; // TODO encontrar quando va ter essecessario usar esse objeto.
	
			String xml = this.getSoapEnvelop(metodoServico, versaoDados, soapHeader, soapBody);
	
			String ret_server;
			try{
				// Time spent on configuration lookups and building the envelope, stored under "URL
				// : 1".
				long elapsed = (System.currentTimeMillis() - inicio);
				getStats().put(URL + " : 1", elapsed);
				if (AbsMakerProxy.DEBUG){
					System.out.println(URL + " - Step 1: " + elapsed);
				}
	
				long inicioEnvio = System.currentTimeMillis();
				try{
					// Only the exact value "1.1" selects SOAP 1.1; any other value, including
					// null, posts as SOAP 1.2.
					if ("1.1".equals(soapVersion)){
						ret_server = this.getCert().postSOAP11(URL, xml, "utf-8", resultNodeName, soapAction);
					}else{ // default 1.2
						ret_server = this.getCert().postSOAP12(URL, xml, "utf-8", resultNodeName, soapAction);
					}
				}finally{
					// Recorded in finally, so the send time is stored even when the post fails.
					getStats().put(URL + " : 2", System.currentTimeMillis() - inicioEnvio);
				}
				return ret_server;
			}catch (Exception e){
				e.printStackTrace();
				throw new L2Exception("Erro ao tentar se comunicar com o endereço \""+ 
						URL+ "\". (Servidor: '" +
						this.getServidorEntrega() + "', UF: '" + 
						this.getCodUF() + "', Amb: '" + 
						this.getTipoAmbiente() + "', versão dos dados: '" + 
						versaoDados + "'. Versão da API: "+ getApiVersion() +". Java: '" + getJavaVersion() + "'. Causa: " + e.getMessage());
			}
		}finally{
			// put overwrites the entry, so stats keep only the latest total time for each method.
			getStats().put(metodoServico, System.currentTimeMillis() - inicio);
		}
	}

	/**
	 * An envelope from the server configuration takes precedence and gets only its placeholders
	 * replaced. The built-in fallback also gets XML_HEADER in front.
	 */
	private String getSoapEnvelop(String metodoServico, String versaoDados, String header, String body) throws L2Exception {
		ServersConf servers = this.getServersXML();
		String ret = servers.getSoapEnvelop(getServidorEntrega(), getCodUF(), getTipoAmbiente(), metodoServico, versaoDados);
		if (ret != null){
			return ret.replace("@@Header@@", header).replace("@@Body@@", body);
		}
		return XML_HEADER + StrUtils.replaceAll(
				StrUtils.replaceAll(SOAP_ENVELOPE,
						"@@Header@@", header), 
				"@@Body@@", body);
	}

	/**
	 * This lookup and the next two use the same key of server, UF, environment, method and data
	 * version.
	 */
	private String getServiceURL(String metodoServico, String versaoDados) throws L2Exception {
		ServersConf servers = this.getServersXML();
		return servers.getURL(getServidorEntrega(), getCodUF(), getTipoAmbiente(), metodoServico, versaoDados);
	}

	private String getServiceSoapAction(String metodoServico, String versaoDados) throws L2Exception {
		ServersConf servers = this.getServersXML();
		return servers.getSoapAction(getServidorEntrega(), getCodUF(), getTipoAmbiente(), metodoServico, versaoDados);
	}

	private String getServiceSoapVersion(String metodoServico, String versaoDados) throws L2Exception {
		ServersConf servers = this.getServersXML();
		return servers.getSoapVersion(getServidorEntrega(), getCodUF(), getTipoAmbiente(), metodoServico, versaoDados);
	}

	/**
	 * Fails with L2Exception when the configuration has no header. Otherwise it fills in the data
	 * version, getCodUF() as decimal text and the method name.
	 */
	private String getSoapHeader(String metodoServico, String versaoDados) throws L2Exception {
		ServersConf servers = this.getServersXML();
		String ret = servers.getSoapHeader(getServidorEntrega(), getCodUF(), getTipoAmbiente(), metodoServico, versaoDados);
		if (ret == null){
			throw new L2Exception(String.format("SOAP HEADER não definido. Servidor: '%s', UF: %d, Amb: %d, Metodo: '%s', Versão: '%s'. Versão da API: %s / Java: %s.", 
					getServidorEntrega(), getCodUF(), getTipoAmbiente(), metodoServico, versaoDados, getApiVersion(), getJavaVersion()));
		}

		ret = ret.replace("@@versaoDados@@", versaoDados);
		ret = StrUtils.replaceAll(ret, "@@cUF@@", String.valueOf(getCodUF()));
		ret = StrUtils.replaceAll(ret, "@@method@@", metodoServico);

		return ret;
	}

	private String getSoapBody(String metodoServico, String versaoDados, String dados) throws L2Exception {
		ServersConf servers = this.getServersXML();
		String ret = servers.getSoapBody(getServidorEntrega(), getCodUF(), getTipoAmbiente(), metodoServico, versaoDados);
		if (ret == null){
			throw new L2Exception(String.format("SOAP BODY não definido. Servidor: '%s', UF: %d, Amb: %d, Metodo: '%s', Versão: '%s'. Versão da API: %s / Java: %s.", 
					getServidorEntrega(), getCodUF(), getTipoAmbiente(), metodoServico, versaoDados, getApiVersion(), getJavaVersion()));
		}

		return ret.replace("@@DADOS@@", dados);
	}

	/**
	 * Both templates must exist before anything is sent. The header is passed in, so callService
	 * does not build it again.
	 */
	public String postSEFAZ(String metodoServico, String versaoDados, String dados) 
			throws L2Exception, Exception {

		String soapHeader = this.getSoapHeader(metodoServico, versaoDados);
		String soapBody = this.getSoapBody(metodoServico, versaoDados, dados);

		return this.callService(metodoServico, versaoDados, soapHeader, soapBody);

	}

	public X509Cert getCert() {
		return cert;
	}

	/**
	 * Marks the certificate as standalone before storing it; a null cert throws
	 * NullPointerException here.
	 */
	public void setCert(X509Cert cert) {
		cert.setStandalone(true);
		this.cert = cert;
	}

	public int getTipoAmbiente() {
		return tipoAmbiente;
	}

	/**
	 * A version of "3" or "3.10" selects NFe3; any other value, including null, selects NFe4. The
	 * choice is cached until clearCaches runs.
	 */
	public NFeAbs getNFe() throws L2Exception, XPathException, IOException {
		if (this.nfe  == null){
			if ("3".equals(this.versao) || "3.10".equals(this.versao)){
				this.nfe = new NFe3(this);
			}else{
				this.nfe = new NFe4(this);
			}
		}
		return this.nfe;
	}

	public GNRe getGNRe() throws L2Exception, XPathException, IOException{
		if (this.gnre == null){
			this.gnre = new GNRe(this);
		}
		return this.gnre;
	}

	/**
	 * A null version or one starting with "4." selects CTe4; any other value selects CTe3. For
	 * example, "3.00" and "4" give CTe3, and "4.00" gives CTe4. Only setVersao clears this cache.
	 */
	public CTe getCTe() throws L2Exception, XPathException, IOException {
		if (this.cte  == null){
			if (this.versao != null && !this.versao.startsWith("4.")){
				this.cte = new CTe3(this);
			}else{
				this.cte = new CTe4(this);
			}
		}
		return this.cte;
	}


	public String getServidorEntrega() {
		return this.servidor;
	}

	/**
	 * Blank text is stored as null, so the configuration lookups receive null rather than an empty
	 * server name.
	 */
	public void setServidorEntrega(String servidor) {
		if (servidor != null && servidor.trim().length() == 0){
			servidor = null;
		}
		this.servidor = servidor;
	}

	/**
	 * A stored override is returned as stored, whatever formatado says; only the certificate
	 * lookup uses the flag.
	 */
	public String getCPFCNPJ(boolean formatado) throws Exception{
		if (this.cpfCnpj != null){
			return this.cpfCnpj;
		}
		return this.getCert().getCPFCNPJ(formatado);
	}

	public String getCPFCNPJ() throws Exception{
		return getCPFCNPJ(false);
	}

	public String getNome() throws Exception{
		if (this.nome != null){
			return this.nome;
		}
		return this.getCert().getNome(false);
	}

	public void setNome(String nome){
		if (StrUtils.isNullOrEmpty(nome)){
			this.nome = null;
		}else{
			this.nome = nome;
		}
	}

	/**
	 * The value is stored after StrUtils.somenteNumeros, and empty input clears the override.
	 */
	public void setCpfCnpj(String cpfCnpj){
		if (StrUtils.isNullOrEmpty(cpfCnpj)){
			this.cpfCnpj = null;
		}else{
			this.cpfCnpj = StrUtils.somenteNumeros(cpfCnpj);
		}
	}

	public void setInscEstadual(String ie){
		if (StrUtils.isNullOrEmpty(ie)){
			this.inscEstadual = null;
		}else{
			this.inscEstadual = ie;
		}
	}

	public static String getJavaVersion() {
		return System.getProperty("java.version");
	}

	/**
	 * Caches are dropped when the value changes or the new value is null. Setting the same
	 * non-null value keeps them. cte, gnre and nfCom are not cleared here.
	 */
	public void setTipoServico(String tipoServico) {
		if (tipoServico == null || !tipoServico.equals(this.tipoServico)){
			this.clearCaches();
		}
		this.tipoServico = tipoServico;
	}

	private void clearCaches() {
		this.nfe = null;
		this.mdfe = null;
		this.serversConf = null;
	}

	/**
	 * Lazily fetched for the current tipoServico and reused until clearCaches runs.
	 */
	private ServersConf getServersXML() throws L2Exception{
		if (this.serversConf == null){
			this.serversConf = ServersConfFactory.get(this.tipoServico);
		}
		return this.serversConf;
	}

	public MDFe getMDFe() throws L2Exception, XPathException, IOException {
		if (this.mdfe == null){
			this.mdfe = new MDFe(this);
		}
		return this.mdfe;
	}
	
	public NFCom getNFCom() throws L2Exception, XPathException, IOException {
		if (this.nfCom == null){
			this.nfCom = new NFCom(this);
		}
		return this.nfCom;
	}


	/**
	 * Tries, in order: the newest connector for null, "null" or blank input; the instance itself;
	 * a registered id; an encoded string's idx for this owner; and finally a full decode.
	 */
	public static SEFAZConector getConector(Object param) throws L2Exception, XPathException, IOException{
		if (param == null || "null".equalsIgnoreCase(String.valueOf(param)) || "".equals(String.valueOf(param).trim())){
			if (_ultimoConector != null && _conectores.containsKey(_ultimoConector)){
				return _conectores.get(_ultimoConector);
			}else{
				throw new L2Exception("Informe o conector, ou crie um conector antes de chamar os métodos de comunicação ou assinatura.");
			}
		}

		// Pode ser o Conector em si:
		if (param instanceof SEFAZConector){
			return (SEFAZConector) param;
		}

		// É um ID?
		if (_conectores.containsKey(String.valueOf(param))){
			return _conectores.get(String.valueOf(param));
		}

		// Pode ser o Index de um conector:
		int idx = SEFAZConector.decodeIndex(String.valueOf(param));
		// decodeIndex returns -1 for text it cannot read, and no connector has that index, because
		// indexes start at 1.
		for (SEFAZConector c : _conectores.values()) {
			if (c.getIndex() == idx){
				return c;
			}
		}
		// Pode ser o codigo do conector já encodado.
		String ultimoConector = _ultimoConector;
		int ultimoIndex = _lastConectorIndex;
		try {
			SEFAZConector ret = SEFAZConector.decode(String.valueOf(param));
			if (ret != null){
				return ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (_lastConectorIndex != ultimoIndex){
				_conectores.remove(String.valueOf(_lastConectorIndex));
				_ultimoConector = ultimoConector;
			}
		}
		throw new L2Exception("Informe o conector a ser utilizado.");
	}

	public void setVersao(String versao) {
		this.versao = versao;
		// Caches are cleared even when the version is unchanged, so getNFe and getCTe choose their
		// implementation again.
		this.cte = null;
		this.clearCaches();
	}
	
	/**
	 * Key name for use with setParametro and getParametro.
	 */
	public static final String PARAM_TIMEZONE = "TIMEZONE"; 
	
	public void setParametro(String nome, Object valor) {
		this.parametros.put(nome, valor);
	}
	
	public Object getParametro(String nome) {
		return this.parametros.get(nome);
	}

	/**
	 * Returns the shared static map itself, not a copy, so every connector sees the same entries.
	 */
	public Map<String, Object> getStats() {
		return stats;
	}

}
