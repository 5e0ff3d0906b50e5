package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.sefaz.cte.CTe;
import br.com.dorrenex.api.sefaz.cte.CTe3;
import br.com.dorrenex.api.sefaz.cte.CTe4;
import br.com.dorrenex.api.sefaz.gnre.GNRe;
import br.com.dorrenex.api.sefaz.mdfe.MDFe;
import br.com.dorrenex.api.sefaz.nfe.NFeAbs;
import br.com.dorrenex.api.sefaz.nfe3.NFe3;
import br.com.dorrenex.api.sefaz.nfe4.NFe4;
import br.com.dorrenex.api.sefaz.utils.Utils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathException;

/**
 * Connectors made by the constructor or by decode are registered in the static _conectores map
 * under their index and are never removed by the code here. getConector resolves identifiers
 * against this map.
 */
public class SEFAZConector implements Serializable
{
	/**
	 * This map is shared by every connector and is filled when the class loads. callService adds
	 * its timings to the same map, so getStats returns these entries together with the latest
	 * measurements of all connectors. It is synchronized, as connectors may be used from several
	 * threads at once.
	 */
	private static Map<String, Object> stats = Collections.synchronizedMap(new TreeMap<>());
	static 
	{
		stats.put("JAVA_VERSAO", getJavaVersion());
		stats.put("API_VERSAO", "3.1.12");
		stats.put("API_DATA_COMPILACAO", AbsMakerProxy.BUILD_DATE);
		if(AbsMakerProxy.DEBUG)
		{
			stats.put("DEBUG", true);
		}
	}

	@SuppressWarnings("javadoc")
	public static String getJavaVersion()
	{
		return System.getProperty("java.version");
	}

	private static final long serialVersionUID = 5696548533892492614L;
	
	protected static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	protected static final String SOAP_ENVELOPE = "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Header>@@Header@@</soap12:Header><soap12:Body>@@Body@@</soap12:Body></soap12:Envelope>";
	
	private int tipoAmbiente, ufCodDestino;
	private X509Cert cert;
	private String nome = null, cpfCnpj = null;
	
	private NFeAbs nfe;
	private CTe cte;
	private int conectorIndex;
	private String servidor = null, tipoServico;
	private ServersConf serversConf;
	private MDFe mdfe;
	private GNRe gnre;
	private String versao, inscEstadual;
	private Map<String, Object> parametros = new TreeMap<>();
	
	private static int _lastConectorIndex = 0;
	private static String instance_owner;
	private static final String buildDate = "2023-08-07";
	@SuppressWarnings("javadoc")
	public static final String PARAM_TIMEZONE = "TIMEZONE";
	private static String _ultimoConector = null;
	private static Map<String, SEFAZConector> _conectores = new TreeMap<>();
	
