/*
 * Exposes static entry points that build a certificate descriptor, sign PDFs (one or a batch),
 * sign files as CAdES or PKCS#7, sign text and XML, and check the signatures in a PDF. Callers
 * first get a descriptor map from l2sSIGNATUREopenCert and pass it to the signing methods, which
 * read the type, certificate and password from it. Loaded key and certificate pairs are kept in a
 * static cache shared by all callers, and a static counter drives periodic license checks. Inputs
 * may be local paths, http(s) URLs downloaded to temp files, or picked in a chooser when empty;
 * with a url, the signed outputs are posted there and the reply is returned.
 */
package br.com.dorrenex.api.digitalsignature;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.icp.X509CertA3;
import br.com.dorrenex.api.icp.X509CertMsCapi;
import br.com.dorrenex.api.icp.X509CertParts;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * API de assinatura de arquivos pdf, XML...
 */

public class MakerProxy{

	/**
	 * Sent with the descriptor as API_VERSION; COMPILATION_DATE below is also passed to every
	 * Authorization call.
	 */
	public static final String VERSION_NUMBER = "1.7.0";
	public static final String COMPILATION_DATE = "2023-09-28";
	public static final String API_RESOURCE_NAME = "ASSINATURA-DIGITAL";

	private static final String CERTIFICADO_A1 = "A1";
	private static final String CERTIFICADO_A3 = "A3";
	private static final String CERTIFICADO_MSCAPI = "MsCapi";

	/**
	 * Cache of loaded certificates keyed by "tipo_certificado_senha". It is static, so every
	 * caller shares it. Nothing in this class removes entries.
	 */
	private static final Map<String, X509CertParts> certs = new TreeMap<String, X509CertParts>();

	/**
	 * Raised by two on each checkLic call; its residues mod 7 and mod 20 decide when authorization
	 * is checked.
	 */
	private static int _opCount = 0;

	/**
	 * Same as the five-argument overload with assinar_no_cliente false, so CAMADA becomes
	 * SERVIDOR.
	 */
	public static final Object l2sSIGNATUREopenCert(String tipo, String certificado, String senha, String tsa) throws Exception{
		return l2sSIGNATUREopenCert(tipo, certificado, senha, tsa, false);
	}

	/**
	 * Builds the descriptor map that all signing methods expect. getCert and getCertificate read
	 * TIPO, CERTIFICADO and SENHA from it, and getTSAClient reads TSA. Nothing is loaded or
	 * checked here, so a bad path or password only fails at the first signing call.
	 */
	public static final Object l2sSIGNATUREopenCert(String tipo, String certificado, String senha, String tsa, boolean assinar_no_cliente ) throws Exception{
		Map<String, Object> map = new TreeMap<String, Object>();

		map.put("TIPO", tipo);
		map.put("CERTIFICADO", certificado);
		map.put("SENHA", senha);
		map.put("TSA", tsa);
		map.put("CAMADA",  assinar_no_cliente ? "CLIENTE" : "SERVIDOR");
		map.put("API_VERSION",  VERSION_NUMBER );
		map.put("API_COMPILATION_DATE",  COMPILATION_DATE );

		return map;
	}
	

