/*
 * Signs PDFs with a certificate described by a plain configuration map and reads back the
 * signatures already in a PDF. l2sSIGNATUREopenCert only builds that map; l2sSIGNATUREsignPDF
 * takes it as certO, and getCertificate and getTSAClient read its keys to load the key pair and an
 * optional timestamp client. Loaded certificates are kept in the shared static certs cache, which
 * is touched only inside the synchronized getCertificate. Both public operations first call
 * checkLic, which advances a shared static counter.
 */
package br.com.dorrenex.api.digitalsignature;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.icp.X509CertA3;
import br.com.dorrenex.api.icp.X509CertMsCapi;
import br.com.dorrenex.api.icp.X509CertParts;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.Store;

public class MakerProxy {

	public static final String VERSION_NUMBER = "1.0.5";

	public static final String COMPILATION_DATE = "2019-08-05";

	public static final String API_RESOURCE_NAME = "ASSINATURA-DIGITAL";
	
	private static final String CERTIFICADO_A1 = "A1";

	private static final String CERTIFICADO_A3 = "A3";

	private static final String CERTIFICADO_MSCAPI = "MsCapi";

	/**
	 * The cache key is type, path and password joined by "_". Entries are never removed, so a
	 * certificate is loaded once per distinct key for the life of the JVM.
	 */
	private static final Map<String, X509CertParts> certs =	new TreeMap<String, X509CertParts>();

	
	/*
	 * Monta os dados de configuração do certificado.
	 * 
	 * certTipo 	Tipo do certificado (A1, A3, MsCapi)
	 * certConfPath	Caminho para o arquivo do certificado.
	 * certPass		Senha do certificado.
	 * tsaUrl		URL de acesso ao serviço de carimbo de tempo. Opcional. 
	 */
	public static final Object l2sSIGNATUREopenCert(String certTipo, String certConfPath, String certPass, String tsaUrl) throws Exception {
		// This overload always marks the layer as SERVIDOR.
		boolean cliente = false;
		return MakerProxy.l2sSIGNATUREopenCert(certTipo, certConfPath, certPass, tsaUrl, cliente);
	}
	
	/**
	 * Nothing is validated or loaded here; null values are stored as given, and a bad type or path
	 * only fails later in getCertificate.
	 */
	public static final Object l2sSIGNATUREopenCert(String certTipo, String certConfPath, String certPass, String tsaUrl, boolean cliente) throws Exception {
		
		Map<String, String> dados = new TreeMap<String, String>();
		dados.put("TIPO", certTipo);
		dados.put("CERTIFICADO", certConfPath);
		dados.put("SENHA", certPass);
		dados.put("TSA", tsaUrl);
		dados.put("CAMADA", (cliente) ? "CLIENTE" : "SERVIDOR");
		return dados;
	}

	
	
	/**
	 * Returns the upload response text when serverUrl is set, an empty string when it is not, and
	 * null when the user cancels the file chooser.
	 */
	public static String l2sSIGNATUREsignPDF(Object certO, String srcPdf, String dstPdf, String flowName, Object params, String serverUrl) throws Exception {
		
		MakerProxy.checkLic();
		
		boolean externalSig = false;
		
		X509CertParts cert = MakerProxy.getCertificate(certO);
		// Signing needs both the private key and the certificate, so either one being null stops
		// the call before any file work.
		if ((cert.getPrivateKey() == null) || (cert.getCertificate() == null)) {
			throw(new L2Exception("Falha ao tentar carregar o certificado."));
		}
		
		TSAClient tsaClient = MakerProxy.getTSAClient(certO);
		CreateSignature signing = new CreateSignature(cert.getPrivateKey(), cert.getCertificate());
		signing.setExternalSigning(externalSig);

		File inFile;


		if ((srcPdf != null) && (!"".equals(srcPdf))) {
			
			String s = srcPdf.toUpperCase();
			if (s.startsWith("HTTP://") || s.startsWith("HTTPS://")) {
				inFile = File.createTempFile("tmp", ".pdf");
				RemoteHelper.fileDownload2(srcPdf, inFile.getAbsolutePath(), null);
				inFile.deleteOnExit();
				srcPdf = inFile.getAbsolutePath();
				
			} else {
				inFile = new File(srcPdf);
			}
			
		}
		else {
			
			// An empty or null source falls back to the interactive chooser, and a null choice
			// ends the call without signing.
			inFile = SignerFileChooser.choosePDF();
			if (inFile == null) {
				return null;
			}
			
		}
		
		
		// A blank destination becomes a temporary file that is deleted when the JVM exits.
		if ((dstPdf == null) || ("".contentEquals(dstPdf))) {
			File outFile = File.createTempFile("tmp_assinado_", ".pdf");
			dstPdf = outFile.getCanonicalPath();
			outFile.deleteOnExit();
		}
		File outFile = new File(dstPdf);

		// The map holds subject DN attributes by type. It is empty when the subject does not match
		// loadCertInfos's pattern, and then userName is null and location stays empty.
		Map<String, String> dados = MakerProxy.loadCertInfos(cert.getCertificate());

		String userName = dados.get("CN");
		// Location joins L, ST and C in that order, skipping empty ones; for example L=Campinas
		// and C=BR give "Campinas, BR".
		StringBuilder location = new StringBuilder();
		if (!StrUtils.isNullOrEmpty(dados.get("L"))) { location.append(dados.get("L")); }
		if (!StrUtils.isNullOrEmpty(dados.get("ST"))) { if (location.length() > 0) { location.append(", "); }  location.append(dados.get("ST")); }
		if (!StrUtils.isNullOrEmpty(dados.get("C"))) { if (location.length() > 0) { location.append(", "); }  location.append(dados.get("C")); }
		
		// A non-empty "motivo" entry in params, converted with String.valueOf, replaces the
		// default reason; a missing, null or empty entry keeps "Assinatura".
		String reason = "Assinatura";
		if (params != null && params instanceof Map) {
			Map<String, Object> paramsMap = (Map<String, Object>) params;
			if (paramsMap.containsKey("motivo") && paramsMap.get("motivo") != null && !StrUtils.isNullOrEmpty(String.valueOf(paramsMap.get("motivo")))) {
				reason = String.valueOf(paramsMap.get("motivo"));
			}
		}
		
		signing.signDetached(inFile, outFile, tsaClient, userName, location.toString(), reason);

		if (!StrUtils.isNullOrEmpty(serverUrl)) {
			// Envia o arquivo assinado ao servidor
			Map<String, Object> arquivo =  new TreeMap<String, Object>();
			arquivo.put("file", outFile);
			// The subject DN attributes go as form fields and the signed file goes under "file".
			// The response text is returned whatever its status code.
			RemoteResponse r = RemoteServer.postSync(serverUrl + "/l2s/digitalsignature/", dados, arquivo);
			return r.text;
		}

		return "";
	}
	
	

	
	