	@SuppressWarnings("resource")
	public SEFAZConector(String uf, int tipoAmbiente) throws L2Exception, XPathException, IOException
	{
		this.ufCodDestino = Utils.getUfCod(uf);
		// Production (1) is kept only if at least one of the four authorizations is present.
		// Otherwise the environment is forced to homologation (2), so the caller may get a
		// different value back from getTipoAmbiente.
		if(tipoAmbiente == 1 && 
				!Authorization.hasAuth("SEFAZ-A1", buildDate) && 
				!Authorization.hasAuth("SEFAZ-A3", buildDate) && 
				!Authorization.hasAuth("SEFAZ-MSCAPI", buildDate) &&
				!Authorization.hasAuth("SEFAZ-XML", buildDate))
		{
			System.out.println("L2S: Sem licença da API de SEFAZ, forçando o modo de Homologação.");
			tipoAmbiente = 2;
		}
		this.tipoAmbiente = tipoAmbiente;
		
		// Indexes start at 1 and increase for each new instance. decodeIndex therefore uses -1 as
		// a value that never matches. The newest connector becomes the default for
		// getConector(null).
		this.conectorIndex = ++_lastConectorIndex;
		_ultimoConector = getId();
		_conectores.put(_ultimoConector, this);
	}
	@Override
	public String toString()
	{
		return "{\"SEFAZCONECTOR\":" + encode() + " }";
	}
	public String getId()
	{
		return String.valueOf(conectorIndex);
	}
	/**
	 * This is hand-built JSON read back by decodeIndex and decode. Field names and the
	 * "key":"value" layout must stay in step with JSONgetString. If the name or CPF/CNPJ lookup
	 * fails, for example with no certificate set, the error is printed and empty strings are used.
	 */
	private String encode() 
	{
		String nomeAtual = "", cpfCnpjAtual = "";
		try 
		{
			nomeAtual = getNome();
			cpfCnpjAtual = getCPFCNPJ();
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		return String.format(
				"{\"idx\":\"%s\", \"owner\":\"%s\", \"nome\":\"%s\", \"cpfCnpj\":\"%s\", \"tipoServico\": \"%s\", \"servidor\": \"%s\", \"versao\": \"%s\", \"tpAmb\":\"%s\", \"cUF\":\"%s\"}", 
				this.conectorIndex, getInstanceOwner(), nomeAtual, cpfCnpjAtual, 
				this.tipoServico, this.servidor, this.versao,
				this.getTipoAmbiente(), this.getCodUF()
				);
	}
	@SuppressWarnings("javadoc")
	public int getIndex() 
	{
		return this.conectorIndex;
	}
	/**
	 * This rebuilds a connector from its toString text. The constructor runs again, so the license
	 * check applies again and the new object is also registered under a fresh index, which it
	 * keeps: the decoded idx is not taken. Returns null when the prefix or the JSON parse does not
	 * match.
	 */
	public static SEFAZConector decode(String s) throws Exception 
	{
		if(!s.startsWith("{\"SEFAZCONECTOR\":")) return null;

		Map<String, Object> map = new TreeMap<>();
		
		if(JsonUtils.jsonToMap(s, map))
		{
			SEFAZConector c = null;
			@SuppressWarnings("unchecked")
			Map<String, Object> sefazMap = (Map<String, Object>) map.get("SEFAZCONECTOR");
			int tipoAmbiente = Integer.valueOf(getStringFromMap(sefazMap, "tpAmb"));
			String uf = getStringFromMap(sefazMap, "cUF");
			
			c = new SEFAZConector(uf, tipoAmbiente);
			c.nome = getStringFromMap(sefazMap, "nome");
			c.cpfCnpj = getStringFromMap(sefazMap, "cpfCnpj");
			c.versao = getStringFromMap(sefazMap, "versao");
			
			c.setInscEstadual(getStringFromMap(sefazMap, "ie"));
			
			c.tipoServico = getStringFromMap(sefazMap, "tipoServico");
			c.servidor = getStringFromMap(sefazMap, "servidor");
			return c;
		}
		return null;
	}
	private static String getStringFromMap(Map<String, Object> map, String key)
	{
		Object o = map.get(key);
		if(o != null)
		{
			return String.valueOf(o);
		}
		return null;
	}

	/**
	 * Yields the index only for strings produced in this same process, because owner must equal
	 * getInstanceOwner(). A foreign owner, a missing owner or a non-numeric idx gives -1.
	 */
	public static int decodeIndex(String s)
	{
		if(!s.startsWith("{\"SEFAZCONECTOR\":")) return -1;
		
		String idx = JSONgetString(s, "idx");
		
		String owner = JSONgetString(s, "owner");
		if(!getInstanceOwner().equals(owner))
		{
			return -1;
		}
		try
		{
			int i = Integer.valueOf(idx);
			return i;
		}catch(Exception e)
		{
			return -1;
		}
	}
	/**
	 * Created on first use as the current time in milliseconds. It stays fixed for the life of the
	 * class, which lets decodeIndex tell strings from this process apart from others.
	 */
	private static String getInstanceOwner()
	{
		if(instance_owner == null)
		{
			instance_owner = String.valueOf(new java.util.Date().getTime());
		}
		return instance_owner;
	}
	private static String JSONgetString(String s, String nomeVar)
	{
		// The lazy group takes the first quoted value after the key, with at most one space after
		// the colon. For example, "idx":"7" yields "7". Unquoted values do not match and give
		// null.
		Pattern p = Pattern.compile("\""+nomeVar+"\":\\s?\"(.+?)\"");
		Matcher m = p.matcher(s);
		if(m.find())
		{
			return m.group(1);
		}
		return null;
	}
	/**
	 * @return o código da UF deste conector.
	 */
	public int getCodUF()
	{
		return this.ufCodDestino;
	}
	/**
	 * @param servico o nome do servico (ex.: <code>"nfeAutorizacao"</code>, <code>"MDFeLote"</code>)
	 * @param versao identificação da versão dos dados
	 * @param header o XML contendo o SOAP Header. Caso não informado, será utilizado o do arquivo de configuração
	 * @param body o XML contendo o SOAP Body
	 * @return o XML com o retorno da SEFAZ
	 * @throws Exception Exceção lançada na comunicação
	 */
	public String callService(String servico, String versao, String header, String body) throws Exception
	{
		// Three timings are recorded: "URL : 1" for preparation, "URL : 2" for the SOAP exchange,
		// and the service name for the whole call. The last two are written in finally blocks, so
		// they are recorded even when the call fails.
		long inicio = System.currentTimeMillis();
		try
		{
			// postSEFAZ always passes a header. A null header here falls back to the configured
			// one, and a missing configuration throws.
			if(header == null)
			{
				header = getSoapHeader(servico, versao);
			}
			String serviceURL = getServiceURL(servico, versao);
			String serviceSoapAction = getServiceSoapAction(servico, versao);
			String serviceSoapVersion = getServiceSoapVersion(servico, versao);
			String credencial = null;
			
			String soapEnvelop = getSoapEnvelop(servico, versao, header, body);
			
			// Only failures from this point on are wrapped with server, UF, environment and
			// version details. Errors while reading the configuration above propagate unchanged.
			try
			{
				long decorrido = System.currentTimeMillis() - inicio;
				getStats().put(serviceURL+" : 1", decorrido);
				if(AbsMakerProxy.DEBUG)
				{
					System.out.println(serviceURL+" - Step 1: " + decorrido);
				}
				
				long inicioSoap = System.currentTimeMillis();
				try
				{
					// Only the exact value "1.1" selects SOAP 1.1. A null or any other value is
					// sent as SOAP 1.2.
					if("1.1".equals(serviceSoapVersion))
					{
						return this.getCert().postSOAP11(serviceURL, soapEnvelop, "utf-8", credencial, serviceSoapAction);
					}
					return this.getCert().postSOAP12(serviceURL, soapEnvelop, "utf-8", credencial, serviceSoapAction);
				}finally
				{
					long decorridoSoap = System.currentTimeMillis() - inicioSoap;
					getStats().put(serviceURL+" : 2", decorridoSoap);
				}
			}catch(Exception e)
			{
				e.printStackTrace();
				throw new L2Exception("Erro ao tentar se comunicar com o endereço \""+serviceURL+"\". "
						+ "(Servidor: '"+getServidorEntrega()+"', UF: '"+getCodUF()+"', "
						+ "Amb: '"+this.getTipoAmbiente()+"', versão dos dados: '"+versao+"'. "
						+ "Versão da API: "+"3.1.12"+". "
						+ "Java: '"+getJavaVersion()+"'. "
						+ "Causa: "+e.getMessage());
			}
		}finally
		{
			long decorrido = System.currentTimeMillis() - inicio;
			getStats().put(servico, decorrido);
		}
	}
	@SuppressWarnings("javadoc")
	private String getSoapEnvelop(String servico, String versao, String header, String body) throws L2Exception
	{
		// An envelope from the configuration takes precedence. Without one, the built-in SOAP 1.2
		// envelope is used with the XML declaration in front.
		String soapEnvelop = getServersXML().getSoapEnvelop(getServidorEntrega(), getCodUF(), this.getTipoAmbiente(), servico, versao);
		if(soapEnvelop != null)
		{
			return soapEnvelop.replace("@@Header@@", header).replace("@@Body@@", body);
		}
		return XML_HEADER + StrUtils.replaceAll(StrUtils.replaceAll(SOAP_ENVELOPE, "@@Header@@", header),"@@Body@@", body);
	}
	private String getServiceURL(String servico, String versao) throws L2Exception 
	{
		return getServersXML().getURL(getServidorEntrega(), getCodUF(), this.getTipoAmbiente(), servico, versao);
	}

	private String getServiceSoapAction(String servico, String versao) throws L2Exception 
	{
		return getServersXML().getSoapAction(getServidorEntrega(), getCodUF(), this.getTipoAmbiente(), servico, versao);
	}
	private String getServiceSoapVersion(String servico, String versao) throws L2Exception 
	{
		return getServersXML().getSoapVersion(getServidorEntrega(), getCodUF(), this.getTipoAmbiente(), servico, versao);
	}
	/**
	 * Recupera o SOAP HEADER com base no tipo de servico e versao.
	 * Substituindo as variáveis @@versaoDados@@, @@cUF@@ e @@method@@.
	 * @param servico o método de envio (ex.: <code>"nfeAutorizacaoLote"</code>)
	 * @param versao a versão dos dados
	 * @return o XML do SOAP HEADER
	 */
	private String getSoapHeader(String servico, String versao) throws L2Exception
	{
		String soapHeader = getServersXML().getSoapHeader(getServidorEntrega(), getCodUF(), this.getTipoAmbiente(), servico, versao);
		if(soapHeader == null)
		{
			throw new L2Exception(String.format("SOAP HEADER não definido. Servidor: '%s', UF: %d, Amb: %d, Metodo: '%s', Versão: '%s'.", getServidorEntrega(), getCodUF(), this.getTipoAmbiente(), servico, versao));
		}
		// Example: versao "4.00", UF 35 and servico "nfeAutorizacao" replace @@versaoDados@@,
		// @@cUF@@ and @@method@@ with those values.
		return 
				StrUtils.replaceAll(
				StrUtils.replaceAll(
						soapHeader.replace("@@versaoDados@@", versao), 
						"@@cUF@@", String.valueOf(getCodUF())), 
						"@@method@@", servico);
	}
	/**
	 * Recupera o SOAP BODY com base no método de e envio e versão.
	 * Substituindo a variável @@DADOS@@.
	 * @param metodoEnvio o método de envio (ex.: "nfeAutorizacaoLote")
	 * @param versao a versão dos dados
	 * @param dados o XML contendo os dados para envio
	 * @return o XML do SOAP BODY
	 * @throws L2Exception Exceção lançada em caso de falha.
	 */
	private String getSoapBody(String metodoEnvio, String versao, String dados) throws L2Exception
	{
		String soapBody = getServersXML().getSoapBody(getServidorEntrega(), getCodUF(), this.getTipoAmbiente(), metodoEnvio, versao);
		if(soapBody == null)
		{
			throw new L2Exception(String.format("SOAP BODY não definido. Servidor: '%s', UF: %d, Amb: %d, Metodo: '%s', Versão: '%s'.", getServidorEntrega(), getCodUF(), this.getTipoAmbiente(), metodoEnvio, versao));
		}
		return soapBody.replace("@@DADOS@@", dados);
	}
	/**
	 * Método genérico para envio de dados para a SEFAZ. Recupera o SOAP Version, SOAP Action, URL, Header etc.
	 * @param servico o nome do serviço (ex.: <code>"nfeAutorizacao"</code>, <code>"MDFeLote"</code>)
	 * @param versao a versão dos dados (ex.: <code>"4.00"</code>)
	 * @param dados o XML dos dados para envio
	 * @return o XML contendo o retorno da SEFAZ.
	 * @throws L2Exception Exceção lançada em caso de falha
	 * @throws Exception Exceções de comunicação
	 */
	public String postSEFAZ(String servico, String versao, String dados) throws L2Exception, Exception
	{
		return this.callService(servico, versao, getSoapHeader(servico, versao), getSoapBody(servico, versao, dados));
	}
	/**
	 * @return o certificado utilizado pelo Conector
	 */
	public X509Cert getCert()
	{
		return this.cert;
	}
	/**
	 * Define o certificado a ser usado para as comunicações
	 * @param cert o certificado a ser usado
	 */
	public void setCert(X509Cert cert)
	{
		// The certificate is marked standalone before it is stored. A null certificate throws
		// NullPointerException here.
		cert.setStandalone(true);
		this.cert = cert;
	}
	/**
	 * @return o tipo do ambiente (1=Produção, 2=Homologação)
	 */
	public int getTipoAmbiente()
	{
		return this.tipoAmbiente;
	}
	
	/**
	 * @return a instância de {@link NFeAbs} que será responsável pelos métodos relacionados à NFe
	 * @throws L2Exception
	 * @throws XPathException
	 * @throws IOException
	 */
	public NFeAbs getNFe() throws L2Exception, XPathException, IOException
	{
		if(nfe == null)
		{
			// Only "3" and "3.10" select NFe3. Any other value, including null, selects NFe4.
			if("3".equals(versao) || "3.10".equals(versao))
			{
				nfe = new NFe3(this);
			}else
			{
				nfe = new NFe4(this);
			}
		}
		return nfe;
	}
	/**
	 * @return a instância de {@link GNRe} que será responsável pelos métodos relacionados à GNRE
	 * @throws L2Exception
	 * @throws XPathException
	 * @throws IOException
	 */
	public GNRe getGNRe() throws L2Exception, XPathException, IOException
	{
		if(gnre == null)gnre = new GNRe(this);
		return gnre;
	}
	/**
	 * @return a instância de {@link CTe} que será responsável pelos métodos relacionados ao CTe
	 * @throws L2Exception
	 * @throws XPathException
	 * @throws IOException
	 */
	public CTe getCTe() throws L2Exception, XPathException, IOException
	{
		if(cte == null)
		{
			// A null version or one starting with "4." selects CTe4. Every other value selects
			// CTe3.
			if(versao == null || versao.startsWith("4."))
				cte = new CTe4(this);
			else
				cte = new CTe3(this);
		}
		return cte;
	}
	/**
	 * @return o identificador do servidor de destino, ou <code>null</code> se estiver no modo default
	 */
	public String getServidorEntrega()
	{
		return this.servidor;
	}
	/**
	 * Define o servidor que será acessado para a SEFAZ. Caso não informado, será utilizado o <code>codUF</code> do construtor.
	 * @param servidor o nome servidor de entrega, pré-definido no arquivo de configuração do tipo de serviço.
	 */
	public void setServidorEntrega(String servidor)
	{
		// Blank input becomes null, so configuration lookups fall back to the UF code as the
		// server name.
		if(servidor != null && servidor.trim().length() == 0)
		{
			servidor = null;
		}
		this.servidor = servidor;
	}
	/**
	 * @param comMascara boolean indicando se deve ou não conter a máscara (CPF: xxx.xxx.xxx-xx e CNPJ: xx.xxx.xxx/xxxx-xx)
	 * @return o CPF ou CNPJ do certificado atual
	 * @throws Exception Exceção lançada em caso de falha na leitura do valor
	 * @see #getCPFCNPJ()
	 */
	public String getCPFCNPJ(boolean comMascara) throws Exception 
	{
		// An explicit CPF/CNPJ overrides the certificate. It is returned as stored (digits only),
		// whatever comMascara is.
		if(this.cpfCnpj != null)
		{
			return this.cpfCnpj;
		}
		return this.getCert().getCPFCNPJ(comMascara);
	}
	/**
	 * Recupera o CPF ou CNPJ do certificado atual
	 * @return o CPF ou CNPJ sem máscara
	 * @throws Exception Exceção lançada em caso de falha na leitura do valor
	 * @see #getCPFCNPJ(boolean)
	 */
	public String getCPFCNPJ() throws Exception
	{
		return getCPFCNPJ(false);
	}
	/**
	 * @return o nome do proprietário do certificado atual
	 * @throws Exception Exceção lançada em caso de falha na leitura do valor
	 */
	public String getNome() throws Exception 
	{
		if(this.nome != null)
		{
			return this.nome;
		}
		return this.getCert().getNome(false);
	}
	/**
	 * Define o nome do emissor
	 * @param nome o nome do emissor (ou null para tentar recuperar do certificado)
	 * @see #getNome()
	 */
	public void setNome(String nome)
	{
		if(Utils.isNullOrEmpty(nome))
		{
			this.nome = null;
		}else
		{
			this.nome = nome;
		}
		
	}
	/**
	 * Informe o CPF ou CNPJ do emissor
	 * @param cpfCnpj o CPF ou CNPJ do emissor (ou null para tentar recuperar do certificado)
	 * @see #getCPFCNPJ()
	 */
	public void setCpfCnpj(String cpfCnpj)
	{
		if(Utils.isNullOrEmpty(cpfCnpj))
		{
			this.cpfCnpj = null;
		}else
		{
			this.cpfCnpj = StrUtils.somenteNumeros(cpfCnpj);
		}
	}
	/**
	 * Informe a inscrição estadual do emissor
	 * @param ie a inscrição estadual do emissor
	 */
	public void setInscEstadual(String ie)
	{
		if(Utils.isNullOrEmpty(ie))
		{
			inscEstadual = null;
		}else
		{
			inscEstadual = ie;
		}
	}
	/**
	 * Define o tipo de serviço deste Conector. Será utilizado o arquivo <em>"l2s-sefaz-TIPOSERVICO-config.json"</em>.
	 * @param tipoServico o tipo de servico (Ex.: <code>"SEFAZ"</code>, <code>"Betha"</code>)
	 */
	public void setTipoServico(String tipoServico)
	{
		// Any change, or null, drops the cached NFe, MDFe and configuration, so the next call
		// reloads the configuration for the new type.
		if(tipoServico == null || !tipoServico.equals(this.tipoServico))
		{
			clearCaches();
		}
		this.tipoServico = tipoServico;
	}
	/**
	 * The CTe and GNRe instances are not reset here.
	 */
	private void clearCaches()
	{
		this.nfe = null;
		this.mdfe = null;
		this.serversConf = null;
	}
	/**
	 * Loaded once per connector until clearCaches runs. tipoServico is passed as is to the
	 * factory.
	 */
	private ServersConf getServersXML() throws L2Exception
	{
		if(serversConf == null)
		{
			serversConf = ServersConfFactory.get(tipoServico);
		}
		return serversConf;
	}
	
	/**
	 * @return a instância de {@link MDFe} que será responsável pelos métodos relacionados ao MDFe
	 * @throws L2Exception
	 * @throws XPathException
	 * @throws IOException
	 */
	public MDFe getMDFe() throws L2Exception, XPathException, IOException
	{
		if(mdfe == null)
		{
			mdfe = new MDFe(this);
		}
		return mdfe;
	}
	
	/**
	 * Recupera um conector a partir do seu identificador. <br>
	 * Se não for informado, retorna o último Conector criado e disponível.
	 * @param identificador o identificador do conector
	 * @return o instância de {@link SEFAZConector}
	 * @throws L2Exception Exceção lançada em caso de falha
	 * @throws XPathException Exceção lançada em caso de falha na leitura do XML
	 * @throws IOException Exceção lançada em caso de falha na execução
	 */
	public static SEFAZConector getConector(Object identificador) throws L2Exception, XPathException, IOException
	{
		// Lookup order: a null, "null" or blank id gives the last created connector. An instance
		// is returned as is. Next comes a registry key, then the index of an encoded string from
		// this process, and last a full decode into a new connector.
		if(identificador == null || "null".equalsIgnoreCase(String.valueOf(identificador)) || "".equals(String.valueOf(identificador).trim()))
		{
			if(_ultimoConector != null && _conectores.containsKey(_ultimoConector))
			{
				return _conectores.get(_ultimoConector);
			}
			throw new L2Exception("Informe o conector, ou crie um conector antes de chamar os métodos de comunicação ou assinatura.");
		}
		if(identificador instanceof SEFAZConector)
		{
			return (SEFAZConector) identificador;
		
		}else
		{
			
			if(_conectores.containsKey(String.valueOf(identificador)))
			{
				return _conectores.get(String.valueOf(identificador));
			}else
			{
				
				int decodeIndex = SEFAZConector.decodeIndex(String.valueOf(identificador));
				
				for(SEFAZConector conector : _conectores.values())
				{
					if(conector.getIndex() == decodeIndex)
					{
						
						return conector;
					}
				}
				String ultimoConector = _ultimoConector;
				int ultimoIndex = _lastConectorIndex;
				try
				{
					SEFAZConector cn = decode(String.valueOf(identificador));
					if(cn != null)
					{
						return cn;
					}
				}catch(Exception e)
				{
					e.printStackTrace();
				}finally
				{
					if(_lastConectorIndex != ultimoIndex)
					{
						_conectores.remove(String.valueOf(_lastConectorIndex));
						_ultimoConector = ultimoConector;
					}
				}
				throw new L2Exception("Informe o conector a ser utilizado.");
			}
		}
	}
	/**
	 * @param versao a versão dos dados a serem usados (ex.: <b><em>"4.00"</em></b> e <b><em>"3.10"</em></b>)
	 */
	public void setVersao(String versao) 
	{
		// Clearing ensures that getNFe and getCTe pick their implementation again for the new version.
		this.versao = versao;
		this.cte = null;
		clearCaches();
	}
	/**
	 * Define um parâmetro interno para esta instância
	 * @param chave o nome do parâmetro
	 * @param valor o valor do parâmetro
	 */
	public void setParametro(String chave, Object valor)
	{
		this.parametros.put(chave, valor);
	}
	/**
	 * Recupera um parâmetro deste conector
	 * @param chave o nome do parâmetro
	 * @return o valor
	 */
	public Object getParametro(String chave)
	{
		return this.parametros.get(chave);
	}
	/** 
	 * Recupera os ultimos tempos medidos na comunicação.
	 * <ul>
	 * 	<li><code>[URL] : 1</code> - Tempo gasto na preparação do envio (configuração e montagem do envelope SOAP)</li>
	 * 	<li><code>[URL] : 2</code> - Tempo gasto no envio SOAP e na espera do retorno da SEFAZ</li>
	 * 	<li><code>[SERVICO]</code> - Tempo gasto desde a chamada do {@link SEFAZConector#callService(String, String, String, String)} até o processamento final</li>
	 * </ul>
	 * @return o tempo em milisegundos
	 */
	public Map<String, Object> getStats()
	{
		return stats;
	}
}