	/**
	 * Assina um arquivo PDF e marca a assinatura como CERTIFICAÇÃO
	 * .
	 * Se url for informada, o arquivo assinado é enviado ao servidor informado.
	 * .
	 * Opções válidas no parâmetro opcoes:
	 * 	assinante - String com o nome do responsável pela assinatura.
	 * 	local - String com o local da assinatura.
	 * 	assinatura_visivel - boolean indicando se a assinatura deve ser visível.
	 * 	assinatura_largura - int com a largura da assinatura em pixels.
	 * 	assinatura_posicao_x - int com a posição x no documento onde a assinatura será gerada.
	 * 	assinatura_posicao_y - int com a posição y no documento onde a assinatura será gerada.
	 * 	assinatura_imagem - byte[] ou String (nome+extensão do arquivo), Nome + extensão do arquivo de imagem inserido na assinatura.
	 * 	assinatura_pagina - int, índice da página (base 0) onde gerar a assinatura.
	 * 	assinatura_zoom - int, nivel de zoom. 0 = automatico
	 * 			-x = reduz em x%
	 * 			+x = aumenta em x%
	 * 
	 * @param pdf_input - nome do arquivo pdf a ser assinado.
	 * @param pdf_output - nome do arquivo pdf assinado.
	 * @param opcoes - objeto Map com as opções a serem utilizadas.
	 * @param url - url do servidor para onde o arquivo assinado é enviado
	 */
	public static String l2sSIGNATUREsignPDF(Object certificado, String pdf_input, String pdf_output, String callbackFlow, Object opcoes, String url) throws Exception{
		// Wraps the single file as a one-entry batch so it shares the whole batch path.
		Map<String, String> pdfs = new TreeMap<String, String>();
		// An empty key makes the batch open the file chooser, and a TreeMap cannot hold a null
		// key.
		if( pdf_input==null ) pdf_input = "";
		pdfs.put(pdf_input, pdf_output);

		Map<String, String> saida = l2sSIGNATUREsignPDFsBatch( certificado, pdfs, callbackFlow, opcoes, url);

		if( saida!=null && saida.size()>0 ){
			// With one input there is one output, so the first value is the signed path or the
			// server's reply for it. If the chooser is cancelled the batch returns null and so
			// does this method.
			return saida.get( saida.keySet().iterator().next() );
		}
		return null;
	}