	private static int _opCount = 0;
	/**
	 * The counter rises once before the first test and again before the second. The first test
	 * fails whenever authorization exists, so a normal call adds 2; a call that throws in the
	 * first branch adds only 1. Starting from 0, the fourth call reaches 7 and queries
	 * Authorization. The second branch waits 5 seconds before throwing.
	 */
	private static void checkLic() throws L2Exception {
		_opCount++;
		if (((_opCount % 7) == 0) && (!Authorization.hasAuth(MakerProxy.API_RESOURCE_NAME, MakerProxy.COMPILATION_DATE))) {
			throw new L2Exception("A API de assinatura digital est\u00e1 em modo de demonstra\u00e7\u00e3o. Acesse: HTTP://www.vendor.example/ para obter uma licen\u00e7a.");
			
		} else if (((++_opCount % 20) == 0) && (!Authorization.hasAuth(MakerProxy.API_RESOURCE_NAME, MakerProxy.COMPILATION_DATE))) {
			try { Thread.sleep(5000); } catch (InterruptedException e) { e.printStackTrace(); }
			throw new L2Exception("A API de assinatura digital est\u00e1 em modo de demonstra\u00e7\u00e3o. Acesse o site: HTTP://www.vendor.example/ para obter uma licen\u00e7a.");
		}
	}
	
	
	
