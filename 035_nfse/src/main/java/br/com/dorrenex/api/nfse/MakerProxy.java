/*
 * Exposes NFS-e operations as static calls that take opaque handles. l2sNFSeInitConector builds a
 * Conector with its certificate and records it in a shared registry keyed by its string form.
 * getConector later resolves a handle given as the connector, a lot, an RPS, that key, or null for
 * the most recent connector. The usual order is: create the connector, create a lot, add an RPS,
 * fill it through the RPS setters, then get the XML or send the lot and process the reply,
 * optionally into a PDF. RPS setters need the RPS handle itself, while lot and connector calls
 * also accept an RPS.
 */
package br.com.dorrenex.api.nfse;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.icp.X509CertA3;
import br.com.dorrenex.api.icp.X509CertMsCapi;
import br.com.dorrenex.api.icp.X509CertPLAIN;
import br.com.dorrenex.api.icp.X509CertWSSE;
import br.com.dorrenex.api.nfse.impressao.JasperPort;
import br.com.dorrenex.api.utils.FileUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.xpath.XPathException;

public final class MakerProxy
{
	public final static String CERTIFICADO_A1 = "";
	public final static String CERTIFICADO_A3 = "";
	/**
	 * Accepted tipoCertificado values; l2sNFSeInitConector compares them case-insensitively and
	 * picks the matching certificate class.
	 */
	public final static String CERTIFICADO_MSCAPI = "MsCapi";
	public final static String CERTIFICADO_WSSE = "WSSE";
	public final static String CERTIFICADO_PASSWORD = "SENHA";
	public final static String COMPILE_DATE = "";
	/**
	 * Read once when the class loads and reported by l2sNFSeCertificadoObterDados.
	 */
	public final static String JAVA_VERSAO = System.getProperty("java.version");
	/**
	 * Reference date passed to Authorization.checkAuth when a production connector is created.
	 */
	private static Date BUILD_DATE;
	public final static String VERSAO = "2.8.18";
	public final static boolean DEBUG = false;
	static
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try
		{
			BUILD_DATE = sdf.parse(COMPILE_DATE);
		}
		catch (ParseException e)
		{
			// A parse failure only prints the trace, so class loading goes on with BUILD_DATE left
			// null.
			e.printStackTrace();
		}
	}
	/**
	 * Shared by every caller of this class. It holds each connector created by
	 * l2sNFSeInitConector, keyed by its toString(), so a caller can pass that string back as a
	 * handle. Putting a key that already exists replaces the older connector.
	 */
	private static Map<String, Conector> _conectores = new TreeMap<String, Conector>();
	/**
	 * Registry key of the connector created last; getConector uses it when the handle is null.
	 */
	private static String _ultimoConector = null;
	/**
	 * Returns the new Conector, which serves as the handle for later calls. idConector must parse
	 * as an int: "12" gives 12, while "12a" throws NumberFormatException. In production the
	 * license check runs before the certificate type is validated, so an unlicensed production
	 * call fails even when the type is bad. A null or empty type throws, and a type that matches
	 * no branch below leaves cert null and throws.
	 */
	public final static Object l2sNFSeInitConector(String idConector, boolean isProducao, String municipio, String tipoCertificado, String login, String senha) throws Exception
	{
		int id = Integer.parseInt(idConector);
		if (isProducao) Authorization.checkAuth("", String.valueOf(id), BUILD_DATE, "Só é possivel conectar no ambiente de produção com uma licença de uso válida.");
		if (StrUtils.isNullOrEmpty(tipoCertificado)) throw new L2Exception("NFS-e: Tipo de conector não preenchido (NULO ou VAZIO). Informe: 'A1', 'A3', 'MSCAPI', 'WSSE' ou 'PASSWORD' de acordo com o municipio.");
		X509Cert cert = null;
		if ("".equalsIgnoreCase(tipoCertificado)) { cert = new X509CertA1(login,senha); }
		else if ("".equalsIgnoreCase(tipoCertificado)) { cert = new X509CertA3(login,senha); }
		else if ("MsCapi".equalsIgnoreCase(tipoCertificado)) { cert = new X509CertMsCapi(login,senha); }
		else if ("WSSE".equalsIgnoreCase(tipoCertificado)) { cert = new X509CertWSSE(login,senha); }
		else if ("SENHA".equalsIgnoreCase(tipoCertificado)) { cert = new X509CertPLAIN(login,senha); }
		if (cert != null)
		{
			// Each new certificate gets this trust store with a null password;
			// l2sNFSeDefinirTrustStore can replace it later.
			cert.setTrustStore("", null);
			Conector conn = new Conector(id, isProducao, municipio);
			// The credentials are stored as parameters under the same names on both the connector
			// and its certificate.
			conn.setParam("login", login);
			conn.setParam("password", senha);
			conn.setCert(cert);
			cert.setParam("login", login);
			cert.setParam("password", senha);
			// Registration happens after the certificate is attached, so a handle resolved by key
			// or by null already has its certificate.
			_ultimoConector = conn.toString();
			_conectores.put(_ultimoConector, conn);
			return conn;
		}
		else throw new L2Exception("NFS-e: Tipo de conector n\ufffdo suportado: "+tipoCertificado);
	}
	/**
	 * getConector runs outside the try, so a bad handle throws. Once the handle is resolved, any
	 * failure while reading the certificate stops the filling early. The map then holds the
	 * entries already added plus ERRO with the exception message. The version and Java values come
	 * last, so they are missing whenever a certificate accessor fails.
	 */
	public static Map<String, Object> l2sNFSeCertificadoObterDados(Object hConector) throws L2Exception, XPathException, IOException
	{
		Map<String, Object> ret = new TreeMap<String, Object>();
		Conector conn = getConector(hConector);
		try
		{
			ret.put("DATA_INICIO",conn.getCert().getStartDate());
			ret.put("DATA_VENCIMENTO",conn.getCert().getExpirationDate());
			ret.put("DOCUMENTO",conn.getCert().getCPFCNPJ());
			ret.put("LOCALIDADE",conn.getCert().getLocality());
			ret.put("",conn.getCert().getProvince());
			ret.put("NOME",conn.getCert().getCommonName());
			ret.put("NFSE_PADRAO",conn.getMunicipioPadrao());
			ret.put("API-VERSAO",VERSAO);
			ret.put("API-DATA-COMPILACAO",COMPILE_DATE);
			ret.put("JAVA-VERSAO",JAVA_VERSAO);
		}
		catch (Exception e)
		{
			ret.put("ERRO",e.getMessage());
		}
		return ret;
	}
	/**
	 * Replaces the trust store that l2sNFSeInitConector set on this connector's certificate.
	 */
	public static void l2sNFSeDefinirTrustStore(Object hConector, String trustStore, String trustStorePassword) throws L2Exception, XPathException, IOException
	{
		getConector(hConector).getCert().setTrustStore(trustStore, trustStorePassword);
	}
	/**
	 * The provider data is kept on the connector, so the handle may be any form that getConector
	 * accepts.
	 */
	public static void l2sNFSePrestadorDefinirNomeCnpj(Object hConector, String prestadorRazaoSocial, String prestadorCNPJCPF) throws L2Exception, XPathException, IOException
	{
		Conector conn = getConector(hConector);
		conn.setRazaoSocial(prestadorRazaoSocial);
		conn.setDocumento(prestadorCNPJCPF);
	}
	/**
	 * Boxes the number so that the Object overload below handles it through its Number branch.
	 */
	public static LoteRPS l2sNFSeCriarLote(Object hConector, int numeroLote) throws Exception
	{
		return l2sNFSeCriarLote(hConector, new Integer(numeroLote));
	}
	/**
	 * A String with '>' after its first character is taken as a ready lot XML: "<Lote>..." has '>'
	 * at index 5 and becomes a LoteRPSXML. Anything else is read as a lot number. Integer 15 and
	 * "15" both call newLote(15), a Double 3.9 truncates to 3, and a non-numeric string throws
	 * NumberFormatException.
	 */
	public static LoteRPS l2sNFSeCriarLote(Object hConector, Object numeroLoteOuXmlLote) throws Exception
	{
		Conector conn = getConector(hConector);
		if (numeroLoteOuXmlLote instanceof String)
		{
			String xml = (String) numeroLoteOuXmlLote;
			if (xml.indexOf(">") > 0) return new LoteRPSXML(conn, xml);
		}
		int n;
		if (numeroLoteOuXmlLote instanceof Number) n = ((Number) numeroLoteOuXmlLote).intValue();
		else n = Integer.parseInt(String.valueOf(numeroLoteOuXmlLote));
		return conn.newLote(n);
	}
	/**
	 * Signs the XML before wrapping it in LoteRPSXML. assinar may be one element name as a String,
	 * or a List of names signed in list order, each signature applied to the XML produced by the
	 * one before. A null assinar, or any other type, leaves the XML unsigned. A null encoding
	 * falls back to the municipality's XML encoding, and a null usarIdNoItemAssinado falls back to
	 * the municipality's setting for that element name.
	 */
	public static LoteRPS l2sNFSeCriarLoteXML(Object hConector, String xml, Object assinar, String xmlEncoding, Boolean usarIdNoItemAssinado) throws Exception
	{
		Conector conn = getConector(hConector);
		if (assinar != null)
		{
			X509Cert c = conn.getCert();
			if (assinar instanceof List<?>) for (Object o : (List<?>) assinar)
			{
				String ass = String.valueOf(o);
				xml = c.signXML(xml, xmlEncoding == null ? conn.getMunicipio().getXMLEncoding() : xmlEncoding, ass, usarIdNoItemAssinado == null ? conn.getMunicipio().getIncludeSigantureId(ass) : usarIdNoItemAssinado.booleanValue());
			}
			else if (assinar instanceof String)
			{
				String ass = String.valueOf(assinar);
				xml = c.signXML(xml, xmlEncoding == null ? conn.getMunicipio().getXMLEncoding() : xmlEncoding, ass, usarIdNoItemAssinado == null ? conn.getMunicipio().getIncludeSigantureId(ass) : usarIdNoItemAssinado.booleanValue());
			}
		}
		return new LoteRPSXML(conn, xml);
	}
	/**
	 * The handle may be the lot or an RPS of it, since getLoteRPS walks from an RPS up to its lot.
	 * The new RPS is returned as the handle for the RPS setters.
	 */
	public static RPS l2sNFSeAdicionarRPS(Object hConector, int rpsNumero, String rpsSerie, int rpsTipo) throws L2Exception
	{
		return getLoteRPS(hConector).novoRPS(rpsNumero, rpsSerie, rpsTipo);
	}
	/**
	 * Applies to the lot, so passing an RPS handle affects its whole lot.
	 */
	public static void l2sNFSePrestadorOptanteSIMPLES(Object hConector, Date prestadorDataOptanteSimples, double prestadorValorOptanteSimples, String prestadorMotivoMEI)
	{
		getLoteRPS(hConector).setOptanteSIMPLES(prestadorDataOptanteSimples, prestadorValorOptanteSimples, prestadorMotivoMEI);
	}
	/**
	 * As with every RPS setter here, the handle must be the RPS returned by l2sNFSeAdicionarRPS.
	 * getRPS only casts, so a connector or lot handle throws ClassCastException.
	 */
	public static void l2sNFSeRPSDadosBasicos(Object hConector, Date rpsEmissao, int rpsNaturezaOperacao, int rpsRegimeEspecialTributacao, boolean rpsOptanteSimplesNacional, boolean rpsIncentivadorCultural, int rpsStatus) throws Exception
	{
		getRPS(hConector).setDadosBasicos(rpsEmissao, rpsNaturezaOperacao, rpsRegimeEspecialTributacao, rpsOptanteSimplesNacional, rpsIncentivadorCultural, rpsStatus);
	}
	public static void l2sNFSeRPSDadosConstrucaoCivil(Object hConector, String rpsCodigoObra, String rpsArt) throws Exception
	{
		getRPS(hConector).setDadosConstrucaoCivil(rpsCodigoObra, rpsArt);
	}
	public static void l2sNFSeRPSDadosRPSSubstituido(Object hConector, int rpsNumero, String rpsSerie, int rpsTipo) throws Exception
	{
		getRPS(hConector).setRPSSubstituido(rpsNumero, rpsSerie, rpsTipo);
	}
	public static void l2sNFSeRPSsetAliquotas(Object hConector, double rpsAliquotaISS, double rpsAliquotaPis, double rpsAliquotaCofins, double rpsAliquotaINSS, double rpsAliquotaIR, double rpsAliquotaCSLL)
	{
		getRPS(hConector).setAliquotas(rpsAliquotaISS, rpsAliquotaPis, rpsAliquotaCofins, rpsAliquotaINSS, rpsAliquotaIR, rpsAliquotaCSLL);
	}
	/**
	 * The retained ISS argument is derived from the flag. With valorISS 50.0 and rpsIssRetido
	 * true, both ISS arguments get 50.0; with false, the retained one gets 0.0.
	 */
	public static void l2sNFSeRPSValoresTotais(Object hConector, double valorServicos, double valorDeducoes, double valorPis, double valorCofins, double valorInss, double valorIr, double valorCsll, boolean rpsIssRetido, double valorISS, double valorOutrasRetencoes, double valorBaseCalculo, double valorLiquidoNfse, double descontoIncondicionado, double descontoCondicionado) throws Exception
	{
		getRPS(hConector).setValoresTotais(valorServicos, valorDeducoes, valorPis, valorCofins, valorInss, valorIr, valorCsll, rpsIssRetido, valorISS, rpsIssRetido ? valorISS : 0.0, valorOutrasRetencoes, valorBaseCalculo, valorLiquidoNfse, descontoIncondicionado, descontoCondicionado);
	}
	/**
	 * Turns municipality codes given as strings into IBGE numbers before delegating. "999" is kept
	 * as 999 without any lookup, and null or empty gives 0. Any other value goes through
	 * Municipio.getCodIBGE, and a null result leaves 0. The incidence code follows the same rules
	 * and also maps "0" to 0 without a lookup.
	 */
	public static void l2sNFSeRPSDadosServico(Object hConector, String rpsItemLista, String rpsCNAE, String rpsCodigoTributacao, String rpsDiscriminacao, String rpsCodigoMunicipioString, String municipioIncidencia) throws Exception
	{
		int rpsCodigoMunicipio = 0;
		if ("999".equals(rpsCodigoMunicipioString)) rpsCodigoMunicipio = 999;
		else if (!StrUtils.isNullOrEmpty(rpsCodigoMunicipioString)) { String s = Municipio.getCodIBGE(rpsCodigoMunicipioString, null); if (s != null) rpsCodigoMunicipio = Integer.parseInt(s); }
		Long municipioIBGEIncidencia = 0L;
		if ("999".equals(municipioIncidencia)) municipioIBGEIncidencia = 999L;
		else if (!StrUtils.isNullOrEmpty(municipioIncidencia) && !"0".equals(municipioIncidencia)) { String s = Municipio.getCodIBGE(municipioIncidencia, null); if (s != null) municipioIBGEIncidencia = Long.parseLong(s); }
		l2sNFSeRPSDadosServico(hConector, rpsItemLista, rpsCNAE, rpsCodigoTributacao, rpsDiscriminacao, rpsCodigoMunicipio, municipioIBGEIncidencia);
	}
	
	/**
	 * Unlike the overload above, this one has no case for 999 or empty. A lookup that returns null
	 * reaches Integer.parseInt(null) and throws NumberFormatException. Incidence is sent as 0.
	 */
	public static void l2sNFSeRPSDadosServico(Object hConector, String rpsItemLista, String rpsCNAE, String rpsCodigoTributacao, String rpsDiscriminacao, String rpsCodigoMunicipioString) throws Exception
	{
		int rpsCodigoMunicipio = Integer.parseInt(Municipio.getCodIBGE(rpsCodigoMunicipioString, null));
		l2sNFSeRPSDadosServico(hConector, rpsItemLista, rpsCNAE, rpsCodigoTributacao, rpsDiscriminacao, rpsCodigoMunicipio, 0L);
	}
	/**
	 * Takes the IBGE code as given and sets the incidence to 0.
	 */
	public static void l2sNFSeRPSDadosServico(Object hConector, String rpsItemLista, String rpsCNAE, String rpsCodigoTributacao, String rpsDiscriminacao, int rpsCodigoMunicipio) throws Exception
	{
		l2sNFSeRPSDadosServico(hConector, rpsItemLista, rpsCNAE, rpsCodigoTributacao, rpsDiscriminacao, rpsCodigoMunicipio, 0L);
	}
	/**
	 * Every overload ends here. A null incidence becomes 0, and the Long is narrowed with
	 * intValue.
	 */
	public static void l2sNFSeRPSDadosServico(Object hConector, String rpsItemLista, String rpsCNAE, String rpsCodigoTributacao, String rpsDiscriminacao, int rpsCodigoMunicipio, Long exportacaoLocalIncidencia) throws Exception
	{
		getRPS(hConector).setDadosServico(rpsItemLista, rpsCNAE, rpsCodigoTributacao, rpsDiscriminacao, rpsCodigoMunicipio, exportacaoLocalIncidencia == null ? 0 : exportacaoLocalIncidencia.intValue());
	}
	public static void l2sNFSeRPSadicionarItemServico(Object hConector, String rpsItemDescricao, double quantidade, double valorUnitario, double valor_descontoCondicional)
	{
		getRPS(hConector).adicionarItem(rpsItemDescricao, quantidade, valorUnitario, valor_descontoCondicional);
	}
	public static void l2sNFSeRPSenderecoPrestacao(Object hConector, String rpsEndPrestTipoLogradouro, String rpsEndPrestLogradouro, String rpsEndPrestNumero, String rpsEndPrestComplemento, String rpsEndPrestBairro, String rpsEndPrestCep, String rpsEndPrestCodigoMunicipio, String rpsEndPrestUF, String rpsEndPrestCodigoPais) throws L2Exception
	{
		getRPS(hConector).setEnderecoPrestacao(rpsEndPrestTipoLogradouro, rpsEndPrestLogradouro, rpsEndPrestNumero, rpsEndPrestComplemento, rpsEndPrestBairro, rpsEndPrestCep, rpsEndPrestCodigoMunicipio, rpsEndPrestUF, rpsEndPrestCodigoPais);
	}
	public static void l2sNFSeRPSidentificacaoTomador(Object hConector, String rpsTipoCPFouCNPJ, String rpsCPFouCNPJ, String rpsInscricaoMunicipal, String rpsTomadorMotivoInscrMunicipal, String rpsTomadorInscrEstadual)
	{
		getRPS(hConector).setIdentificacaoTomador(rpsTipoCPFouCNPJ, rpsCPFouCNPJ, rpsInscricaoMunicipal, rpsTomadorMotivoInscrMunicipal, rpsTomadorInscrEstadual);
	}
	public static void l2sNFSeRPSenderecoTomador(Object hConector, String rpsTomadorTipoLogradouro, String rpsTomadorLogradouro, String rpsTomadorNumero, String rpsTomadorComplemento, String rpsTomadorBairro, String rpsTomadorCep, String rpsTomadorCodigoMunicipio, String rpsTomadorUF, String paisCodigo, String rpsTomadorEmail, String rpsTomadorTelefone)
	{
		getRPS(hConector).setEnderecoTomador(rpsTomadorTipoLogradouro, rpsTomadorLogradouro, rpsTomadorNumero, rpsTomadorComplemento, rpsTomadorBairro, rpsTomadorCep, rpsTomadorCodigoMunicipio, rpsTomadorUF, paisCodigo, rpsTomadorEmail, rpsTomadorTelefone);
	}
	/**
	 * Fields this overload does not take go to setDadosTomador as null. The telephone is passed
	 * before the complement, which differs from the order of this method's parameters.
	 */
	public static void l2sNFSeRPSdadosTomador(Object hConector, String rpsTipoCPFouCNPJ, String rpsCPFouCNPJ, String rpsInscricaoMunicipal, String rpsTomadorInscrEstadual, String rpsRazaoSocialOuNome, String rpsEndPrestTipoLogradouro, String rpsEndPrestNumero, String rpsEndPrestComplemento, String rpsEndPrestBairro, String rpsEndPrestTelefone, String rpsEndPrestCep, String rpsEndPrestUF) throws Exception
	{
		getRPS(hConector).setDadosTomador(rpsTipoCPFouCNPJ, rpsCPFouCNPJ, null, null, null, rpsInscricaoMunicipal, rpsTomadorInscrEstadual, rpsRazaoSocialOuNome, rpsEndPrestTipoLogradouro, rpsEndPrestNumero, rpsEndPrestTelefone, rpsEndPrestComplemento, rpsEndPrestBairro, null, rpsEndPrestCep, rpsEndPrestUF);
	}
	/**
	 * Same as the overload above, but also passes the passport id and the foreign document into
	 * their slots.
	 */
	public static void l2sNFSeRPSdadosTomador(Object hConector, String rpsTipoCPFouCNPJ, String rpsCPFouCNPJ, String rpsInscricaoMunicipal, String rpsTomadorInscrEstadual, String rpsRazaoSocialOuNome, String rpsEndPrestTipoLogradouro, String rpsEndPrestNumero, String rpsEndPrestComplemento, String rpsEndPrestBairro, String rpsEndPrestTelefone, String rpsEndPrestCep, String rpsEndPrestUF, String passaporteId, String documentoEstrangeiro) throws Exception
	{
		getRPS(hConector).setDadosTomador(rpsTipoCPFouCNPJ, rpsCPFouCNPJ, null, passaporteId, documentoEstrangeiro, rpsInscricaoMunicipal, rpsTomadorInscrEstadual, rpsRazaoSocialOuNome, rpsEndPrestTipoLogradouro, rpsEndPrestNumero, rpsEndPrestTelefone, rpsEndPrestComplemento, rpsEndPrestBairro, null, rpsEndPrestCep, rpsEndPrestUF);
	}
	public static void l2sNFSeRPSInformacoesComplementares(Object hConector, String informacoesComplementares)
	{
		getRPS(hConector).setInformacoesComplementares(informacoesComplementares);
	}
	public static String l2sNFSeRPSobterXML(Object hConector) throws Exception
	{
		return getRPS(hConector).getXML();
	}
	/**
	 * The lot XML is refused only when the municipality's IBGE code has no license and the
	 * municipality is in production. Otherwise the XML is built, signed or not according to
	 * useSignature.
	 */
	public static String l2sNFSeLoteRPSobterXML(Object hConector, boolean useSignature) throws Exception
	{
		LoteRPS h = getLoteRPS(hConector);
		if (!Authorization.hasAuth("", String.valueOf(h.getConector().getMunicipio().getCodIBGE()), "")) {
			if (h.getConector().getMunicipio().getAmbienteProducao()) throw new L2Exception("O municipio não foi licenciado. Entre em contato com a Fornecedora para adquirir uma licença. (HTTP://www.fornecedora.example/)");
		}
		return h.getXML(useSignature);
	}
	/**
	 * Resolves the connector from the handle and returns what NFSeProcessador produces for the
	 * given reply or protocol.
	 */
	public static Object l2sNFSeProcessarLoteRPS(Object hConector, Object respostaServerOuProtocol, boolean isProducao, NFSeResultCallback callback) throws Exception
	{
		Conector c = getConector(hConector);
		NFSeProcessador p = new NFSeProcessador(c, respostaServerOuProtocol);
		return p.getResultado(true);
	}
	/**
	 * Accepts a lot or an RPS handle and sends the whole lot through the lot's own connector.
	 */
	public static String l2sNFSeEnviarLoteRPS(Object hConector) throws Exception
	{
		LoteRPS h = getLoteRPS(hConector);
		return h.getConector().enviarLote(h);
	}
	public static String l2sNFSeConsultarRPS(Object hConector, int rpsNumero, String rpsSerie, int rpsTipo) throws Exception
	{
		return getConector(hConector).consultaRPS(rpsNumero, rpsSerie, rpsTipo);
	}
	
	/**
	 * Returns the parsed reply as a key/value map. Blank input throws before the handle is
	 * resolved, and a bad handle also throws because getConector runs outside the try. Any later
	 * failure, including one in the last retry below, yields an error map instead of an exception.
	 */
	public static Map<String, Object> l2sNFSeProcessarRespostaServidor(Object hConector, String xmlRespostaServidor) throws Exception
	{
		if (StrUtils.isNullOrEmpty(xmlRespostaServidor)) throw new L2Exception("O XML informado est\ufffd vazio. \ufffd necess\ufffdrio informar um XML de resposta retornado pelo servidor.");
		Conector c = getConector(hConector);
		try
		{
			xmlRespostaServidor = xmlRespostaServidor.trim();
			Map<String, Object> rmap;
			// on failure, retry declaring ISO-8859-1 encoding, then once more with the final replacement
			try
			{
				rmap = c.processarRespostaServidor(xmlRespostaServidor);
			}
			catch (Exception e)
			{
				try
				{
					rmap = c.processarRespostaServidor(xmlRespostaServidor.replace("encoding=\"UTF-8\"", "encoding=\"ISO-8859-1\""));
				}
				catch (Exception e2)
				{
					rmap = c.processarRespostaServidor(xmlRespostaServidor.replaceAll("", ""));
				}
			}
			// When only the older QTD_ count key is present, it is copied to the MENSAGENS_ name;
			// an existing MENSAGENS_ key is kept.
			if (!rmap.containsKey("MENSAGENS_QTD") && rmap.containsKey("QTD_MENSAGENS")) rmap.put("MENSAGENS_QTD", rmap.get("QTD_MENSAGENS"));
			if (!rmap.containsKey("MENSAGENS_ERRO_QTD") && rmap.containsKey("QTD_MENSAGENS_ERRO")) rmap.put("MENSAGENS_ERRO_QTD", rmap.get("QTD_MENSAGENS_ERRO"));
			if (!rmap.containsKey("MENSAGENS_ALERTA_QTD") && rmap.containsKey("QTD_MENSAGENS_ALERTA")) rmap.put("MENSAGENS_ALERTA_QTD", rmap.get("QTD_MENSAGENS_ALERTA"));
			if (!rmap.containsKey("") && rmap.containsKey("")) rmap.put("", rmap.get(""));
			return rmap;
		}
		catch (Exception e)
		{
			Map<String, Object> map = new TreeMap<String, Object>();
			map.put("MSG1_CODIGO","XML-ERRO");
			map.put("MSG1_MENSAGEM","Erro no processamento da resposta do servidor");
			map.put("MSG1_CORRECAO",xmlRespostaServidor);
			map.put("MENSAGENS_QTD", 1);
			map.put("QTD_MENSAGENS", 1);
			map.put("MENSAGENS_ERRO_QTD", 1);
			map.put("MENSAGENS_ALERTA_QTD", 0);
			map.put("ERRO_DESCRICAO", e.getMessage());
			map.put("ERRO_CLASSE", e.getClass().getSimpleName());
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			map.put("ERRO_CALLSTACK", sw.toString());
			return map;
		}
	}
	/**
	 * xmlRespostaServidor may be a map already returned by l2sNFSeProcessarRespostaServidor, or
	 * the raw reply string, which is parsed first. Each note's XML is read from the keys "1_XML"
	 * up to the count; a count of 2 reads "1_XML" and "2_XML". The municipality turns each into a
	 * data map, and all of them go into one PDF in a temporary file under caminhoDestino, whose
	 * absolute path is returned.
	 */
	@SuppressWarnings("unchecked")
	public static String l2sNFSeGerarPDF(Object hConector, Object xmlRespostaServidor, Map<String, Object> parametros, String caminhoDestino) throws Exception
	{
		Map<String, Object> map;
		if (xmlRespostaServidor instanceof Map<?, ?>) map = (Map<String, Object>) xmlRespostaServidor;
		else map = l2sNFSeProcessarRespostaServidor(hConector, (String) xmlRespostaServidor);
		Conector c = getConector(hConector);
		int qte = (Integer) map.get("");
		List<Map<String, Object>> notas = new ArrayList<Map<String, Object>>();
		for (int i=1;i<=qte;i++)
		{
			String xml = (String)map.get(i+"_XML");
			Map<String, Object> n = c.getMunicipio().processarDadosNFSe(xml);
			notas.add(n);
		}
		File pdf = FileUtils.getTempFile(caminhoDestino, "l2s_nfse_", ".pdf");
		Map<String, Object> map_param = new TreeMap<String, Object>();
		map_param.put("NOTA_TITULO","PREFEITURA MUNICIPAL DO SALVADOR");
		map_param.put("NOTA_SUBTITULO","SECRETARIA MUNICIPAL DA FAZENDA");
		map_param.put("NOTA_SUBTITULO2","NOTA FISCAL DE SERVI\ufffdOS ELETR\ufffdNICA - Nota Salvador");
		// Caller parameters are added after the default headings, so a caller value with the same
		// key overrides the default.
		if (parametros != null) map_param.putAll(parametros);
		JasperPort.buildPDF(notas, "", pdf, map_param);
		return pdf.getAbsolutePath();
	}
	public static String l2sNFSeConsultarSituacaoLoteRPS(Object hConector, String protocolo) throws Exception
	{
		return getConector(hConector).consultaSituacaoLoteRPS(protocolo);
	}
	public static String l2sNFSeConsultarLoteRPS(Object hConector, String protocolo) throws Exception
	{
		return getConector(hConector).consultaLoteRPS(protocolo);
	}
	public static String l2sNFSeCancelarNFSeComMotivo(Object hConector, String notaFiscalNumero, String codigoVerificacao, String motivoCancelamento) throws Exception
	{
		return getConector(hConector).cancelarNFSe(notaFiscalNumero, codigoVerificacao, motivoCancelamento);
	}
	/**
	 * Despite the parameter name, the argument is cast to a Map of properties, so a plain note
	 * number throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public static String l2sNFSeCancelarNFSeRPS(Object hConector, Object notaFiscalNumeroOuMapaPropriedades) throws Exception
	{
		return getConector(hConector).cancelarNFSe((Map<String, Object>) notaFiscalNumeroOuMapaPropriedades);
	}
	public static void l2sNFSeDefinirParametro(Object hConector, String pParam, Object pValor) throws L2Exception, XPathException, IOException
	{
		getConector(hConector).setParam(pParam, pValor);
	}
	/**
	 * Only RPS handles are accepted; null and any other type throw L2Exception.
	 */
	public static void l2sNFSeDefinirValorItem(Object hElement, String valorNome, Object valor) throws L2Exception, XPathException, IOException
	{
		if (hElement == null) throw new L2Exception("Tipo de elemento n\ufffdo pode ser NULO.");
		else if (hElement instanceof RPS)
		{
			getRPS(hElement).setValorItem(valorNome, valor);
		}
		else throw new L2Exception("Tipo de elemento n\ufffdo suportado.");
	}
	
	/**
	 * A plain cast with no lookup: a null handle returns null, and any handle that is not an RPS
	 * throws ClassCastException.
	 */
	private static RPS getRPS(Object hConector)
	{
		return (RPS) hConector;
	}
	/**
	 * An RPS handle yields its lot. Anything else is cast, so a connector handle throws
	 * ClassCastException.
	 */
	private static LoteRPS getLoteRPS(Object hConector)
	{
		if (hConector instanceof RPS) return ((RPS) hConector).getLote();
		return (LoteRPS) hConector;
	}
	/**
	 * Checks in this order: null, the connector itself, a lot's connector, an RPS's lot connector,
	 * and last String.valueOf(handle) as a registry key, such as the toString() of a connector
	 * created earlier. A key that is not in the registry throws L2Exception.
	 */
	private static Conector getConector(Object hConector) throws L2Exception, XPathException, IOException
	{
		// without a handle, fall back to the most recently created connector
		if (hConector == null)
		{
			if (_ultimoConector != null && _conectores.containsKey(_ultimoConector)) return _conectores.get(_ultimoConector);
			else throw new L2Exception("NFS-e: Informe o conector, ou crie um conector antes de chamar os m\ufffdtodos de comunica\ufffd\ufffdo ou assinatura.");
		}
		else if (hConector instanceof Conector)
		{
			return (Conector) hConector;
		}
		else if (hConector instanceof LoteRPS) return ((LoteRPS) hConector).getConector();
		else if (hConector instanceof RPS) return ((RPS) hConector).getLote().getConector();
		else
		if (_conectores.containsKey(String.valueOf(hConector))) return _conectores.get(String.valueOf(hConector));
		else throw new L2Exception("NFS-e: Informe o conector");
	}
	/**
	 * Sends a caller-built SOAP envelope through the connector's certificate, without any lot or
	 * RPS handling.
	 */
	public static String l2sNFSeHttpCallServer(Object hConector, String endPoint, String soapEnvelop, String encoding, String soapVersion, String soapAction) throws Exception
	{
		return getConector(hConector).getCert().callService(endPoint, soapEnvelop, encoding, soapVersion, soapAction);
	}
	/**
	 * File operations go straight to the connector and return its result maps.
	 */
	public static Map<String, Object> l2sNFSeEnviarArquivo(Object hConector, String nomeArquivo, boolean gerarZip, String base64) throws Exception
	{
		return getConector(hConector).enviarArquivo(nomeArquivo, gerarZip, base64);
	}
	public static Map<String, Object> l2sNFSeListarArquivos(Object hConector, Date dataInicial, String situacao) throws Exception
	{
		return getConector(hConector).listarArquivos(dataInicial, situacao);
	}
	public static Map<String, Object> l2sNFSeBaixarArquivo(Object hConector, String protocolo) throws Exception
	{
		return getConector(hConector).baixarArquivo(protocolo);
	}
	/**
	 * Passes an IBS/CBS XML fragment to the RPS; the handle must be an RPS.
	 */
	public static void l2sNFSeAdicionarTagIBSCBS(Object hConector, String xml) throws Exception
	{
		getRPS(hConector).setIBSCBS(xml);
	}
	
}