	/**
	 * Assina arquivos PDF e marca a assinatura como CERTIFICAÇÃO
	 * .
	 * Se url for informada, os arquivos assinados são enviados ao servidor informado.
	 * .
	 * Opções válidas no parâmetro opcoes:
	 * 	assinante - String com o nome do responsável pela assinatura.
	 * 	local - String com o local da assinatura.
	 * 	assinatura_visivel - boolean indicando se a assinatura deve ser visível.
	 * 	assinatura_largura - int com a largura da assinatura em pixels.
	 * 	assinatura_posicao_x - int com a posição x no documento onde a assinatura será gerada.
	 * 	assinatura_posicao_y - int com a posição y no documento onde a assinatura será gerada.
	 * 	assinatura_imagem - byte[] ou String (nome+extensão do arquivo), Nome + extensão do arquivo de imagem inserido na assinatura.
	 * 	assinatura_pagina - int, índice da página (base 0) onde gerar a assinatura.
	 * 	assinatura_zoom - int, nivel de zoom. 0 = automatico
	 * 			-x = reduz em x%
	 * 			+x = aumenta em x%
	 * 
	 * @param pdfs_input - Key/Value, onde KEY representa o nome do arquivo pdf a ser assinado e o VALUE corresponde ao nome do arquivo pdf assinado.
	 * @param certificado - retorno da função l2sSIGNATUREopenCert
	 * @param opcoes - objeto Map com as opções a serem utilizadas.
	 */
	public static Map<String, String> l2sSIGNATUREsignPDFsBatch(Object certificado, Object pdfs_input, String callbackFlow, Object opcoes, String url) throws Exception{
				
		// The caller's map is used as given, so files are signed in its iteration order. Outputs
		// go into a TreeMap sorted by input path.
		Map<String, Object> pdfs_signs = (Map<String, Object>) pdfs_input;
		Map<String, String> pdfs_outputs = new TreeMap<String, String>();
		checkLic();
		
		File pdf = null, pdf_f = null;
		boolean assinatura_externa = false;

		// Loading the certificate and the TSA client once before the loop means every file is
		// signed with the same key and timestamp authority.
		X509CertParts cert = getCertificate(certificado);
		TSAClient tsaClient = getTSAClient(certificado);
		Map<String, String> map = loadCertInfos( cert.getCertificate() );

		// The signer name defaults to the certificate's CN. loadCertInfos returns an empty map
		// when the DN does not match its pattern, so the default can then be null.
		String signer_name = getString( opcoes, "assinante", map.get("CN") );
		StringBuilder sbLocation = new StringBuilder();
		
		String localInformado = getString( opcoes, "local", null );
		// An explicit "local" wins. Otherwise the location joins L, ST and C, skipping empty ones:
		// L=Recife, ST=PE, C=BR gives "Recife, PE, BR", and without L it gives "PE, BR".
		if( !StrUtils.isNullOrEmpty(localInformado) ) {
			sbLocation.append( localInformado );
		}
		else {
			if( !StrUtils.isNullOrEmpty( map.get("L") ) )
				sbLocation.append( map.get("L") );
			if( !StrUtils.isNullOrEmpty( map.get("ST") ) ){
				if( sbLocation.length()>0 ) sbLocation.append(", ");
				sbLocation.append( map.get("ST") );
			}
			if( !StrUtils.isNullOrEmpty( map.get("C") ) ){
				if( sbLocation.length()>0 ) sbLocation.append(", ");
				sbLocation.append( map.get("C") );
			}
		}
		// The reason defaults to callbackFlow when no "motivo" option is given.
		String motivo = getString( opcoes, "motivo", callbackFlow );
		
		
		for (Entry<String, Object> entry : pdfs_signs.entrySet()) {
			String pdf_path = entry.getKey();
			String pdf_f_path = entry.getValue()==null? null: String.valueOf(entry.getValue());
			
			// An empty path opens the chooser. Cancelling returns null at once, and outputs
			// already signed in this call are not returned.
			if (pdf_path == null || "".equals(pdf_path)) {
				pdf = SignerFileChooser.choosePDF();
				if (pdf == null)
					return null;
			} else {
				String sUp = pdf_path.toUpperCase();
				// The prefix test is case-insensitive because it compares the upper-cased copy.
				// The download goes to a temp file that is removed when the JVM exits.
				if (sUp.startsWith("HTTP://") || sUp.startsWith("HTTPS://")) {
					pdf = File.createTempFile("tmp", ".pdf");
					RemoteHelper.fileDownload2(pdf_path, pdf.getAbsolutePath(), null);
					pdf.deleteOnExit();
				} 
				else {
					pdf = new File(pdf_path);
				}
			}

			// Without an output name the signed PDF goes to a new temp file. That file is not
			// marked deleteOnExit here, so it stays after exit.
			if (pdf_f_path == null || "".equals(pdf_f_path)) {
				pdf_f_path = File.createTempFile("tmp_assinado_", ".pdf").getCanonicalPath();
			}
			pdf_f = new File(pdf_f_path);
			
			// A new signer is made for each file, so visible-signature settings never carry over
			// from one file to the next.
			CreateSignature signer = new CreateSignature( cert.getPrivateKey(), cert.getCertificate() );
			signer.setExternalSigning( assinatura_externa );
			
			// assinatura visível ?
			if( getBoolean(opcoes, "assinatura_visivel", false ) ){ 
				// Page defaults to 0 and zoom to -50 (shrink by 50%). Width and positions stay
				// null unless given; positions are read as strings.
				signer.exibirAssinatura( getInteger(opcoes, "assinatura_largura", null ), 
						getString(opcoes, "assinatura_posicao_x", null ),
						getString(opcoes, "assinatura_posicao_y", null ), 
						getString(opcoes, "assinatura_imagem", null ), 
						getInteger(opcoes, "assinatura_pagina", 0 ), 
						getInteger(opcoes, "assinatura_zoom", -50 ) );
			}
			// Only "certificar", in any case, or a missing option makes a certification signature.
			// Any other value gives an ordinary signature.
			boolean assinatura_certificacao =  "certificar".equalsIgnoreCase(getString(opcoes, "assinatura_tipo", "certificar"));
			signer.signDetached(pdf, pdf_f, tsaClient , signer_name, sbLocation.toString(), motivo, assinatura_certificacao);
			// Results are keyed by the original input, so a URL input maps to its local signed
			// file. A chooser input is keyed by "".
			pdfs_outputs.put(pdf_path, pdf_f.getAbsolutePath());
		}
		
		if (!StrUtils.isNullOrEmpty(url)) {

			// envia os arquivos assinados para o servidor
			Map<String, File> pdfs_files_to_remote = new TreeMap<String, File>();

			// Each file gets the field name file_1, file_2… in sorted input order. origin2target
			// remembers which input each field name came from, so the reply can be mapped back.
			Map<String, String> origin2target = new TreeMap<String, String>();
			int ix = 0;
			for (Entry<String, String> entry : pdfs_outputs.entrySet()) {
				ix++;
				pdfs_files_to_remote.put("file_"+ix, new File(entry.getValue()));
				origin2target.put("file_"+ix, entry.getKey());
			}

			// The certificate subject fields go along as form data with the files.
			RemoteResponse response = RemoteServer.postSync(url + "/l2s/digitalsignature/", map, pdfs_files_to_remote );
			{
				Map<String, String> retorno = new TreeMap<String, String>();
				// The reply is read as JSON from field name to value, and each value replaces the
				// local path for that input. If the reply is not JSON, the local paths are
				// returned unchanged.
				if( JsonUtils.jsonToMap(response.text, retorno) ){
					for (Entry<String, String> entry : retorno.entrySet()) {
						pdfs_outputs.put( origin2target.get(entry.getKey()), entry.getValue());
					}
				}
			}
		}
		
		return pdfs_outputs;
	}
	
	
	/**
	 * Builds a new X509Cert from the descriptor each time, without the certificate cache, and
	 * returns what signTextBase64 produces.
	 */
	public static String l2sSIGNATUREsignText(Object certificado, String texto ) throws Exception{
		checkLic();
		X509Cert x509 = getCert(certificado);
		return x509.signTextBase64(texto);
	}
	
