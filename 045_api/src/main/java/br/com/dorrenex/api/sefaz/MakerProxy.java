/*
 * Static entry points that take an opaque connector handle and resolve it to a SEFAZConector
 * through getConector. Each then either forwards a request to the NF-e, CT-e or MDF-e service
 * object owned by that connector, or builds the request XML by string concatenation. The usual
 * order is l2sSEFAZInitConector first, then the optional parameter, version, service-type and
 * issuer setters, then XML building, signing and the service call. Most builders read the
 * environment, UF code and CPF/CNPJ from the connector, so those must be set before building.
 * Licence checks run mainly when the environment is 1, which the code maps from producao. Two
 * static fields are shared by every caller: the last NF-e version set and the last configured
 * printer.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.icp.CRLCertificateVerifier;
import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.icp.X509CertA3;
import br.com.dorrenex.api.icp.X509CertMsCapi;
import br.com.dorrenex.api.icp.X509CertParts;
import br.com.dorrenex.api.sefaz.cte.CTe;
import br.com.dorrenex.api.sefaz.impressao.DirectPrinterInterface;
import br.com.dorrenex.api.sefaz.impressao.ImprimirDANFE;
import br.com.dorrenex.api.sefaz.impressao.ImprimirDANFETexto;
import br.com.dorrenex.api.sefaz.impressao.PrinterFactory;
import br.com.dorrenex.api.sefaz.mdfe.MDFe;
import br.com.dorrenex.api.sefaz.nfe.NFeAbs;
import br.com.dorrenex.api.sefaz.utils.BRUtils;
import br.com.dorrenex.api.sefaz.utils.Utils;
import br.com.dorrenex.api.sefaz.utils.XMLUtil;
import br.com.dorrenex.api.sefaz.xml.DataFormatUtils;
import br.com.dorrenex.api.sefaz.xml.NFeXMLBuilder;
import br.com.dorrenex.api.sefaz.xml.XMLBuilderIntf;
import br.com.dorrenex.api.sefaz.xml.XMLValidator;
import br.com.dorrenex.api.sefaz.xml.XmlDistribuicao;
import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.File;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathException;

public class MakerProxy 
extends AbsMakerProxy 
{
	/**
	 * Process-wide, not per connector. l2sSEFAZConectorDefinirVersao overwrites it on every
	 * successful call, and the connector-less l2sSEFAZXmlInutilizarNFe overload reads it. That
	 * overload therefore follows whichever connector had its version set last, or "4.00" if none
	 * did.
	 */
	private static String _ultimaVersao = "4.00";
	
	/**
	 * Printer remembered by l2sSEFAZImpressaoConfiguraImpressora. l2sSEFAZImprimirDANFE uses it
	 * when the caller passes no DirectPrinterInterface. It stays null until a printer is
	 * configured.
	 */
	public static Object _ultimaImpressora = null;

	/**
	 * Builds a connector from a UF, an environment flag and one of three certificate kinds: "A1",
	 * "A3" or "MsCapi", compared ignoring case. Any other kind, null included, leaves c null and
	 * ends in the "not supported" exception at the bottom. That happens after the UF check has
	 * already passed.
	 */
	public static final Object l2sSEFAZInitConector( String uf, boolean producao, String tipoConector, String fileOrURL, String senha)
	throws Exception
	{
		// The literal text "null", in any letter case, is rejected the same way as a null or empty
		// UF.
		if(StrUtils.isNullOrEmpty(uf) || "null".equalsIgnoreCase( uf))
		{
			throw new L2Exception("A UF deve ser informada com uma sigla da Unidade da Federação de destino (EX: BA, RJ, SP, DF, ...).");
		}
		
		X509Cert c = null;
		
		if("A1".equalsIgnoreCase( tipoConector))
		{
			// In production the licence goes through checkAuth. In other environments hasAuth is
			// called and its boolean is discarded, so this method does not stop a non-production
			// connector on licence grounds. The A3 and MsCapi branches below follow the same rule
			// with their own licence names.
			if(producao)
			{
				Authorization.checkAuth("SEFAZ-A1", BUILD_DATE);
			}
			else
			{
				Authorization.hasAuth("SEFAZ-A1", BUILD_DATE);
			}
			c = new X509CertA1(fileOrURL, senha);
		}
		else if("A3".equalsIgnoreCase( tipoConector))
		{
			if(producao)
			{
				Authorization.checkAuth("SEFAZ-A3", BUILD_DATE);
			}
			else
			{
				Authorization.hasAuth("SEFAZ-A3", BUILD_DATE);
			}
			c = new X509CertA3(fileOrURL, senha);
		}
		else if("MsCapi".equalsIgnoreCase( tipoConector))
		{
			if(producao)
			{
				Authorization.checkAuth("SEFAZ-MSCAPI", BUILD_DATE);
			}
			else
			{
				Authorization.hasAuth("SEFAZ-MSCAPI", BUILD_DATE);
			}
			c = new X509CertMsCapi(fileOrURL, senha);
		}
		
		if(c != null)
		{
			// The environment code follows producao: true gives 1 and false gives 2. The builders
			// in this class later write this value into tpAmb.
			SEFAZConector conn = new SEFAZConector(uf, producao ? 1 : 2);
			// The trust store is set to "ICPBR" with no password before the certificate is
			// attached, so every new connector starts with that store.
			// l2sSEFAZConectorDefinirTrustStore can replace it later.
			c.setTrustStore( "ICPBR", null);
			conn.setCert(c);
			
			// An empty certificate path skips reading the document from the certificate. The
			// CPF/CNPJ can still be supplied through l2sSEFAZDefinirDocEmissor.
			if(!StrUtils.isNullOrEmpty(fileOrURL))
			{
				// Carrega o CPF ou CNPJ do certificado
				conn.getCert().getCPFCNPJ( true);
			}
			// The service type starts as "NFE". l2sSEFAZConectorDefinirTipoServico changes it
			// later.
			conn.setTipoServico("NFE");
			return conn;
		}
		
		throw new L2Exception("Tipo de conector não suportado: '" + tipoConector + "'");
	}

	/**
	 * Stores an arbitrary named parameter on the connector. For example, l2sSEFAZCCeXML reads
	 * "TIMEZONE" back through getParametro.
	 */
	public static final void l2sSEFAZConectorDefinirParametro( Object conector, String paramId, Object paramValor)
	throws Exception
	{
		getConector( conector).setParametro( paramId, paramValor);
	}
	
	public static final void l2sSEFAZConectorDefinirVersao( Object conector, String version)
	throws Exception
	{
		// Both an empty string and the text "null" are refused before the connector is touched. In
		// that case _ultimaVersao keeps its previous value.
		if("null".equalsIgnoreCase( version) || StrUtils.isNullOrEmpty( version))
		{
			throw new L2Exception("Versão não pode ser NULO ou vazia.");
		}
		getConector( conector).setVersao( version);
		// The shared field is updated after the connector. If setVersao throws, the field
		// therefore stays unchanged.
		_ultimaVersao = version;
	}

	public static final void l2sSEFAZConectorDefinirTipoServico( Object conector, String tipoServico)
	throws Exception
	{
		SEFAZConector conn = getConector(conector);
		// Hyphens are removed and the text is upper-cased with Locale.US, so "ct-e" becomes "CTE".
		// The fixed locale keeps the upper-casing independent of the JVM default locale. A null
		// tipoServico throws NullPointerException here.
		tipoServico = tipoServico.replaceAll("-", "").toUpperCase( Locale.US);
		if(DEBUG)
		{
			System.out.println("l2sSEFAZConectorDefinirTipoServico: " + tipoServico);
		}
		conn.setTipoServico( tipoServico);
	}

	/**
	 * Overrides the issuer identity on the connector. The CPF/CNPJ set here is what later builders
	 * read through getCPFCNPJ. The same connector object is returned to the caller.
	 */
	public static Object l2sSEFAZDefinirDocEmissor( Object conector, String cpfOuCnpj, String inscricaoEstadual, String nome)
	throws L2Exception, XPathException, IOException
	{
		SEFAZConector conn = getConector( conector);
		conn.setNome( nome);
		conn.setInscEstadual( inscricaoEstadual);
		conn.setCpfCnpj( cpfOuCnpj);
		return conn;
	}

	/**
	 * Checks the connector's certificate against revocation lists as of dataUTC. The call proceeds
	 * if any one of the three certificate licences is held.
	 */
	public static Map<String, Object> l2sSEFAZCertificadoVerificarRevogacao( Object conector, Date dataUTC)
	throws Exception
	{
		checkAuths("SEFAZ-A1", "SEFAZ-A3", "SEFAZ-MSCAPI");
	
		CRLCertificateVerifier vCert = new CRLCertificateVerifier();
		
		X509CertParts parts = SEFAZConector.getConector( conector).getCert().loadCertificateInfos();
		
		X509Certificate xCert = parts.getCertificate();
		
		List<X509Certificate> cadeiaCertificados = new ArrayList<X509Certificate>();
		Certificate[] certs = parts.getCertificateChain();
		
		int certsLen = certs.length;
		// The chain is rebuilt without the end-entity certificate. Every chain entry whose serial
		// number equals the leaf's serial is skipped, so only the issuers reach the verifier. The
		// comparison uses the serial number alone, not the issuer name.
		for(int i = 0; i < certsLen; i++)
		{
			X509Certificate cadeiaCert = (X509Certificate) certs[i];
			if(!cadeiaCert.getSerialNumber().equals(xCert.getSerialNumber()))
			{
				cadeiaCertificados.add( cadeiaCert);
			}
		}
		return vCert.validate( xCert, cadeiaCertificados, dataUTC);
	}

	public static Map<String, Object> l2sSEFAZgetInfos( Object conector)
	throws L2Exception, XPathException, IOException
	{
		// The TreeMap returns its keys in sorted order.
		Map<String, Object> dados = new TreeMap<String, Object>();
		dados.put("ESTATISTICAS", getConector( conector).getStats());
		dados.put("API_VERSAO", "3.1.12");
		dados.put("API_DATA_COMPILACAO", AbsMakerProxy.BUILD_DATE);
		return dados;
	}

	public static Map<String, Object> l2sSEFAZCertificadoObterDados( Object conector)
	throws L2Exception, XPathException, IOException
	{
		Map<String, Object> dados = new TreeMap<String, Object>();
		SEFAZConector conn = getConector( conector);
		// Any failure while reading the certificate is caught and reported under "ERRO" instead of
		// being thrown. Entries put before the failure stay in the map, so callers can receive a
		// partial result.
		try
		{
			Date dataInicio = conn.getCert().getStartDate();
			Date dataVencimento = conn.getCert().getExpirationDate();

			dados.put("DATA_INICIO", dataInicio);
			dados.put("DATA_VENCIMENTO", dataVencimento);
			// A missing date yields -1 in the millisecond entry, so callers can test a number
			// instead of checking for null.
			dados.put("DATA_INICIO_MILISEGUNDOS", dataInicio == null ? -1L : dataInicio.getTime());
			dados.put("DATA_VENCIMENTO_MILISEGUNDOS", dataVencimento == null ? -1L : dataVencimento.getTime());
			dados.put("DOCUMENTO", conn.getCert().getCPFCNPJ());
			dados.put("LOCALIDADE", conn.getCert().getLocality());
			dados.put("UF", conn.getCert().getProvince());
			dados.put("NOME", conn.getCert().getCommonName());
			dados.put("JAVA_VERSAO", SEFAZConector.getJavaVersion());
			dados.put("API_VERSAO", "3.1.12");
			dados.put("API_DATA_COMPILACAO", AbsMakerProxy.BUILD_DATE);
			if(DEBUG)
			{
				dados.put("DEBUG", true);
			}
		}
		catch (Exception ex)
		{
			dados.put("ERRO", ex.getMessage());
		}
		return dados;
	}

	public static void l2sSEFAZDefinirServidor( Object conector, String urlServidor)
	throws L2Exception, XPathException, IOException
	{
		getConector( conector).setServidorEntrega( urlServidor);
	}

	public static void l2sSEFAZConectorDefinirTrustStore( Object conector, String fileOrURL, String senha)
	throws L2Exception, XPathException, IOException
	{
		getConector( conector).getCert().setTrustStore( fileOrURL, senha);
	}

	public static final List<String> l2sSEFAZConectorListarCertificados( Object conector)
	throws Exception
	{
		return getConector( conector).getCert().getCertificados();
	}

	public static final String l2sSEFAZCallSoap( Object conector, String url, String soapVersion, String soapAction, String soapBody)
	throws Exception
	{
		SEFAZConector conn = getConector( conector);
		// Only the exact string "1.1" selects SOAP 1.1. Anything else, including null or "1.0", is
		// posted as SOAP 1.2. The body is always sent as utf-8.
		if("1.1".equals(soapVersion))
		{
			return conn.getCert().postSOAP11(url, soapBody, "utf-8", null, soapAction);
		}
		return conn.getCert().postSOAP12(url, soapBody, "utf-8", null, soapAction);
	}

	public static final String l2sSEFAZCallWS( Object conector, String nomeOpService, String nomeParamEntrada, String xml)
	throws Exception
	{
		// Hands the operation name, the input parameter name and the payload to the connector's
		// generic service call, with null as the third argument.
		return getConector( conector).callService(nomeOpService, nomeParamEntrada, null, xml);
	}

	/**
	 * Signs the element named tagName with the connector's certificate. The elapsed milliseconds
	 * are recorded under "ASSINATURA" in the connector statistics.
	 */
	public static final String l2sSEFAZAssinarXML( Object conectorMd5Serial, String xml, String tagName)
	throws Exception
	{
		long time = System.currentTimeMillis();
		SEFAZConector conn = getConector( conectorMd5Serial );
		try
		{
			// A licence is required when the connector is in environment 1 or when the XML itself
			// carries tpAmb 1. A homologation connector therefore cannot sign a production
			// document without one. The text test only matches "tpAmb>1<" after position 0.
			if( conn.getTipoAmbiente() == 1 || xml.indexOf("tpAmb>1<") > 0)
			{
				checkAuths("SEFAZ-XML", "SEFAZ-A1", "SEFAZ-A3", "SEFAZ-MSCAPI");
			}
			X509Cert cert = conn.getCert();
			if(cert == null)
			{
				throw new L2Exception("Conector sem certificado definido.");
			}
			// The last argument is false only for connectors whose UF code is 41, and true for all
			// others.
			xml = cert.signXML(xml, "utf-8", tagName, (conn.getCodUF() != 41));
			// After signing, an NFe element that directly follows indSinc gets the NF-e namespace
			// declared on it. XML without that exact character sequence passes through unchanged.
			xml = StrUtils.replaceAll(xml, "</indSinc><NFe><infNFe", "</indSinc><NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe");
			return xml;
		}
		finally
		{
			// Because this runs in finally, the time is recorded even when signing throws. A
			// failure inside getConector happens before the try, so nothing is recorded in that
			// case.
			long timeSpent = System.currentTimeMillis() - time;
			conn.getStats().put("ASSINATURA", timeSpent);
		}
	}

	/**
	 * Inserts the QR-code data into an NFC-e XML using the CSC identifier and value. The next
	 * method returns that data instead of inserting it.
	 */
	public static final String l2sSEFAZNFCeXMLAdicionarDadosQrCode( String xml, String cscId, String csc)
	throws Exception
	{
		return NFCeHelper.addQrCode(xml, cscId, csc);
	}

	public static final String l2sSEFAZNFCeObterDadosQrCode( String xml, String cscId, String csc)
	throws Exception
	{
		return NFCeHelper.getQrCode(xml, cscId, csc);
	}

	public static final String l2sSEFAZNfeStatusServico( Object conectorMd5Serial, String xml)
	throws Exception
	{
		// Forwards the XML unchanged to the connector's NF-e service object. The other plain NF-e
		// wrappers below follow the same pattern.
		return getNFe( conectorMd5Serial).callNfeStatusServico(xml);
	}

	public static final String l2sSEFAZNfeAutorizacao( Object conectorMd5Serial, String xml)
	throws Exception
	{
		return getNFe( conectorMd5Serial).callNFeAutorizacao(xml);
	}

	public static final String l2sSEFAZNfeRetAutorizacao( Object conectorMd5Serial, String nfeProtocolOrXML)
	throws Exception
	{
		NFeAbs nfe = getNFe( conectorMd5Serial);
		// Input shorter than 50 characters is treated as an identifier and first turned into
		// request XML. Lengths from 44 to 49 produce a consSitNFe for an access key. Shorter input
		// produces a consReciNFe carrying a receipt number. Longer text is sent as XML.
		if(nfeProtocolOrXML.length() < 50)
		{
			nfeProtocolOrXML = l2sSEFAZNfeRetAutorizacaoXML( conectorMd5Serial, nfeProtocolOrXML);
		}
		return nfe.callNFeRetAutorizacao(nfeProtocolOrXML);
	}

	public static final String l2sSEFAZNfeConsultaCadastro( Object conectorMd5Serial, String xml)
	throws Exception
	{
		// Only these two exact declarations are stripped. A declaration with single quotes or
		// different spacing stays in the payload.
		String xml2 = xml.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "")
				.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>", "");
		return getNFe( conectorMd5Serial).callNfeConsultaCadastro(xml2);
	}

	public static final String l2sSEFAZNfeConsultaProtocolo( Object conectorMd5Serial, String xml)
	throws Exception
	{
		NFeAbs nfe = getNFe( conectorMd5Serial);
		// Up to 47 characters counts as a key. That covers a bare 44-digit key and also "NFe"
		// followed by 44 digits (3 + 44 = 47), because getChNFe inside the builder strips the
		// prefix.
		if(xml.length() <= 47)
		{
			xml = l2sSEFAZNfeConsultaSitXML( conectorMd5Serial, xml);
		}
		return nfe.callNfeConsultaProtocolo(xml);
	}

	public static final String l2sSEFAZNfeCancelamento( Object conectorMd5Serial, String xml)
	throws Exception
	{
		return getNFe( conectorMd5Serial).callNfeCancelamento(xml);
	}

	public static final String l2sSEFAZNfeRecepcaoEvento( Object conectorMd5Serial, String xml)
	throws Exception
	{
		return getNFe( conectorMd5Serial).callSEFAZRecepcaoEvento(xml);
	}

	public static final String l2sSEFAZNfeInutilizacao( Object conectorMd5Serial, String xml)
	throws Exception
	{
		return getNFe( conectorMd5Serial).callNfeInutilizacao(xml);
	}

	/**
	 * Sends a distribution query. When the input contains no "<", the distDFeInt request is built
	 * here; otherwise the input is sent as it is.
	 */
	public static final String l2sSEFAZNfeDistribuicaoDFe( Object conectorMd5Serial, String xml)
	throws Exception
	{
		StringBuilder sb = new StringBuilder();
		NFeAbs nfe = getNFe( conectorMd5Serial);
	
		if(!xml.contains("<"))
		{
			SEFAZConector conn = getConector( conectorMd5Serial );
			// The flagged getCPFCNPJ(true) decides between CPF and CNPJ by digit count. The value
			// actually written comes from getCPFCNPJ() without the flag.
			String cpfOuCnpj = conn.getCPFCNPJ( true);
			if(StrUtils.isNullOrEmpty( cpfOuCnpj))
			{
				throw new L2Exception("Este certificado não possue CNPJ ou CPF definido. Informe o CNPJ/CPF antes de prosseguir.");
			}

			sb.append("<distDFeInt xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.01\">\n");
			sb.append("<tpAmb>").append( conn.getTipoAmbiente()).append("</tpAmb>");
			sb.append("<cUFAutor>").append( conn.getCodUF()).append("</cUFAutor>");
			// Up to 11 digits is written as CPF; more digits are written as CNPJ.
			if(StrUtils.somenteNumeros( cpfOuCnpj).length() <= 11)
			{
				sb.append("<CPF>").append( conn.getCPFCNPJ()).append("</CPF>");
			}
			else
			{
				sb.append("<CNPJ>").append( conn.getCPFCNPJ()).append("</CNPJ>");
			}
			// There are three query modes. Input of 44 or more characters is a key query. A "NSU:"
			// prefix asks for one specific NSU. Anything else is the last NSU already received.
			// For "NSU:123", the digits "123" go through concatLeft to 15 characters with "0",
			// giving "000000000000123" in consNSU. Input "0" alone gives fifteen zeros in ultNSU.
			if(xml.length() >= 44)
			{
				sb.append("<consChNFe>");
				sb.append("<chNFe>").append( StrUtils.somenteNumeros(xml)).append("</chNFe>");
				sb.append("</consChNFe>");
			}
			else if(xml.startsWith("NSU:"))
			{
				String nsu = StrUtils.concatLeft( StrUtils.somenteNumeros( xml), 15, "0");
				sb.append("<consNSU><NSU>").append( nsu).append("</NSU></consNSU>");
			}
			else
			{
				sb.append("<distNSU>");
				String nsu = StrUtils.concatLeft( StrUtils.somenteNumeros( xml), 15, "0");
				sb.append("<ultNSU>").append( nsu).append("</ultNSU>");
				sb.append("</distNSU>");
			}
			sb.append("</distDFeInt>");
		}
		else
		{
			sb.append( xml);
		}
		
		return nfe.callNfeDistribuicaoDFe( sb.toString());
	}

	public static final String l2sSEFAZNfeConsultaDest( Object conectorMd5Serial, String xml)
	throws Exception
	{
		return getNFe( conectorMd5Serial).callNfeConsultaDest(xml);
	}

	/**
	 * Builds the destination query from the connector's environment and CPF/CNPJ. The NSU, note
	 * index and mode are passed through to NFeXMLBuilder.
	 */
	public static final String l2sSEFAZNfeConsultaDestXML( Object conectorMd5Serial, int ultimoNsu, int indiceNota, String resumirOuCompletar)
	throws Exception
	{
		SEFAZConector conn = getConector(conectorMd5Serial);
		return NFeXMLBuilder.getXMLConsultaNFEDest( conn.getTipoAmbiente(), conn.getCPFCNPJ(), ultimoNsu, indiceNota, resumirOuCompletar);
	}

	public static final String l2sSEFAZNfeDownloadNF( Object conectorMd5Serial, Object xml)
	throws Exception
	{
		// Anything that is not a String, such as a List of keys, becomes empty text and so goes to
		// the download builder. A String without "<" is also treated as key data. A String
		// containing "<" is sent as XML.
		NFeAbs nfe = getNFe( conectorMd5Serial);
		String nfe_xml = "";
		if(xml instanceof String)
		{
			nfe_xml = (String) xml;
		}
		if(!nfe_xml.contains("<"))
		{
			nfe_xml = l2sSEFAZNfeXMLDownloadNF(conectorMd5Serial, xml);
		}
		return nfe.callNfeDownloadNF(nfe_xml);
	}

	/**
	 * Builds a downloadNFe request for one or more keys. The document goes into the CNPJ tag
	 * whether it has CPF or CNPJ length. It is rejected only when no digits remain.
	 */
	private static String l2sSEFAZXmlObterXMLDownloadNFe( boolean producao, String versao, String cpfOuCnpj, Object opcional)
	throws L2Exception
	{
		cpfOuCnpj = StrUtils.somenteNumeros(cpfOuCnpj);
		if(StrUtils.isNullOrEmpty(cpfOuCnpj))
		{
			throw new L2Exception("O CNPJ ou CPF deve ser informado.");
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<downloadNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"" + versao + "\">");
		sb.append("<tpAmb>").append(producao ? "1" : "2").append("</tpAmb>");
		sb.append("<xServ>DOWNLOAD NFE</xServ>");
		sb.append("<CNPJ>").append(cpfOuCnpj).append("</CNPJ>");
	
		List<String> chaveNfe = new ArrayList<String>();
	
		// A List contributes one key per element through String.valueOf. Any other object, null
		// included, becomes a single entry, so null turns into the text "null" before digit
		// filtering.
		if( opcional instanceof List<?>)
		{
			List<?> l = (List<?>) opcional;
			for(int i = 0; i < l.size(); i++)
			{
				chaveNfe.add( String.valueOf( l.get(i)));
			}
		}
		else
		{
			chaveNfe.add(String.valueOf( opcional));
		}
	
		for(int i = 0; i < chaveNfe.size(); i++)
		{
			// Each key is reduced to its digits, so separators and prefix letters are dropped.
			String chave = StrUtils.somenteNumeros( chaveNfe.get(i));
			sb.append("<chNFe>").append(chave).append("</chNFe>");
		}
		sb.append("</downloadNFe>");
		return sb.toString();
	}

	public static final String l2sSEFAZNfeXMLDownloadNF( Object conectorMd5Serial, Object nfes)
	throws Exception
	{
		// Requires a CPF/CNPJ on the connector. The environment and the "NfeDownloadNF" data
		// version are also taken from the connector.
		SEFAZConector conector = getConector( conectorMd5Serial );
		String cpfOuCnpj = conector.getCPFCNPJ();
		if(StrUtils.isNullOrEmpty(cpfOuCnpj))
		{
			throw new L2Exception("Este certificado não possue CNPJ ou CPF definido. Informe o CNPJ/CNPF antes de prosseguir.");
		}
		return l2sSEFAZXmlObterXMLDownloadNFe( conector.getTipoAmbiente() == 1, conector.getNFe().getVersaoDados( "NfeDownloadNF"), conector.getCPFCNPJ(), nfes);
	}

	/**
	 * Parses an arbitrary fiscal XML into a map through LerXML. No connector or licence is
	 * involved.
	 */
	public static final Map<String, Object> l2sSEFAZProcessarXML( String xml)
	throws Exception
	{
		return LerXML.processarXML( xml);
	}

	public static final String l2sSEFAZValidarXML( String xmlOrFile, String xsdOrFolder)
	throws Exception
	{
		// Validation always needs the XML licence, whatever the environment. detectXSDFile chooses
		// the schema from the XML and the given file or folder. getXmlText accepts either XML text
		// or a file.
		Authorization.checkAuth("SEFAZ-XML", BUILD_DATE);
		String xsdFile = XmlUtils.detectXSDFile( xmlOrFile, xsdOrFolder);
		return XMLValidator.validarXML( XmlUtils.getXmlText(xmlOrFile), xsdFile, DEBUG);
	}

	public static final String l2sSEFAZNfeConsultaSitXML( Object conectorMd5Serial, String chNFeOrRecibo)
	throws Exception
	{
		// The key is normalised first. "NFe" followed by 44 digits and the same digits with spaces
		// both yield the bare 44 digits.
		String chaveNfe = getChNFe(chNFeOrRecibo);
		SEFAZConector conector = getConector( conectorMd5Serial );
		StringBuilder sb;
		// Building a query for environment 1 needs one of the four licences.
		if(conector.getTipoAmbiente() == 1)
		{
			checkAuths("SEFAZ-XML", "SEFAZ-A1", "SEFAZ-A3", "SEFAZ-MSCAPI");
		}
		sb = new StringBuilder();
		sb.append("<consSitNFe versao=\"").append(conector.getNFe().getVersaoDados( "NfeConsultaProtocolo")).append("\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
		sb.append("<tpAmb>").append( conector.getTipoAmbiente()).append("</tpAmb>");
		sb.append("<xServ>CONSULTAR</xServ>");
		sb.append("<chNFe>").append(chaveNfe).append("</chNFe>");
		sb.append("</consSitNFe>");
	
		return sb.toString();
	}

	public static final String l2sSEFAZNfeRetAutorizacaoXML( Object conectorMd5Serial, String chNFeOrRecibo)
	throws Exception
	{
		// Input of 44 characters or more is taken as a key and handled as a situation query.
		// Shorter input is a receipt number, written unchanged into nRec.
		if(chNFeOrRecibo.length() >= 44)
		{
			return l2sSEFAZNfeConsultaSitXML( conectorMd5Serial, chNFeOrRecibo);
		}
		
		SEFAZConector conn = getConector( conectorMd5Serial );
		StringBuilder sb = new StringBuilder();
		// The consReciNFe version comes from getVersaoDados() without a service name. The key
		// query instead asks for the "NfeConsultaProtocolo" version.
		sb.append("<consReciNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"").append(conn.getNFe().getVersaoDados()).append("\">");
		sb.append("<tpAmb>").append( conn.getTipoAmbiente()).append("</tpAmb>");
		sb.append("<nRec>").append(chNFeOrRecibo).append("</nRec>");
		sb.append("</consReciNFe>");
	
		return sb.toString();
	}

	/**
	 * Checks the licences in order and returns as soon as any one is held. Otherwise it throws,
	 * listing every name joined by ", ". With no names, the loop does nothing and the exception
	 * carries an empty list.
	 */
	private static void checkAuths(String... auths)
	throws L2Exception
	{
		StringBuilder sb = new StringBuilder();
		for(String auth : auths)
		{
			if(Authorization.hasAuth(auth, BUILD_DATE))
			{
				return;
			}
			if(sb.length() > 0)
			{
				sb.append(", ");
			}
			sb.append(auth);
		}
		throw new L2Exception( "É necessário ter uma das seguintes licenças para usar este recurso: " + sb.toString());
	}

	public static final String l2sSEFAZCCeXML( Object conectorMd5Serial, String idLote, String reservado, String cpfCnpj, String chNFeOrRecibo, String tpEvento, long nSeqEvento, String descEvento, String xCorrecao, String xCondUso)
	throws Exception
	{
		// Uses the current moment as the event time.
		return l2sSEFAZCCeXML( conectorMd5Serial, idLote, reservado, cpfCnpj, chNFeOrRecibo, new Date(), tpEvento, nSeqEvento, descEvento, xCorrecao, xCondUso);
	}

	// O parâmetro "reservado" não é utilizado
	public static final String l2sSEFAZCCeXML( Object conectorMd5Serial, String idLote, String reservado, String cpfCnpj, String chNFeOrRecibo, Date dhEvento, String tpEvento, long nSeqEvento, String descEvento, String xCorrecao, String xCondUso)
	throws Exception
	{
		// A licence is needed only for environment 1.
		if(getConector( conectorMd5Serial).getTipoAmbiente() == 1)
			{
				checkAuths("SEFAZ-XML", "SEFAZ-A1", "SEFAZ-A3", "SEFAZ-MSCAPI");
			}

		String chaveNfe = getChNFe(chNFeOrRecibo);
		String cnpj = StrUtils.somenteNumeros( cpfCnpj);
		
		SEFAZConector conn = getConector( conectorMd5Serial );
		
		String versaoEnvEvento = conn.getNFe().getVersaoDados( "envEvento");
		// The Id is "ID" + event type + key digits + sequence number padded to two digits by
		// concatLeft. For type 110110 and sequence 1, this gives "ID110110" + key + "01".
		String id = "ID" + tpEvento + chaveNfe + StrUtils.concatLeft(String.valueOf( nSeqEvento), 2, "0");
	
		StringBuilder sb = new StringBuilder();
		sb.append("<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"");
		sb.append(versaoEnvEvento).append("\">");
		sb.append("<idLote>").append(idLote).append("</idLote>");
		
		sb.append("<evento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"" + versaoEnvEvento + "\">");
		sb.append("<infEvento Id=\"" + id + "\">");
		sb.append("<cOrgao>").append( conn.getCodUF()).append("</cOrgao>");
		sb.append("<tpAmb>").append( conn.getTipoAmbiente()).append("</tpAmb>");
		sb.append("<CNPJ>").append( cnpj).append("</CNPJ>");
		sb.append("<chNFe>").append(chaveNfe).append("</chNFe>");
		// The event time is formatted as TDateTimeUTC using the connector's "TIMEZONE" parameter.
		// Because of the cast, that parameter must be a String or null.
		sb.append("<dhEvento>").append(DataFormatUtils.formatarValor(dhEvento, "TDateTimeUTC", (String) conn.getParametro("TIMEZONE"))).append("</dhEvento>");
		sb.append("<tpEvento>").append(tpEvento).append("</tpEvento>");
		sb.append("<nSeqEvento>").append(nSeqEvento).append("</nSeqEvento>");
		sb.append("<verEvento>").append( versaoEnvEvento).append("</verEvento>");
		sb.append("<detEvento versao=\"").append( versaoEnvEvento).append("\">");
		// The three free-text fields are escaped before insertion. The other values are inserted
		// as they are.
		sb.append("<descEvento>").append( XMLUtil.escapeXMLString( descEvento)).append("</descEvento>");
		
		// xCorrecao and xCondUso are always written, even when the caller passes empty text.
		sb.append("<xCorrecao>").append( XMLUtil.escapeXMLString( xCorrecao)).append("</xCorrecao>");
		sb.append("<xCondUso>").append( XMLUtil.escapeXMLString( xCondUso)).append("</xCondUso>");
		sb.append("</detEvento>");
		sb.append("</infEvento>");
		sb.append("</evento>");
		sb.append("</envEvento>");
	
		return sb.toString();
	}

	/**
	 * Removes an "NFe" or "NFE" prefix and then keeps only the digits. String.replace removes
	 * every occurrence, not only the leading one. Since the digit filter follows anyway, "NFe…"
	 * and "NFE …" inputs both end as the bare digits.
	 */
	private static String getChNFe(String chNFeOrRecibo)
	{
		if(chNFeOrRecibo.startsWith("NFe"))
		{
			chNFeOrRecibo = chNFeOrRecibo.replace("NFe", "");
		}
		if(chNFeOrRecibo.startsWith("NFE"))
		{
			chNFeOrRecibo = chNFeOrRecibo.replace("NFE", "");
		}
		String chaveNfe = StrUtils.somenteNumeros(chNFeOrRecibo);
		return chaveNfe;
	}

	public static final String l2sSEFAZNfeConsultaCadastroXML( Object conectorMd5Serial, String ufSiglaOuIBGE, String cnpjOuCpf)
	throws Exception
	{
		if(getConector( conectorMd5Serial).getTipoAmbiente() == 1)
			{
				checkAuths("SEFAZ-XML", "SEFAZ-A1", "SEFAZ-A3", "SEFAZ-MSCAPI");
			}
		
		// The UF may be given as a sigla or an IBGE code. getUFSigla normalises it to the sigla
		// that is written into the UF tag.
		ufSiglaOuIBGE = BRUtils.getUFSigla( ufSiglaOuIBGE);
		getNFe( conectorMd5Serial);
		cnpjOuCpf = Utils.somenteNumeros( cnpjOuCpf);
		
		StringBuilder sb = new StringBuilder();
	
		// The version is fixed at "2.00" here instead of being read from the connector.
		sb.append("<ConsCad xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"").append("2.00").append("\" >");
		sb.append("<infCons><xServ>CONS-CAD</xServ>");
		sb.append("<UF>").append( ufSiglaOuIBGE).append("</UF>");
		// Same rule as elsewhere: up to 11 digits is a CPF, more digits is a CNPJ.
		if(cnpjOuCpf.length() <= 11)
		{
			sb.append("<CPF>").append( cnpjOuCpf).append("</CPF>");
		}
		else
		{
			sb.append("<CNPJ>").append( cnpjOuCpf).append("</CNPJ>");
		}
		sb.append("</infCons></ConsCad>");
	
		return sb.toString();
	}

	/**
	 * Resolves the handle and returns the connector's NF-e service object. Every l2sSEFAZNfe* call
	 * goes through it.
	 */
	public static NFeAbs getNFe( Object obj)
	throws L2Exception, XPathException, IOException
	{
		SEFAZConector conn = getConector( obj);
		return conn.getNFe();
	}

	public static final String l2sSEFAZCteRecepcao( Object conector, String xml)
	throws Exception
	{
		// Forwards the XML unchanged to the connector's CT-e service object. The plain CT-e
		// wrappers below do the same.
		return getCTe( conector).callCteRecepcao( xml);
	}

	public static final String l2sSEFAZCteRetRecepcao( Object conector, String reciboOuXML)
	throws Exception
	{
		CTe cte = getCTe( conector);
		// Input of fewer than 20 characters is treated as a receipt number. It is wrapped in
		// consReciCTe with the "consReciCTe" data version and the connector's environment.
		if(reciboOuXML.length() < 20)
		{
			StringBuilder sb = new StringBuilder();
			String version = cte.getVersaoDados( "consReciCTe");
			sb.append("<consReciCTe versao=\"").append( version).append("\" xmlns=\"http://www.portalfiscal.inf.br/cte\">");
			sb.append("<tpAmb>").append(cte.getConector().getTipoAmbiente()).append("</tpAmb>");
			sb.append("<nRec>").append(reciboOuXML).append("</nRec>");
			sb.append("</consReciCTe>");
			reciboOuXML = sb.toString();
		}
		return cte.callCteRetRecepcao(reciboOuXML);
	}

	public static final String l2sSEFAZCteCancelamento( Object conector, String xml)
	throws Exception
	{
		return getCTe( conector).callCteCancelamento( xml);
	}

	public static final String l2sSEFAZCteInutilizacao( Object conector, String xml)
	throws Exception
	{
		return getCTe( conector).callCteInutilizacao( xml);
	}

	/**
	 * Builds and signs a CT-e number-range invalidation. Both ends of the range are required.
	 * nCTFin may equal nCTIni but may not be smaller.
	 */
	public static String l2sSEFAZXmlInutilizarCTe( Object conector, Object ano, String modelo, String serie, Long nCTIni, Long nCTFin, String xJust)
	throws Exception
	{
		if(nCTIni == null)
		{
			throw new L2Exception("O número inicial deve ser informado.");
		}
		if(nCTFin == null)
		{
			throw new L2Exception("O número final deve ser informado.");
		}
		if(nCTFin < nCTIni)
		{
			throw new L2Exception("O número final deve ser maior que o inicial.");
		}
		
	    SEFAZConector conn = getConector(conector);
	    // The resolved SEFAZConector is passed on as the handle, both to getCTe and later to
	    // signing.
	    CTe cte = getCTe(conn);
	    boolean producao = cte.getConector().getTipoAmbiente() == 1;
	    String dataVersosVersao = cte.getVersaoDados( "inutCTe");
	    
	    String cUFAutor = String.valueOf( conn.getCodUF());
	    // The author document is read with getCPFCNPJ(true) and reduced to digits before it enters
	    // the Id and the CNPJ tag.
	    String cpfcnpjAutor = conn.getCPFCNPJ( true);
	    cpfcnpjAutor = StrUtils.somenteNumeros(cpfcnpjAutor);
	    String cUF = String.valueOf(BRUtils.getUFNumber( cUFAutor));
	    
		int anoInt;
		if(ano instanceof Date)
		{
			// Date.getYear counts from 1900, hence the + 1900. Any other object is parsed as an
			// integer from its text, so both "2024" and 2024 work.
			anoInt = ((Date) ano).getYear() + 1900;
		}
		else
		{
			anoInt = Integer.parseInt(String.valueOf(ano));
		}
		// Only the last two digits are kept. 2024 % 2000 = 24, and 2005 gives 5, padded to "05".
		// Years outside 2000 to 2099 do not reduce to two digits.
		String finalAno = StrUtils.concatLeft(String.valueOf(anoInt % 2000), 2, "0");	
	    // The Id layout is "ID", then the UF number, the author digits, the model padded to 2, the
	    // series padded to 3, and the start and end numbers padded to 9 each. Series "1" becomes
	    // "001" and number 10 becomes "000000010". The year is not part of this Id.
	    String Id = "ID" + cUF + cpfcnpjAutor + BRUtils.concatLeft(modelo, 2, "0") + BRUtils.concatLeft(serie, 3, "0") +
	    			BRUtils.concatLeft(String.valueOf(nCTIni), 9, "0") +
	    			BRUtils.concatLeft(String.valueOf(nCTFin), 9, "0");
	    
	    // The document is signed on its infInut element through l2sSEFAZAssinarXML. That call also
	    // applies the method's licence check and records the signing time.
	    String xmlAssinado = l2sSEFAZAssinarXML( conn,
			"<inutCTe versao=\"" + dataVersosVersao + "\" xmlns=\"http://www.portalfiscal.inf.br/cte\">" +
			"<infInut Id=\"" + Id + "\">" +
			"<tpAmb>" + (producao ? "1" :"2") + "</tpAmb>" +
			"<xServ>INUTILIZAR</xServ>" +
			"<cUF>" + cUF + "</cUF>" +
			"<ano>" + finalAno + "</ano>" +
			"<CNPJ>" + cpfcnpjAutor + "</CNPJ>" +
			"<mod>" + modelo + "</mod>" +
			"<serie>" + serie + "</serie>" +
			"<nCTIni>" + nCTIni + "</nCTIni>" +
			"<nCTFin>" + nCTFin + "</nCTFin>" +
			"<xJust>" + XMLUtil.escapeXMLString(xJust) + "</xJust>" +
			"</infInut>" +
			"</inutCTe>", "infInut");
		
		return xmlAssinado;
	}

	public static final String l2sSEFAZCteConsultaProtocolo( Object conector, String chCTe)
	throws Exception
	{
		return getCTe( conector).callCteConsultaProtocolo( chCTe);
	}

	public static final String l2sSEFAZCteStatusServico( Object conector, String xml)
	throws Exception
	{
		CTe cte = getCTe( conector);
		// A null or empty argument builds a default status request using the CTe data version and
		// the connector's environment.
		if(StrUtils.isNullOrEmpty(xml))
		{
			StringBuilder sb = new StringBuilder();
			sb.append("<consStatServCte versao=\"").append( cte.getVersaoDados()).append("\" xmlns=\"http://www.portalfiscal.inf.br/cte\">")
			.append("<tpAmb>").append( cte.getConector().getTipoAmbiente()).append("</tpAmb>")
			.append("<xServ>STATUS</xServ>")
			.append("</consStatServCte>");
			xml = sb.toString();
		}
		return getCTe( conector).callCteStatusServico( xml);
	}

	public static final String l2sSEFAZCteRecepcaoEvento( Object conector, String xml)
	throws Exception
	{
		return getCTe( conector).callCteRecepcaoEvento( xml);
	}

	public static final String l2sSEFAZCTeRecepcaoOS( Object conector, String xml)
	throws Exception
	{
		return getCTe( conector).callCTeRecepcaoOS( xml);
	}

	public static final String l2sSEFAZCteDistribuicaoDFe( Object conectorMd5Serial, String xml)
	throws Exception
	{
		StringBuilder sb = new StringBuilder();
		// Same flow as the NF-e distribution query, but in the CT-e namespace with version "1.00".
		// There is no "NSU:" mode, so any short input becomes ultNSU.
		CTe cte = getCTe( conectorMd5Serial);
	
		if(!xml.contains("<"))
		{
			SEFAZConector conn = getConector( conectorMd5Serial );
			String cpfOuCnpj = conn.getCPFCNPJ( true);
			if(StrUtils.isNullOrEmpty( cpfOuCnpj))
			{
				throw new L2Exception("Este certificado não possue CNPJ ou CPF definido. Informe o CNPJ/CNPF antes de prosseguir.");
			}
			sb.append("<distDFeInt xmlns=\"http://www.portalfiscal.inf.br/cte\" versao=\"1.00\">\n");
			sb.append("<tpAmb>").append( conn.getTipoAmbiente()).append("</tpAmb>");
			sb.append("<cUFAutor>").append( conn.getCodUF()).append("</cUFAutor>");
			if(StrUtils.somenteNumeros( cpfOuCnpj).length() <= 11)
			{
				sb.append("<CPF>").append( conn.getCPFCNPJ()).append("</CPF>");
			}
			else
			{
				sb.append("<CNPJ>").append( conn.getCPFCNPJ()).append("</CNPJ>");
			}
	
			if(xml.length() >= 44)
			{
				sb.append("<consChNFe>");
				sb.append("<chNFe>").append( StrUtils.somenteNumeros(xml)).append("</chNFe>");
				sb.append("</consChNFe>");
			}
			else
			{
				sb.append("<distNSU>");
				sb.append("<ultNSU>").append( StrUtils.concatLeft( StrUtils.somenteNumeros( xml), 15, "0")).append("</ultNSU>");
				sb.append("</distNSU>");
			}
			sb.append("</distDFeInt>");
		}
		else
		{
			sb.append( xml);
		}
		
		return cte.callCteDistribuicaoDFe( sb.toString());
	}

	private static CTe getCTe( Object conector)
	throws L2Exception, XPathException, IOException
	{
		SEFAZConector conn = getConector( conector);
		CTe cte = conn.getCTe();
		// A connector without a CT-e service object is rejected here.
		if(cte == null)
		{
			throw new L2Exception("O conector não pode ser NULO.");
		}
		return cte;
	}

	public static final String l2sSEFAZNfeXMLMontarLote( Object conector, String version, long idLoteOuSeq, int ind_sinc, Object listaNFe)
	throws Exception
	{
		// The charset defaults to "ASCII".
		return l2sSEFAZNfeXMLMontarLote( conector, version, idLoteOuSeq, ind_sinc, listaNFe, "ASCII");
	}

	public static final String l2sSEFAZNfeXMLMontarLote( Object conector, String version, long idLoteOuSeq, int ind_sinc, Object listaNFe, String charset)
	throws Exception
	{
		// Building a lot in environment 1 requires the XML licence.
		if(getConector( conector).getTipoAmbiente() == 1)
		{
			Authorization.checkAuth("SEFAZ-XML", BUILD_DATE);
		}
		
		NFeXMLBuilder nlote;
		// Accepts a single builder, a List or a String. The criarLote overload is chosen by the
		// runtime type. Anything else, null included, is refused.
		if(listaNFe instanceof NFeXMLBuilder)
		{
			nlote = NFeXMLBuilder.criarLote(version, idLoteOuSeq, ind_sinc, (NFeXMLBuilder) listaNFe, charset);
		}
		else if(listaNFe instanceof List<?>)
		{
			nlote = NFeXMLBuilder.criarLote(version, idLoteOuSeq, ind_sinc, (List<?>) listaNFe, charset);
		}
		else if(listaNFe instanceof String)
		{
			nlote = NFeXMLBuilder.criarLote(version, idLoteOuSeq, ind_sinc, (String) listaNFe, charset);
		}
		else
		{
			throw new L2Exception("Informe as NF-e que irão compor o lote.");
		}
		
		return nlote.getXML();
	}

	public static final NFeXMLBuilder l2sSEFAZNfeXMLCriarNFe( Object conector, Object data_emissao, String modelo, String serie, String num_doc, int tpImp_DANFE, String natOp, String infCpl)
	throws Exception
	{
		if(getConector( conector).getTipoAmbiente() == 1)
		{
			Authorization.checkAuth("SEFAZ-XML", BUILD_DATE);
		}
		
		// DateUtils.getDate converts the emission value into a Date before the builder sees it.
		Date emissao = DateUtils.getDate(data_emissao);
		return NFeXMLBuilder.criarNFe( getConector(conector), emissao, modelo, serie, num_doc, tpImp_DANFE, natOp, infCpl);
	}

	/**
	 * Sets a value on a builder at a slash-separated tag path. The pattern is passed along for
	 * formatting.
	 */
	public static final void l2sSEFAZNfeXMLDefinirValor( Object xml, String tagName, Object value, String pattern)
	throws Exception
	{
		XMLBuilderIntf b = getXMLBuilder( xml);
		if(StrUtils.isNullOrEmpty(tagName))
		{
			throw new L2Exception("O nome da tag não pode ser vazio.");
		}
		// Every path segment must be non-empty, so "ide//nNF" and "/ide" are refused. String.split
		// drops trailing empty strings, so "ide/" passes this check.
		String[] tokens = tagName.split("/");
		for(String token : tokens )
		{
			if(StrUtils.isNullOrEmpty(token))
			{
				throw new L2Exception("O nome da tag não pode ser vazio: '" + token + "'");
			}
		}
		b.setValue(tagName, value, pattern);
		
		if(DEBUG)
		{
			System.out.println("l2sSEFAZNfeXMLDefinirValor(..., '" + tagName + "', '" + value + "', '" + pattern + "'");
		}
	}

	public static final String l2sSEFAZNfeXMLObterChNFe( Object xml)
	throws Exception
	{
		// Reads the access key from the builder resolved from the handle.
		XMLBuilderIntf b = getXMLBuilder( xml);
		return b.getChaveAcesso();
	}

	/**
	 * Writes the DANFE PDF to a new temporary file and returns its absolute path. Both branches
	 * use the default temporary directory and differ only in the file-name prefix.
	 */
	public static final String l2sSEFAZNfeGerarDANFE( String xml, String logoFile, String modelo, String sistemaEmissor)
	throws Exception
	{
		File danfe;
		if(!Utils.isNullOrEmpty( System.getProperty("java.io.tmpdir"))) 
		{
			danfe = File.createTempFile("danfe_l2s_tmp", ".pdf");
		}
		else
		{
			danfe = File.createTempFile("danfe_l2s_t", ".pdf");
		}
		return l2sSEFAZNfeGerarDANFE(xml, logoFile, modelo, sistemaEmissor, null, danfe.getAbsolutePath());
	}

	public static final String l2sSEFAZNfeGerarDANFE( String xml, String logoFile, String modelo, String sistemaEmissor, Object opcoes, String pathDestination)
	throws Exception
	{
		File danfe;
		// Destination rules: an empty path gives a temporary file, and an existing directory gets
		// a new temporary file inside it. Any other path is used as the output file itself.
		if(Utils.isNullOrEmpty(pathDestination))
		{
			danfe = File.createTempFile("l2s_danfe_tmp_", ".pdf");
		}
		else
		{
			danfe = new File( pathDestination);
			if(danfe.isDirectory())
			{
				danfe = File.createTempFile("l2s_danfe_t_", ".pdf", danfe);
			}
		}
		// The DANFE licence is needed only when the XML contains "<tpAmb>1<" after position 0.
		if( xml.indexOf("<tpAmb>1<") > 0)
		{
			Authorization.checkAuth("SEFAZ-DANFE", BUILD_DATE);
		}
		
		// An empty logo path becomes null, so the PDF builder receives no logo.
		if(Utils.isNullOrEmpty(logoFile))
		{
			logoFile = null;
		}
	
		ImprimirDANFE.buildPDF( xml, logoFile, danfe, modelo, sistemaEmissor, getMap(opcoes));
		return danfe.getAbsolutePath();
	}

	/**
	 * Copies a Map's entries into a TreeMap, converting keys with String.valueOf, so keys of any
	 * type work. A null or non-Map argument gives an empty map, never null.
	 */
	private static final Map<String, Object> getMap( Object opcoes)
	{
		Map<String, Object> danfeFmt = new TreeMap<String, Object>();
		if(opcoes != null && opcoes instanceof Map<?,?>)
		{
			Map<?,?> opcoesMap = (Map<?,?>) opcoes;
			for(Map.Entry<?, ?> entry : opcoesMap.entrySet())
			{
				danfeFmt.put( String.valueOf( entry.getKey()), entry.getValue());
			}
		}
		return danfeFmt;
	}

	public static String l2sSEFAZXmlObterNFeIndividual( String cpfOuCnpj, String chNFe, boolean downloadDance)
	throws Exception
	{
		// Both distribution helpers delegate to XmlDistribuicao and need no connector.
		return XmlDistribuicao.getXMLNFe(cpfOuCnpj, chNFe, downloadDance);
	}

	public static String l2sSEFAZXmlDistribuicao( String cpfOuCnpj, String indNFe, String indCTe)
	throws Exception
	{
		return XmlDistribuicao.build(cpfOuCnpj, indNFe, indCTe);
	}

	/**
	 * Builds a version "2.00" cancNFe whose Id is "ID" plus the key exactly as given. Unlike the
	 * event builders, the key is not reduced to digits here.
	 */
	public static String l2sSEFAZXmlCancelarNFe( boolean producao, String chNFe, String nProt, String xJust)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<cancNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"2.00\">");
		sb.append("<infCanc Id=\"ID").append(chNFe).append("\">");
		sb.append("<tpAmb>").append(producao ? "1" :"2").append("</tpAmb>");
		sb.append("<xServ>CANCELAR</xServ>");
		sb.append("<chNFe>").append(chNFe).append("</chNFe>");
		sb.append("<nProt>").append(nProt).append("</nProt>");
		sb.append("<xJust>").append( XMLUtil.escapeXMLString( xJust)).append("</xJust>");
		sb.append("</infCanc>");
		sb.append("</cancNFe>");
		return sb.toString();
	}

	public static String l2sSEFAZXmlCartaCorrecao110111( boolean producao, long lote, String codOrgaoUF, String cpfOuCnpj, String chNFeOrRecibo, Date dhEvento, int nSeqEvento, String descEvento, String xCorrecao)
	throws Exception
	{
		// Converts the numeric lot to text and delegates.
		return l2sSEFAZXmlCartaCorrecao110111( producao, String.valueOf( lote), codOrgaoUF, cpfOuCnpj, chNFeOrRecibo, dhEvento, nSeqEvento, descEvento, xCorrecao);
	}

	public static String l2sSEFAZXmlCartaCorrecao110111( boolean producao, String lote, String codOrgaoUF, String cpfOuCnpj, String chNFeOrRecibo, Date dhEvento, int nSeqEvento, String descEvento, String xCorrecao)
	throws Exception
	{
		String chaveNFe = getChNFe(chNFeOrRecibo);
		
		String cnpj = StrUtils.somenteNumeros( cpfOuCnpj);
		String tipoEvento = "110111";
		String desc = "Cancelamento";
		// The zone offset, for example "-0300", is split into "-03" and "00" and rejoined as
		// "-03:00" inside the pattern. These characters are not pattern letters, so they are
		// copied literally and the time ends in "-03:00".
		String timezone = DateUtils.format(dhEvento, "Z");
	
		String dataHora = DateUtils.format(dhEvento, "yyyy-MM-dd'T'HH:mm:ss" + timezone.substring(0, 3) + ":" +  timezone.substring(3, 5));
		
		StringBuilder sb = new StringBuilder();
		// The output starts with an XML declaration, unlike the other builders in this class.
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<envEvento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
		sb.append("<idLote>").append( lote).append("</idLote>");
		sb.append("<evento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
		// The Id always includes the padded sequence number. The nSeqEvento tag, by contrast, is
		// omitted when the sequence is below 1.
		sb.append("<infEvento Id=\"ID" + tipoEvento + chaveNFe + StrUtils.concatLeft(String.valueOf( nSeqEvento), 2, "0") + "\">");
		sb.append("<cOrgao>").append( codOrgaoUF).append("</cOrgao>");
		sb.append("<tpAmb>").append(producao ? "1" : "2").append("</tpAmb>");
		sb.append("<CNPJ>").append( cnpj).append("</CNPJ>");
		sb.append("<chNFe>").append(chaveNFe).append("</chNFe>");
		sb.append("<dhEvento>").append(dataHora).append("</dhEvento>");
		sb.append("<tpEvento>").append(tipoEvento).append("</tpEvento>");
		sb.append(nSeqEvento < 1 ? "" : "<nSeqEvento>" + nSeqEvento + "</nSeqEvento>");
		sb.append("<verEvento>1.00</verEvento>");
		sb.append("<detEvento versao=\"1.00\">");
		sb.append("<descEvento>").append(desc).append("</descEvento>");
		// The descEvento argument is written as nProt when it is non-empty, and xCorrecao is
		// written as xJust. The event type and description are fixed to "110111" and
		// "Cancelamento".
		sb.append(StrUtils.isNullOrEmpty(descEvento) ? "" : "<nProt>" + descEvento + "</nProt>");
		sb.append("<xJust>").append( XMLUtil.escapeXMLString( xCorrecao)).append("</xJust>");
		sb.append("</detEvento>");
		sb.append("</infEvento>");
		sb.append("</evento>");
		sb.append("</envEvento>");
		
		return sb.toString();
	}

	public static String l2sSEFAZXmlEventoCorrecao( boolean producao, long lote, String codOrgaoUF, String cpfOuCnpj, String chNFeOrRecibo, Date dhEvento, int nSeqEvento, String descEvento, String xCorrecao)
	throws Exception
	{
		// Uses event type 110110 with the description "Carta de Correcao". Through the long-lot
		// overload, the descEvento argument lands in the xCorrecao tag and xCorrecao lands in
		// xCondUso. No nProt is written.
		return l2sSEFAZXmlEventoGenerico( producao, "110110", "Carta de Correcao", lote, codOrgaoUF, cpfOuCnpj, chNFeOrRecibo, dhEvento, nSeqEvento, descEvento, xCorrecao);
	}

	public static String l2sSEFAZXmlEventoCancelamento( boolean producao, long lote, String codOrgaoUF, String cpfOuCnpj, String chNFeOrRecibo, String nProt, Date dhEvento, int nSeqEvento, String descEvento)
	throws Exception
	{
		String tipoEvento = "110111";
		String xCorrecao = null;
		String xCondUso = null;
		String desc = "Cancelamento";
		
		// nProt is required. The descEvento argument is routed to the xJust tag, and no xCorrecao
		// or xCondUso tag is written.
		if(StrUtils.isNullOrEmpty( nProt))
		{
			throw new L2Exception("O parâmetro nProt é obrigatório.");
		}

		return l2sSEFAZXmlEventoGenerico( producao, tipoEvento, desc, nProt, lote, codOrgaoUF, cpfOuCnpj, chNFeOrRecibo, dhEvento, nSeqEvento, xCorrecao, descEvento, xCondUso, "1.00");
	}

	public static String l2sSEFAZXmlEventoGenerico( boolean producao, String tipoEvento, String desc, long lote, String codOrgaoUF, String cpfOuCnpj, String chNFeOrRecibo, Date dhEvento, int nSeqEvento, String descEvento, String xCorrecao)
	throws Exception
	{
		// Passes descEvento on as the correction text and xCorrecao as the condition-of-use text,
		// with no protocol.
		return l2sSEFAZXmlEventoGenerico( producao, tipoEvento, desc, null /*nProt*/, lote, codOrgaoUF, cpfOuCnpj, chNFeOrRecibo, dhEvento, nSeqEvento, descEvento, null, xCorrecao, "1.00");
	}

	public static String l2sSEFAZXmlEventoGenerico( boolean producao, String tipoEvento, String desc, String nProt, long lote, String codOrgaoUF, String cpfOuCnpj, String chNFeOrRecibo, Date dhEvento, int nSeqEvento, String descEvento, String xCorrecao)
	throws Exception
	{
		// Same mapping as the long-lot overload before it, but with a protocol number.
		return l2sSEFAZXmlEventoGenerico( producao, tipoEvento, desc, nProt, lote, codOrgaoUF, cpfOuCnpj, chNFeOrRecibo, dhEvento, nSeqEvento, descEvento, null, xCorrecao, "1.00");
	}

	public static String l2sSEFAZXmlEventoGenerico( boolean producao, String tipoEvento, String desc, int lote, String codOrgaoUF, String cpfOuCnpj, String chNFeOrRecibo, Date dhEvento, int nSeqEvento, String descEvento, String xCorrecao)
	throws Exception
	{
		// Java picks this overload instead of the long one whenever lote is an int. Here
		// descEvento becomes nProt, xCorrecao becomes xJust, and xCondUso is the fixed
		// correction-letter text.
		return l2sSEFAZXmlEventoGenerico( producao, tipoEvento, desc, descEvento, lote, codOrgaoUF, cpfOuCnpj, chNFeOrRecibo, dhEvento, nSeqEvento, null, xCorrecao, "A Carta de Correcao e disciplinada pelo paragrafo 1o-A do art. 7o do Convenio S/N, de 15 de dezembro de 1970 e pode ser utilizada para regularizacao de erro ocorrido na emissao de documento fiscal, desde que o erro nao esteja relacionado com: I - as variaveis que determinam o valor do imposto tais como: base de calculo, aliquota, diferenca de preco, quantidade, valor da operacao ou da prestacao; II - a correcao de dados cadastrais que implique mudanca do remetente ou do destinatario; III - a data de emissao ou de saida.", "1.00");
	}

	/**
	 * Gera o XML do evento de Carta de correção
	 */
	public static String l2sSEFAZXmlGerarCCe( boolean producao, long lote, String ufOrCodigo, String cpfOuCnpj, String chNFeOrRecibo, Date dhevento, int nSeqEvento, String descEvento)
	throws Exception
	{
		// ufOrCodigo may be a sigla or a code. getUfCod from the utils package turns it into the
		// numeric cOrgao.
		String codOrgaoUF = String.valueOf( br.com.dorrenex.api.utils.BRUtils.getUfCod(ufOrCodigo));
	
		// descEvento carries the correction text, which is written as xCorrecao, and it must be
		// non-empty. The fixed condition-of-use text is always added.
		if(StrUtils.isNullOrEmpty( descEvento))
		{
			throw new L2Exception("O parâmetro xCorrecao é obrigatório.");
		}

		String tipoEvento = "110110";
		String desc = "Carta de Correcao";
		String xCorrecao = null;

		return l2sSEFAZXmlEventoGenerico( producao, tipoEvento, desc, null, lote, codOrgaoUF, cpfOuCnpj, chNFeOrRecibo, dhevento, nSeqEvento, descEvento, xCorrecao, "A Carta de Correcao e disciplinada pelo paragrafo 1o-A do art. 7o do Convenio S/N, de 15 de dezembro de 1970 e pode ser utilizada para regularizacao de erro ocorrido na emissao de documento fiscal, desde que o erro nao esteja relacionado com: I - as variaveis que determinam o valor do imposto tais como: base de calculo, aliquota, diferenca de preco, quantidade, valor da operacao ou da prestacao; II - a correcao de dados cadastrais que implique mudanca do remetente ou do destinatario; III - a data de emissao ou de saida.", "1.00");
	}

	/**
	 * Gera o XML do evento de Cancelamento 
	 */
	public static String l2sSEFAZXmlGerarEventoCancelamento( boolean producao, int lote, String ufOuCod, String cpfOuCnpj, String chNFeOrRecibo, String nProt, Date dhevento, int nSeqEvento, String desc)
	throws Exception
	{
		// Widens the int lot to long and delegates.
		return l2sSEFAZXmlGerarEventoCancelamento(producao, (long) lote, ufOuCod, cpfOuCnpj, chNFeOrRecibo, nProt, dhevento, nSeqEvento, desc);
	}

	public static String l2sSEFAZXmlGerarEventoCancelamento( boolean producao, long lote, String ufOuCod, String cpfOuCnpj, String chNFeOrRecibo, String nProt, Date dhevento, int nSeqEvento, String desc)
	throws Exception
	{
		// nProt is required. desc becomes the xJust justification, and the description is fixed to
		// "Cancelamento".
		String codOrgaoUF = String.valueOf( br.com.dorrenex.api.utils.BRUtils.getUfCod(ufOuCod));

		if(StrUtils.isNullOrEmpty( nProt))
		{
			throw new L2Exception("O parâmetro nProt é obrigatório.");
		}

		String tipoEvento = "110111";
		String descEvento = "Cancelamento";
		String xCorrecao = null;
	
	return l2sSEFAZXmlEventoGenerico( producao, tipoEvento, descEvento, nProt, lote, codOrgaoUF, cpfOuCnpj, chNFeOrRecibo, dhevento, nSeqEvento, xCorrecao, desc, null, "1.00");
	}

	public static String l2sSEFAZXmlManifestacaoDestinatarioEvento(Object conectorSerial, String tipoEvento, long seqEvento, String chNFe, String motivo, String cpfOuCnpj,
	Date dataHoraEvento, int orgaoEmissor, String versao)
	throws Exception
	{
		// Delegates to MDEvento.buildXML with the resolved connector.
		return MDEvento.buildXML(getConector(conectorSerial), tipoEvento, seqEvento, chNFe, motivo, cpfOuCnpj, dataHoraEvento, orgaoEmissor, versao);
	}

	public static String l2sSEFAZXmlEventoGenerico( boolean producao, String tipoEvento, String desc, String nProt, int lote, String codOrgaoUF, String cpfOuCnpj, String chNFeOrRecibo, Date dhevento, int nSeqEvento, String desc2, String xCorrecao, String xCondUso, String verEvento)
	throws Exception
	{
		// Widens the int lot to long and delegates.
		return l2sSEFAZXmlEventoGenerico( producao, tipoEvento, desc, nProt, (long) lote, codOrgaoUF, cpfOuCnpj, chNFeOrRecibo, dhevento, nSeqEvento, desc2, xCorrecao, xCondUso, verEvento);
	}

	/**
	 * Evento Genérico.
	 */
	public static String l2sSEFAZXmlEventoGenerico( boolean producao, String tipoEvento, String desc, String nProt, long lote, String codOrgaoUF, String cpfOuCnpj, String chNFeOrRecibo, Date dhevento, int nSeqEvento, String desc2, String xCorrecao, String xCondUso, String verEvento)
	throws Exception
	{
		// All event overloads end here. The key is normalised through getChNFe, the author
		// document is reduced to digits, and the event time is formatted as TDateTimeUTC with no
		// timezone parameter.
		String chaveNFe = getChNFe(chNFeOrRecibo);
		
		String cnpj = StrUtils.somenteNumeros( cpfOuCnpj);
		String dataHora = DataFormatUtils.formatarValor( dhevento, "TDateTimeUTC", null);
		String xmlnsUrl = "http://www.portalfiscal.inf.br/nfe";
		String cTipoEvento = producao ? "1"	: "2";
		
		// A licence is needed only when producao is true.
		if(producao)
		{
			checkAuths("SEFAZ-XML", "SEFAZ-A1", "SEFAZ-A3", "SEFAZ-MSCAPI");
		}
		
		StringBuilder sb = new StringBuilder();
		// verEvento sets only the envEvento version. The evento, verEvento and detEvento versions
		// are fixed at "1.00".
		sb.append("<envEvento xmlns=\"" + xmlnsUrl + "\" versao=\"" + verEvento + "\">");
		sb.append("<idLote>").append( lote).append("</idLote>");
		sb.append("<evento xmlns=\"" + xmlnsUrl + "\" versao=\"1.00\">");
		// Same Id layout as l2sSEFAZCCeXML: "ID" + type + key + sequence number padded to two
		// digits.
		sb.append("<infEvento Id=\"ID" + tipoEvento + chaveNFe + StrUtils.concatLeft(String.valueOf( nSeqEvento), 2, "0") + "\">");
		sb.append("<cOrgao>").append( codOrgaoUF).append("</cOrgao>");
		sb.append("<tpAmb>").append(cTipoEvento).append("</tpAmb>");
		sb.append("<CNPJ>").append( cnpj).append("</CNPJ>");
		sb.append("<chNFe>").append(chaveNFe).append("</chNFe>");
		sb.append("<dhEvento>").append(dataHora).append("</dhEvento>");
		sb.append("<tpEvento>").append(tipoEvento).append("</tpEvento>");
		sb.append("<nSeqEvento>").append(nSeqEvento).append("</nSeqEvento>");
		sb.append("<verEvento>1.00</verEvento>");
		sb.append("<detEvento versao=\"1.00\">");
		sb.append("<descEvento>").append(desc).append("</descEvento>");
		// The four optional tags are written only when non-empty, always in this order: nProt,
		// then xCorrecao (from desc2), then xJust (from xCorrecao), then xCondUso. The free-text
		// ones are escaped.
		if(!StrUtils.isNullOrEmpty( nProt))
		{
			sb.append("<nProt>").append( nProt).append("</nProt>");
		}
		if(!StrUtils.isNullOrEmpty( desc2))
		{
			sb.append("<xCorrecao>").append( XMLUtil.escapeXMLString( desc2)).append("</xCorrecao>");
		}
		if(!StrUtils.isNullOrEmpty( xCorrecao))
		{
			sb.append("<xJust>").append( XMLUtil.escapeXMLString( xCorrecao)).append("</xJust>");
		}
		if(!StrUtils.isNullOrEmpty( xCondUso))
		{
			sb.append("<xCondUso>").append( XMLUtil.escapeXMLString( xCondUso)).append("</xCondUso>");
		}
		sb.append("</detEvento>");
		sb.append("</infEvento>");
		sb.append("</evento>");
		sb.append("</envEvento>");
		return sb.toString();
	}

	public static final String l2sSEFAZXmlInutilizarNFe( Object conectorMd5Serial, Object ano, String modelo, String serie, int nNFIni, int nNFFin, String xJust)
	throws Exception
	{
	
	    // Builds the NF-e number-range invalidation from the connector's "NfeInutilizacao"
	    // version, environment, UF code and CPF/CNPJ. The result is returned unsigned.
	    SEFAZConector conn = getConector(conectorMd5Serial);
	    String dataVersosVersao = conn.getNFe().getVersaoDados( "NfeInutilizacao");

	    String cpfcnpjAutor = conn.getCPFCNPJ();
	    int cUFAutor = conn.getCodUF();

		int ano_int;
		if(ano instanceof Date)
		{
			ano_int = ((Date) ano).getYear() + 1900;
		}
		else
		{
			ano_int = Integer.parseInt(String.valueOf(ano));
		}
		// Two-digit year, as in the CT-e builder: 2024 becomes "24".
		String ano_ = BRUtils.concatLeft(String.valueOf(ano_int % 2000), 2, "0");
		
	    // Unlike the CT-e Id, this one places the year right after the UF code. With a two-digit
	    // UF and a 14-digit CNPJ, the Id is "ID" plus 2 + 2 + 14 + 2 + 3 + 9 + 9 = 41 characters.
	    // The author document is used as the connector returns it, without digit filtering.
	    String Id = "ID" + cUFAutor + ano_ + cpfcnpjAutor + BRUtils.concatLeft(modelo, 2, "0") + BRUtils.concatLeft(serie, 3, "0") +
	    			BRUtils.concatLeft( String.valueOf(nNFIni), 9, "0") +
	    			BRUtils.concatLeft( String.valueOf( nNFFin), 9, "0");

	    StringBuilder sb = new StringBuilder();
	    sb.append("<inutNFe versao=\"").append( dataVersosVersao);
	    sb.append("\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
	    sb.append("<infInut Id=\"").append( Id).append("\">");
		sb.append("<tpAmb>").append( String.valueOf(conn.getTipoAmbiente())).append("</tpAmb>");
		sb.append("<xServ>INUTILIZAR</xServ>");
		sb.append("<cUF>").append( cUFAutor).append("</cUF>");
		sb.append("<ano>").append( ano_).append("</ano>");
		sb.append("<CNPJ>").append( cpfcnpjAutor).append("</CNPJ>");
		sb.append("<mod>").append( modelo).append("</mod>");
		sb.append("<serie>").append( serie).append("</serie>");
		sb.append("<nNFIni>").append( nNFIni).append("</nNFIni>");
		sb.append("<nNFFin>").append( nNFFin).append("</nNFFin>");
		sb.append("<xJust>").append(XMLUtil.escapeXMLString( xJust)).append("</xJust>");
	    sb.append("</infInut>");
	    sb.append("</inutNFe>");
	
	    return sb.toString();
	}

	public static String l2sSEFAZXmlInutilizarNFe( boolean producao, String ufOuCod, String cpfOuCnpj, Object ano, String modelo, String serie, int nNFIni, int nNFFin, String xJust)
	throws Exception
	{
		// Uses the shared _ultimaVersao, so the version depends on the last
		// l2sSEFAZConectorDefinirVersao call made anywhere in the process.
		return l2sSEFAZXmlInutilizarNFe( producao, _ultimaVersao, ufOuCod, cpfOuCnpj, ano, modelo, serie, nNFIni, nNFFin, xJust);
	}

	public static String l2sSEFAZXmlInutilizarNFe( boolean producao, String versao, String ufOuCod, String cpfOuCnpj, Object ano, String modelo, String serie, int nNFIni, int nNFFin, String xJust)
	throws Exception
	{
	
	    // Connector-free variant. The document is reduced to digits, the UF is converted with
	    // getUFNumber, and the environment comes from producao. The Id is laid out as in the
	    // connector-based overload.
	    String cnpj = StrUtils.somenteNumeros(cpfOuCnpj);
	    String cUF = String.valueOf(BRUtils.getUFNumber(ufOuCod));

		int ano_int;
		if(ano instanceof Date)
		{
			ano_int = ((Date) ano).getYear() + 1900;
		}
		else
		{
			ano_int = Integer.parseInt(String.valueOf(ano));
		}
		
	    String finalAno = StrUtils.concatLeft(String.valueOf(ano_int % 2000), 2, "0");
		
	    String id = "ID" + cUF + finalAno + cnpj + BRUtils.concatLeft(modelo, 2, "0") + BRUtils.concatLeft(serie, 3, "0") +
	    			BRUtils.concatLeft(String.valueOf(nNFIni), 9, "0") +
	    			BRUtils.concatLeft(String.valueOf( nNFFin), 9, "0");
	
	    return "<inutNFe versao=\"" + versao + "\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">" +
			"<infInut Id=\"" + id + "\">" +
			"<tpAmb>" + (producao ? "1" :"2") + "</tpAmb>" +
			"<xServ>INUTILIZAR</xServ>" +
			"<cUF>" + cUF+ "</cUF>" +
			"<ano>" + finalAno + "</ano>" +
			"<CNPJ>" + cnpj + "</CNPJ>" +
			"<mod>" + modelo + "</mod>" +
			"<serie>" + serie + "</serie>" +
			"<nNFIni>" + nNFIni + "</nNFIni>" +
			"<nNFFin>" + nNFFin + "</nNFFin>" +
			"<xJust>" + XMLUtil.escapeXMLString(xJust) + "</xJust>" +
			"</infInut>" +
			"</inutNFe>";
	}

	public static final boolean l2sSEFAZImprimirDANFE( String xml, String logoFile, String modelo, String sistemaEmissor, Object danfeFmt, Object objImpressora)
	throws Exception
	{
		// A DirectPrinterInterface argument wins. Anything else, null included, falls back to the
		// last configured printer, which may itself be null.
		DirectPrinterInterface impressora = (DirectPrinterInterface) (objImpressora != null && objImpressora instanceof DirectPrinterInterface
				? objImpressora : _ultimaImpressora);
		
		return ImprimirDANFETexto.imprimirDireto( xml, logoFile, modelo, sistemaEmissor, impressora, getMap(danfeFmt));
	}

	public static final boolean l2sSEFAZImpressaoConfiguraBematech( String porta, String modelo, Object danfeFmt)
	throws Exception
	{
		// PORTA and MODELO are added to a copy of the options, overriding any keys with the same
		// names.
		Map<String, Object> danfeFmt2 = getMap(danfeFmt);
		danfeFmt2.put("PORTA", porta);
		danfeFmt2.put("MODELO", modelo);

		// Returns true when the factory produced a printer. That printer also becomes
		// _ultimaImpressora.
		return l2sSEFAZImpressaoConfiguraImpressora( "BEMATECH", danfeFmt2) != null;
	}

	public static final DirectPrinterInterface l2sSEFAZImpressaoConfiguraImpressora( String tipoImpressora, Object danfeFmt)
	throws Exception
	{
		// Each factory call that returns replaces the remembered printer, even when it returns
		// null.
		DirectPrinterInterface impressora = PrinterFactory.get( tipoImpressora, getMap(danfeFmt));
		_ultimaImpressora = impressora;
		return impressora;
	}

	private static MDFe getMDFe(Object conectorSerial)
	throws L2Exception, XPathException, IOException
	{
		SEFAZConector conn = getConector( conectorSerial);
		return conn.getMDFe();
	}

	public static final String l2sSEFAZMDFeStatusServico( Object conector, String xml)
	throws Exception
	{
		MDFe mdfe = getMDFe( conector);
		if(StrUtils.isNullOrEmpty(xml))
		{
			// A null or empty argument builds a default status request with version "3.00" and the
			// connector's environment.
			xml = "<consStatServMDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\" versao=\"3.00\"><tpAmb>" +
				mdfe.getConector().getTipoAmbiente() +
				"</tpAmb><xServ>STATUS</xServ></consStatServMDFe>";
		}
		return mdfe.callMDFeStatusServico( xml);
	}

	public static final String l2sSEFAZMDFeRecepcao( Object conector, String xml)
	throws Exception
	{
		return getMDFe( conector).callMDFeRecepcao( xml);
	}

	public static final String l2sSEFAZMDFeRetRecepcao( Object conector, String reciboOuXML)
	throws Exception
	{
		MDFe mdfe = getMDFe( conector);
		// Input below 50 characters is treated as a receipt number and wrapped in consReciMDFe
		// version "3.00".
		if(reciboOuXML.length() < 50)
		{
			reciboOuXML = "<consReciMDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\" versao=\"3.00\"><tpAmb>" +
				mdfe.getConector().getTipoAmbiente() + 
				"</tpAmb><nRec>" + reciboOuXML  +
				"</nRec></consReciMDFe>";
		}
		return mdfe.callMDFeRetRecepcao( reciboOuXML);
	}

	public static final String l2sSEFAZMDFeRecepcaoEvento( Object conector, String xml)
	throws Exception
	{
		return getMDFe( conector).callMDFeRecepcaoEvento( xml);
	}

	public static final String l2sSEFAZMDFeConsulta( Object conector, String xmlOrChave)
	throws Exception
	{
		MDFe mdfe = getMDFe( conector);
		// Input of up to 44 characters is treated as a key and reduced to digits. The request
		// version comes from the MDF-e data version.
		if(xmlOrChave.length() <= 44)
		{
			String chave = StrUtils.somenteNumeros( xmlOrChave);
			xmlOrChave = "<consSitMDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\" versao=\"" + mdfe.getVersaoDados() + 
				"\"><tpAmb>" + mdfe.getConector().getTipoAmbiente() +
				"</tpAmb><xServ>CONSULTAR</xServ><chMDFe>" + 
				chave + "</chMDFe></consSitMDFe>";
		}
		return mdfe.callMDFeConsulta( xmlOrChave);
	}

	public static final String l2sSEFAZMDFeConsNaoEnc( Object conector, String xml)
	throws Exception
	{
		return getMDFe( conector).callMDFeConsNaoEnc( xml);
	}

	/**
	 * Creates a new document builder through each module's own MakerProxy. "GNRE" uses version
	 * "1.00", while "MDFE" and "CTE" both use "3.00", with case ignored. Any other module name,
	 * "NFE" included, returns null.
	 */
	public static final XMLBuilderIntf l2sSEFAZXMLCriarNovo( Object conector, String modulo, Object options)
	throws Exception
	{
		if( "GNRE".equalsIgnoreCase(modulo))
		{
			return br.com.dorrenex.api.sefaz.gnre.MakerProxy.l2sSEFAZGNREXMLCriarLote(conector, "1.00");
		}
		else if( "MDFE".equalsIgnoreCase(modulo))
		{
			return br.com.dorrenex.api.sefaz.mdfe.MakerProxy.l2sSEFAZMDFEXMLCriarLote(conector, "3.00");
		}
		else if( "CTE".equalsIgnoreCase(modulo))
		{
			return br.com.dorrenex.api.sefaz.cte.MakerProxy.l2sSEFAZCTEXMLCriarLote(conector, "3.00");
		}
		
		return null;
	}

	public static String l2sSEFAZXMLobterXML( Object xmlMaker)
	throws L2Exception, TransformerException
	{
		// getXMLBuilder resolves the handle to a builder, and that builder's current XML is
		// returned.
		XMLBuilderIntf gnxml = getXMLBuilder( xmlMaker);
		return gnxml.getXML();
	}

	public static List<Map<String,Object>> l2sSEFAZXMLobterAssinaturas( String xml, boolean download)
	throws Exception
	{
		// Listing signatures always requires one of the four licences. The download flag is passed
		// through to SignatureExtractor.
		checkAuths("SEFAZ-XML", "SEFAZ-A1", "SEFAZ-A3", "SEFAZ-MSCAPI");
		return SignatureExtractor.extract(xml, download);
	}

}