    // Extrai os atributos do DN do titular (CN, C, ST, L, ...)
    private static Map<String, String> loadCertInfos(X509Certificate certificate) throws Exception {
    	Map<String, String> dados = new TreeMap<String, String>();
    	if (certificate != null) {
	    	// The whole subject string must start with "CN=" and contain no ",OU=" anywhere. For
	    	// "CN=Signer,L=Campinas,C=BR" the map becomes {C=BR, CN=Signer, L=Campinas}. A
	    	// repeated attribute type keeps its last value, and any non-matching subject yields an
	    	// empty map.
	    	String s = certificate.getSubjectDN().getName();
			if (s.matches("^CN=(((?!,OU=).)+)")) {
				LdapName ldp = new LdapName(s);
				List<Rdn> l = ldp.getRdns();
				for (int i = 0; i < l.size(); i++) {
					String valueType = l.get(i).getType();
					String valueContent = (String) l.get(i).getValue();
					dados.put(valueType, valueContent);
				}
				
				return dados;
			}
    	}

		return dados;
    }


	

	
	private static TSAClient getTSAClient(Object certO) throws Exception {
		TSAClient tsaClient = null;
		Map<String, String> dados = (Map<String, String>)certO;
		String tsaUrl = (String) dados.get("TSA");
		// A missing or empty TSA value, or the text "null" in any case, gives a null client. Any
		// other value must be a valid URL, or the URL constructor throws.
		if ((tsaUrl != null) && (!"".equals(tsaUrl)) && (!"null".equalsIgnoreCase(tsaUrl))) {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			tsaClient = new TSAClient(new URL(tsaUrl), null, null, digest);
		}
		
		return tsaClient;
	}

	
	/**
	 * Synchronization keeps the shared TreeMap consistent and stops two concurrent calls from
	 * loading the same certificate twice. A certO that is not a Map throws ClassCastException.
	 */
	private static synchronized X509CertParts getCertificate(Object certO) throws Exception {

		Map<String, String> dados = (Map<String, String>)certO;

		String certTipo = (String) dados.get("TIPO");
		String certConfPath = (String) dados.get("CERTIFICADO");
		String certPass = (String) dados.get("SENHA");

		String key = certTipo + "_" + certConfPath + "_" + certPass;
		if (certs.containsKey(key)) {
			return certs.get(key);
		}
		
		Object o = null;
		// The type match ignores case, so "a1" selects X509CertA1. A null or unknown type leaves o
		// null and throws below.
		if (CERTIFICADO_A1.equalsIgnoreCase(certTipo)) {
			o = new X509CertA1(certConfPath, certPass);

		} else if (CERTIFICADO_A3.equalsIgnoreCase(certTipo)) {
			o = new X509CertA3(certConfPath, certPass);

		} else if (CERTIFICADO_MSCAPI.equalsIgnoreCase(certTipo)) {
			o = new X509CertMsCapi(certConfPath, certPass);
			
		}

		if (o == null) {
			throw(new L2Exception("Tipo de certificado não suportado: " + certTipo));
		}
		
		X509CertParts certParts = ((X509Cert) o).loadCertificateInfos();
		// The expression yields an integer from 0 to 19, so the authorization check runs on about
		// 1 in 20 fresh loads.
		if ((int) (Math.random() * 20) == 10) {
			Authorization.checkAuth(MakerProxy.API_RESOURCE_NAME, MakerProxy.COMPILATION_DATE);
		}
		
		// Only a successful load is cached, so a failed load is tried again on the next call.
		certs.put(key, certParts);
		return certParts;
	}


	
	
	/**
	 * Returns one map per signature with SERIAL, NOME, validity dates and VALIDA, or an empty list
	 * when the PDF has none. Any exception appends one entry with VALIDA false and the message
	 * under NOME, after the entries already collected.
	 */
	public static List<Map<String, Object>> l2sSIGNATUREcheckSignaturePDF(String srcPdf) throws L2Exception {
		MakerProxy.checkLic();
		
		
		List<Map<String, Object>> assinaturas = new ArrayList<Map<String, Object>>();
		
		PDDocument document = null;
		try {
			File file = new File(srcPdf);
			document = PDDocument.load(file);
			
			//Get the document signature
			List<PDSignature> signatureDictionaries = document.getSignatureDictionaries();
			
			if (signatureDictionaries.isEmpty()) {
				return assinaturas;
			}
			
			
			//Getting info from the signature
			for (PDSignature sig : document.getSignatureDictionaries()){
				
				Map<String, Object> assinatura = new TreeMap<String, Object>();
				
				COSString contents = (COSString)sig.getCOSObject().getDictionaryObject(COSName.CONTENTS);
				
				// A new stream on the same file is opened for each signature, and getSignedContent
				// reads the bytes that signature covers.
				FileInputStream fis = new FileInputStream(file);
				byte[] buf;
				try {
					buf = sig.getSignedContent(fis);
				} finally {
					fis.close();
				}
				
				CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(buf), contents.getBytes());
				Store certificatesStore = signedData.getCertificates();
				
				Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
				// Only the first signer and its first matching certificate are used. When either
				// is missing, next() throws, and the exception becomes the error entry.
				SignerInformation signerInformation = (SignerInformation)signers.iterator().next();
				Collection matches = certificatesStore.getMatches(signerInformation.getSID());
				
				//Get the certificate
				X509CertificateHolder certificateHolder = (X509CertificateHolder) matches.iterator().next();
				X509Certificate certFromSignedData = new JcaX509CertificateConverter().getCertificate(certificateHolder);

				assinatura.put("SERIAL", certFromSignedData.getSerialNumber());
				assinatura.put("NOME", certFromSignedData.getSubjectX500Principal().getName());
				assinatura.put("VALIDADE_FINAL", certFromSignedData.getNotAfter());
				assinatura.put("VALIDADE_INICIAL", certFromSignedData.getNotBefore());
				
				//Verify if the document is ok
				boolean valid = signerInformation.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certFromSignedData));
				assinatura.put("VALIDA", valid);
				
				assinaturas.add(assinatura);
			}
			
			// Nulling the document after closing it keeps the finally block from closing it a
			// second time.
			document.close();
			document = null;
			
		} catch (Exception e) {
			Map<String, Object> assinatura = new TreeMap<String, Object>();
			assinatura.put("VALIDA", false);
			assinatura.put("NOME", e.getMessage());
			assinaturas.add(assinatura);
			
		} finally {
			if (document != null) {
				try { document.close(); } catch (Exception e) { e.printStackTrace(); }
			}
		}
		return assinaturas;
	}
}