	/**
	 * A Boolean is used as is. Any other non-null value is true only for TRUE, SIM, S, YES or Y
	 * (any case) or exactly "1", so "no" or "2" give false, not the default. A missing key, a null
	 * value or unreadable options give the default.
	 */
	private static boolean getBoolean(Object opcoes, String key, boolean _default) {
		Map<String, Object> map = getMap(opcoes);
		if( map!=null && map.containsKey(key) ){
			Object ob = map.get(key);
			if( ob!=null ) {
				if( ob instanceof Boolean ) {
					return (boolean)ob;
				} 
				else {
					String s = String.valueOf(ob);
					return s.equalsIgnoreCase("TRUE") ||
						s.equalsIgnoreCase("SIM") ||
						s.equalsIgnoreCase("S") ||
						s.equalsIgnoreCase("YES") ||
						s.equalsIgnoreCase("Y") ||
						s.equals("1");
				}
					
			}
		}
		return _default;
	}

	/**
	 * Accepts a Map as is, or a string starting with "{" parsed as JSON. Anything else, or JSON
	 * that fails to parse, gives null, and the getters then fall back to their defaults.
	 */
	private static Map<String, Object> getMap(Object opcoes) {
		if( opcoes ==null) return null;
		if( opcoes instanceof Map ){
			return (Map)opcoes;
		}
		else if( opcoes instanceof String) {
			String s = (String) opcoes;
			if( s.startsWith("{") ) {
				Map<String, Object> map2 = new TreeMap<String, Object>();
				if( JsonUtils.jsonToMap(s, map2) ){
					return map2;
				}
			}
		}
		return null;
	}

	private static Integer getInteger(Object opcoes, String key, Integer _default) {
		Map<String, Object> map = getMap(opcoes);
		if( map!=null && map.containsKey(key) ){
			Object ob = map.get(key);
			// A Number is truncated (3.9 gives 3). Other values go through parseInt, so "abc"
			// throws NumberFormatException instead of using the default.
			if( ob!=null ) return ob instanceof Number ? ((Number)ob).intValue() : Integer.parseInt(String.valueOf(ob));
		}
		return _default;
	}

	private static String getString(Object opcoes, String key, String _default) {
		Map<String, Object> map = getMap(opcoes);
		if( map!=null && map.containsKey(key) ){
			Object ob = map.get(key);
			if( ob!=null ) return String.valueOf(ob);
		}
		return _default;
	}

	/**
	 * Same input and output handling as l2sSIGNATUREsignFileCADES, but signs through
	 * CadesSignerImpl with the given policy version, and a temp output is deleted when the JVM
	 * exits.
	 */
	public static String l2sSIGNATUREsignFileCadesVersao(Object certificado, String file_input, String policyVersion, String file_output, String callbackFlow, Object opcoes, String url ) throws Exception{
		checkLic();
		
		X509CertParts cert = getCertificate(certificado);

		File file = null, file_f = null;
		if (file_input == null || "".equals(file_input)) {
			file = SignerFileChooser.choosePDF();
			if (file == null)
				return null;
		} else {
			String sUp = file_input.toUpperCase();
			if (sUp.startsWith("HTTP://") || sUp.startsWith("HTTPS://")) {
				file = File.createTempFile("tmp", ".pdf");
				RemoteHelper.fileDownload2(file_input, file.getAbsolutePath(), null);
				file.deleteOnExit();
				// file_input is replaced with the local temp path after a download.
				file_input = file.getAbsolutePath();
			} 
			else {
				file = new File(file_input);
			}
		}

		if (file_output == null || "".equals(file_output)) {
			file_f = File.createTempFile("tmp_assinado_", ".p7s");
			file_f.deleteOnExit();
		} 
		else {
			file_f = new File(file_output);
		}

		// The certificate subject fields are read after signing, only for the optional upload.
		CadesSignerImpl.execute(cert, file, policyVersion, file_f);

		Map<String, String> map = loadCertInfos( cert.getCertificate() );

		if (!StrUtils.isNullOrEmpty(url)) {
			Map<String, File> pdfs_files_to_remote = new TreeMap<String, File>();
			pdfs_files_to_remote.put("file", file_f);
			RemoteResponse response = RemoteServer.postSync(url + "/l2s/digitalsignature/", map, pdfs_files_to_remote);
			// With a url the server's reply text is returned instead of the local path.
			return response.text;
		}
		return file_f.getAbsolutePath();
	}
	
	/**
	 * Signs any file into a PKCS#7 output through PKCS7Signer2. Options are read only when opcoes
	 * is a Map; JSON strings are ignored here, unlike in getMap.
	 */
	public static String l2sSIGNATUREsignFileCADES(Object certificado, String file_input, String file_output, String callbackFlow, Object opcoes, String url ) throws Exception{
		
		X509CertParts cert = getCertificate(certificado);
		File file = null, file_f = null;
		
		if (file_input == null || "".equals(file_input)) {
			file = SignerFileChooser.choosePDF();
			if (file == null)
				return null;
		} else {
			String sUp = file_input.toUpperCase();
			if (sUp.startsWith("HTTP://") || sUp.startsWith("HTTPS://")) {
				file = File.createTempFile("tmp", ".pdf");
				RemoteHelper.fileDownload2(file_input, file.getAbsolutePath(), null);
				file.deleteOnExit();
				file_input = file.getAbsolutePath();
			} 
			else {
				file = new File(file_input);
			}
		}

		if (file_output == null || "".equals(file_output)) {
			file_f = File.createTempFile("tmp_assinado_", ".p7s");
		} 
		else {
			file_f = new File(file_output);
		}

		Map<String, String> map = loadCertInfos( cert.getCertificate() );
		
		// The algorithm name comes from the options. With SHA_TAMANHO 512 it becomes
		// "Sha512withRSA", and ALGORITMO overrides both that and the default.
		String algoritmo = "Sha256withRSA";
		
		if( opcoes!=null && opcoes instanceof Map){
			Map<String, Object> mapAux = (Map)opcoes;
			if( mapAux.containsKey("ANEXADO") ){
				
			}
			if( mapAux.containsKey("SHA_TAMANHO") ){
				String tamanho = String.valueOf( mapAux.get("SHA_TAMANHO") );
				algoritmo = "Sha"+tamanho+"withRSA";
			}
			if( mapAux.containsKey("ALGORITMO") ){
				algoritmo = String.valueOf( mapAux.get("ALGORITMO") );
			} 
			
			// Every option is copied into the upload fields as a string. An option named like a
			// subject field (CN, L…) replaces the certificate's value.
			for( Entry<String,Object> entry : mapAux.entrySet() ) {
				map.put(entry.getKey(), entry.getValue()==null ? null : String.valueOf(entry.getValue()) );
			}
		}

		PKCS7Signer2.execute(file, file_f, cert, algoritmo );

		if (!StrUtils.isNullOrEmpty(url)) {
			Map<String, File> pdfs_files_to_remote = new TreeMap<String, File>();
			pdfs_files_to_remote.put("file", file_f);
			RemoteResponse response = RemoteServer.postSync(url + "/l2s/digitalsignature/", map, pdfs_files_to_remote);
			return response.text;
		}
		// Without a url the path of the signed file is returned.
		return file_f.getAbsolutePath();
	}
	
	/**
	 * Checa se o sistema está licenciado a utilizar a API.
	 * Periodicamente verifica a autorização e, sem licença, lança exceção;
	 * na segunda checagem aguarda 5 segundos antes de lançar a exceção.
	 */
	private static void checkLic() throws L2Exception {
		// Each call adds 2. The first increment only lands on odd values, so the mod 7 check runs
		// on odd multiples of 7 (calls 4, 11, 18…). The second only lands on even values, so the
		// mod 20 check runs every tenth call.
		_opCount++;
		if( (_opCount % 7)==0  ){
			if( ! Authorization.hasAuth(API_RESOURCE_NAME, COMPILATION_DATE) ){
				throw new L2Exception("A API de assinatura digital está em modo de demonstração. Acesse: HTTPS://www.vendor-site.example/ para obter uma licença.");
			}
		}
		_opCount++;
		if( (_opCount % 20)==0  ){
			if( ! Authorization.hasAuth(API_RESOURCE_NAME, COMPILATION_DATE) ){
				try {
					Thread.sleep(5000);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
				throw new L2Exception("A API de assinatura digital está em modo de demonstração. Acesse o site: HTTPS://www.vendor-site.example/ para obter uma licença.");
			}
		}
	}
	
	
	

	/**
	 * Fills the map only when the whole subject DN starts with "CN=" and has no ",OU=" in it.
	 * Otherwise the map is empty and callers fall back to their defaults. Each RDN type becomes a
	 * key, so a repeated type keeps only one value.
	 */
	private static Map<String,String> loadCertInfos(X509Certificate cert) throws Exception{
		Map<String,String> map = new TreeMap<String, String>();
		
		if (cert != null) {
			String dn = cert.getSubjectDN().getName();
			if ( dn.matches("^CN=(((?!,OU=).)+)") ) {
				LdapName ldapDN = new LdapName(dn);
				List<Rdn> nomesX = ldapDN.getRdns();
				for (int i = 0; i < nomesX.size(); i++) {
					map.put(nomesX.get(i).getType(), (String) nomesX.get(i).getValue());
				}
			}
		}
		return map;
		
	}
	
	private static TSAClient getTSAClient(Object certificado) throws Exception{
		TSAClient tsaClient = null;
		// A missing TSA, an empty one, or the text "null" in any case means no timestamping, and
		// null is passed on to the signer.
		String tsa = (String)(((Map)certificado).get("TSA"));
		if( tsa!=null && !"".equals(tsa) && !"null".equalsIgnoreCase(tsa) ){
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			// The TSA client hashes with SHA-256 and gets null for both of the next two arguments.
			tsaClient = new TSAClient( new URL(tsa), null, null, messageDigest );
		}
		return tsaClient;
	}
	
	private static final X509Cert getCert(Object certificadoInfo ) throws L2Exception{
		Map<String, Object> map = (Map<String, Object>)certificadoInfo;
		String tipo = (String)(map.get("TIPO"));
		String certificado = (String)(map.get("CERTIFICADO"));
		String senha = (String)(map.get("SENHA"));
		X509Cert x509 =null;
		
		// The type is matched ignoring case against A1, A3 and MsCapi. A null or unknown type
		// throws L2Exception.
		if( CERTIFICADO_A1.equalsIgnoreCase(tipo) ){
			x509 = new X509CertA1(certificado, senha);
		} 
		else if( CERTIFICADO_A3.equalsIgnoreCase(tipo) ){
			x509 = new X509CertA3(certificado, senha);
		} 
		else if( CERTIFICADO_MSCAPI.equalsIgnoreCase(tipo) ){
			x509 = new X509CertMsCapi(certificado, senha);
		} 
		
		if( x509==null ){
			throw new L2Exception("Tipo de certificado não suportado: "+tipo);
		}
		return x509;
	}
	
	private static X509CertParts getCertificate(Object certificadoInfo ) throws Exception{
		Map<String, Object> map = (Map<String, Object>)certificadoInfo;
		String tipo = (String)(map.get("TIPO"));
		String certificado = (String)(map.get("CERTIFICADO"));
		String senha = (String)(map.get("SENHA"));
		
		// The password is part of the key, so the same file opened with another password is loaded
		// again.
		String key = tipo + "_" + certificado + "_" + senha;
		if( certs.containsKey( key ) ) {
			X509CertParts certt =  certs.get(key);
			// A cached entry is reused only while both its private key and certificate are
			// present; otherwise it is loaded again and replaced.
			if( certt.getPrivateKey()!=null && certt.getCertificate()!=null ) {
				return certt;
			}
		}

		X509Cert x509 = getCert(certificadoInfo);
		
		X509CertParts cert = x509.loadCertificateInfos();
		// (int)(random*20) is 0 to 19, so this authorization check runs on about one load in
		// twenty.
		if( (int)(Math.random() * 20)==10 ){
			Authorization.checkAuth(API_RESOURCE_NAME, COMPILATION_DATE);
		}

		// Both parts must load. The CK, K and C suffixes tell which was missing, and only a
		// complete pair is cached.
		if( cert.getPrivateKey()==null && cert.getCertificate()==null ){
			throw new L2Exception("Falha ao tentar carregar o certificado (CK): "+cert.getAlias() );
		} 
		else if( cert.getPrivateKey()==null ){
			throw new L2Exception("Falha ao tentar carregar o certificado (K): "+cert.getAlias() );
		}
		else if( cert.getCertificate()==null ){
			throw new L2Exception("Falha ao tentar carregar o certificado (C): "+cert.getAlias() );
		}
		certs.put(key, cert );
		return cert;
	}
	
	
	/**
     * Retorna os dados das assinaturas encontradas no arquivo PDF informado.
     * 
     * No retorno, serão exibidas as informações do assinante, validade e se a assinatura é válida.
     * 
     * @param pdf_input Arquivo a ser verificado.
     */
    public static  List<Map<String, Object>> l2sSIGNATUREcheckSignaturePDF(String pdf_input) throws L2Exception{
		// Each signature gives a map with SERIAL, NOME, VALIDADE_INICIAL, VALIDADE_FINAL and
		// VALIDA. A PDF without signatures gives an empty list.
		checkLic();  
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
    	try{
            File file = new File(pdf_input);
            PDDocument document = PDDocument.load( file );
            try {
            List<PDSignature> dics = document.getSignatureDictionaries();
            if( dics.isEmpty() ){
            	return list;
            }
            for (PDSignature sigDict : dics) {
            	
            	Map<String, Object> assinanteMap = new TreeMap<String, Object>();
            	
                COSString contents = (COSString) sigDict.getCOSObject().getDictionaryObject( COSName.CONTENTS );
                // The signed bytes are read from the file again through the signature's byte
                // range. The stream is closed even if reading fails.
                InputStream textoAssinadoIS = new FileInputStream(file); 
                byte[] buf;
                try {
                	buf = sigDict.getSignedContent(textoAssinadoIS);
                } finally {
                	textoAssinadoIS.close();
                }
                CMSProcessableByteArray signedContent = new CMSProcessableByteArray( buf ); 
                // A detached CMS structure is rebuilt from the signed bytes and the Contents
                // value. Only the first signer and its first matching certificate are examined.
                CMSSignedData signedData = new CMSSignedData( signedContent, contents.getBytes());

                Store<X509CertificateHolder> certificadoStore = signedData.getCertificates();
                SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
                X509CertificateHolder certificadoHolder = (X509CertificateHolder) certificadoStore.getMatches( signer.getSID() ).iterator().next();
            	X509Certificate x509Cert = new JcaX509CertificateConverter().getCertificate( certificadoHolder );
            	assinanteMap.put("SERIAL", x509Cert.getSerialNumber() );
            	assinanteMap.put("NOME", x509Cert.getSubjectX500Principal().getName() );
            	assinanteMap.put("VALIDADE_FINAL", x509Cert.getNotAfter() );
            	assinanteMap.put("VALIDADE_INICIAL", x509Cert.getNotBefore() );
            	// VALIDA is the result of checking the CMS signature against the embedded
            	// certificate.
            	assinanteMap.put("VALIDA", signer.verify( new JcaSimpleSignerInfoVerifierBuilder().build( x509Cert ) ) );
                    
            	list.add( assinanteMap );
            }       
            } finally {
            	document.close();
            }
    	}
    	catch(Exception e){ 
    		// Any failure adds one entry with VALIDA false and the message as NOME. Maps already
    		// added for earlier signatures stay in the list.
    		Map<String, Object> assinanteMap = new TreeMap<String, Object>();
    		assinanteMap.put("VALIDA", false );
        	assinanteMap.put("NOME", e.getMessage() );
        	list.add( assinanteMap );
    	}
        return list;               
    }
    
	/**
	 * Text containing "<" is parsed as XML; anything else is read as a file path. The signed
	 * document is returned as a US-ASCII string.
	 */
	public static String l2sSINGATUREsignXML(Object certificado, String xml, String tagName) throws Exception {
		X509Cert x509 = getCert(certificado);

		Document doc = parseDocument( xml.contains("<")? xml : readFile(xml));
		
		List<Node> nodes = new ArrayList<Node>();
		getAllElementsByTagName(doc.getDocumentElement() , tagName, nodes);
		int count = 0;
		// Matches are in document order, so walking them backwards signs descendants before their
		// ancestors. Each ancestor's signature then covers the Signature elements already added
		// inside it.
		for (int ix = nodes.size() - 1; ix >= 0; ix--) {
			Node node = nodes.get(ix);
			if (!doc.getDocumentElement().equals(node)) {
				count++;
				
				Element element = (Element) node;
				String eid = null;
				// "Id" is preferred over "id". Marking it as an ID attribute lets the signature
				// point to the element through its value.
				if (element.getAttributes().getNamedItem("Id") != null || element.getAttributes().getNamedItem("id") != null) {
					String attr = element.getAttributes().getNamedItem("Id") == null ? "id" : "Id";
					element.setIdAttribute(attr, true);
					eid = node.getAttributes().getNamedItem(attr).getNodeValue();
				}
				
				// The whole parent is serialized and signed, naming the element by tag and id. The
				// result is a Signature node appended after the element's siblings.
				String inner_data = XmlUtils.nodeToXml(node.getParentNode(), true, "US-ASCII");
				
				Document assinaturaDoc = x509.signDocumentoXML(inner_data, element.getTagName(), eid );
				NodeList assinaturaNodes = assinaturaDoc.getElementsByTagName("Signature");
				// the signature just made is the last one: the earlier ones are those of the siblings
				node.getParentNode().appendChild(doc.importNode(assinaturaNodes.item(assinaturaNodes.getLength() - 1), true));
			}
		}
		// The search starts at the root's children, so the root is never in nodes and count is
		// zero only when nothing matched. Then the whole document is signed with the SHA-256
		// digest and RSA-SHA256 signature URIs.
		if (count == 0) {
			x509.signDocument(doc, nodes, "http://www.w3.org/2001/04/xmlenc#sha256", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", false, false, null, true);
		}

		return XmlUtils.docToXml(doc, true, "US-ASCII");
	}

	/**
	 * Depth-first and pre-order, below the given node only. A name matches exactly or as
	 * "prefix:name", which is needed because the default factory is not namespace-aware and node
	 * names keep their prefixes.
	 */
	private static void getAllElementsByTagName (Node doc, String nome, List<Node> result) {
		NodeList list = doc.getChildNodes();

		int tam = list.getLength();
		for (int i = 0; i < tam; i++) {
			Node node = list.item(i);
			if (nome.equals(node.getNodeName()) || node.getNodeName().endsWith(":" + nome)){
				result.add(node);
			}
			getAllElementsByTagName(node, nome, result);
		}
	}
	
	/**
	 * Reads with the platform default charset and ends every line, the last one too, with the
	 * platform separator.
	 */
	private static String readFile(String fileName) throws IOException {
	    BufferedReader br = new BufferedReader(new FileReader(fileName));
	    String line = null;
	    StringBuilder sb = new StringBuilder();
	    String ls =  System.getProperty("line.separator");
	    
	    try {
	    while ((line = br.readLine()) != null) {
	        sb.append(line);
	        sb.append(ls);
	    }
	    } finally {
	    	br.close();
	    }
	    return sb.toString();
	}

	/**
	 * Turning off external entities and external DTD loading keeps parsing to the given string
	 * alone.
	 */
	private static Document parseDocument(String xml) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// impede a resolução de entidades e DTDs externos
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc;
		try {
			// Tries the string as UTF-8 bytes, then the platform default, then ISO-8859-1. Only
			// the last failure is thrown to the caller.
			doc = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		} catch (Exception s) {
			try {
				doc = builder.parse(new ByteArrayInputStream(xml.getBytes()));
			} catch (Exception e) {
				doc = builder.parse(new ByteArrayInputStream(xml.getBytes("ISO-8859-1")));
			}
		}
		return doc;
	}
}
