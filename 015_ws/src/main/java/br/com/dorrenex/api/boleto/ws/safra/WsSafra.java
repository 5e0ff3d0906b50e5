/*
 * Client for a bank's boleto web service that first runs a key-exchange handshake and then posts
 * JSON operations. init creates a fresh RSA client key pair and a random session id, signs that
 * id, and reads the certificate path and password. It then calls psd001a, psd001b and psd005 in
 * order, which fill the instance fields that later calls read, so init must run before any
 * operation. Every request goes through executarPSD, which posts over a client-certificate
 * connection and records the request and raw reply in the caller's map. consultarBoleto and
 * incluirBoleto take the JSON text of the reply's "return" element and put it into that map, and
 * they report failures through error keys instead of throwing.
 */
package br.com.dorrenex.api.boleto.ws.safra;

import br.com.dorrenex.api.boleto.ws.BancoWS;
import br.com.dorrenex.api.boleto.ws.WsBase;
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.ByteArrayInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import sun.misc.BASE64Decoder;

public class WsSafra extends WsBase implements BancoWS {
	
	/**
	 * Static, so one successful production license check covers every later instance in the JVM.
	 */
	private static boolean __hasAuth = false;
	
	/**
	 * Only main sets this; when true, the request JSON, URL and raw reply are printed to stdout.
	 */
	private static boolean DEBUG = false;
	
	/**
	 * The static block forces '.' as the decimal separator with exactly two decimals: 1234.5
	 * formats as "1234.50", and 0.5 as ".50" because the '#' allows no leading zero.
	 */
	private static final DecimalFormat MOEDA = (DecimalFormat) NumberFormat.getInstance();
	
	static{
		  DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);  
		  MOEDA.setDecimalFormatSymbols(dfs);  
		  MOEDA.applyPattern("#.00");  
	}
	

	//Inicializadas
	private boolean producao;
	/**
	 * Random UUID made in init and sent as amc-session-id on every request, which ties all calls
	 * of this instance to one session.
	 */
	private String amcSessionId;
	/**
	 * Base64 SHA256withRSA signature of the session id, made with the client private key and sent
	 * in both handshake steps.
	 */
	private String amcSessionIdCifrado;
	private String jwk;
	private PublicKey clientPublicKey;
	private PrivateKey clientPrivateKey;
	private PublicKey servidorPublicKeySafra;
	/**
	 * Raw bytes decoded from the second dot-separated part of the psd001b reply.
	 */
	private byte[] chaveSimetricaBancoSafra;
	private String clientPublicKeyPEM;
	private String keyStorePath;
	private String keyStorePassword;
	
	private static final SimpleDateFormat SDF = new SimpleDateFormat("dd.MM.yyyy");
	
	
	@Override
	public void init(boolean producao, Map<String, Object> parametros) throws Exception {
		PEMHelper.init();
		// The check runs only in production and only until it first succeeds; test mode skips it.
		if(!__hasAuth && producao) {
			Authorization.checkAuth("BOLETO-ONLINE:SAFRA", "2019-10-24", "A versão de demonstração não pode ser utilizada no ambiente de produção. v1.7.1 (2019-10-24)");
			__hasAuth = true;
		}
		this.producao = producao;
		PEMHelper2 h  = PEMHelper2.getInstance();
		// Each init call creates new client keys, so earlier handshakes cannot be reused.
		KeyPair kp = h.generateRSAkys(1024);
		clientPrivateKey = kp.getPrivate();
		clientPublicKey = kp.getPublic();
		// Base64 of the X.509 encoding with no PEM header lines; it becomes the last part of the
		// psd001 request.
		clientPublicKeyPEM = Base64.encode(clientPublicKey.getEncoded());
		
		amcSessionId = UUID.randomUUID().toString();
		amcSessionIdCifrado = signSHA256RSA(amcSessionId, clientPrivateKey);

		keyStorePath = getStringObg(parametros, "CERTIFICADO","Informe o caminho completo do certificado 'CERTIFICADO'.");
		keyStorePassword = getStringObg(parametros, "SENHA","Informe o caminho completo do certificado 'SENHA'.");

		// Order matters: psd001b encrypts with the server key that psd001a stores, and every call
		// needs the certificate fields read just above.
		psd001a();//Obter a chave publica do servidor
		psd001b();//Obter jwk
		psd005();
		
		
	}
	
	private void psd001a() throws Exception {
		
		StringBuilder jkw = new StringBuilder();
		// Five dot-joined parts: the already-Base64 signature encoded once more, Base64 of "RSA",
		// two constant parts, then the client public key.
		jkw
		.append(Base64.encode(amcSessionIdCifrado.getBytes())).append(".")
		.append(Base64.encode("RSA".getBytes())).append(".")
		.append("ZW5j" /* "enc" em Base64 */).append(".")
		.append("UC0yNTY=" /* "P-256" em Base64 */).append(".")
		.append(clientPublicKeyPEM);
		
		Map<String, Object> resposta = new TreeMap<>();
		Map<String, Object> dados = new TreeMap<>();
		dados.put("jkw", jkw);
		executarPSD("psd001", dados, resposta);
	
		String respostaJwk = (String)resposta.get("_RESPOSTA");

		// Only null or empty replies are rejected here; a reply with fewer than four dot-separated
		// parts throws ArrayIndexOutOfBoundsException on the next lines.
		if(StrUtils.isNullOrEmpty(respostaJwk)) {
			throw new L2Exception("Resposta inesperada do banco Safra.");
		}
		
		String[] respostaPartes = respostaJwk.split("\\.");
		// The fourth part is Base64 of a PEM public key block, so it goes through two Base64
		// decodings: one in extrairChavePublica and one in getPemPublicKey.
		servidorPublicKeySafra = extrairChavePublica(respostaPartes[3]);
	}
	
	private void psd001b() throws Exception {
		String amcSessionIdServidor = cifrarPublicaSafra(amcSessionId); 
		
		Map<String, Object> resposta = new TreeMap<>();
		Map<String, Object> dados = new TreeMap<>();
		// Sends the session id encrypted for the server, then the client's signature of it, joined
		// by a dot.
		dados.put("parametros", new StringBuilder(String.valueOf(amcSessionIdServidor)).append(".").append(amcSessionIdCifrado).toString());
		executarPSD("psd001", dados, resposta);
		
		String body = (String)resposta.get("_RESPOSTA");
		// With no empty check here, a null reply throws NullPointerException and a reply without a
		// dot fails on partes[1].
		String[] partes = body.split("\\.");
		jwk = decodeCliente(partes[0]);
		chaveSimetricaBancoSafra = Base64.decode(partes[1]);
	}
	
	
	private PublicKey extrairChavePublica(String dados) throws Exception {
		byte[] b = Base64.decode(dados);
		return getPemPublicKey(b, "RSA");
	}
	
	private PublicKey getPemPublicKey(byte[] keyBytes, String algorithm) throws Exception {

	    String temp = new String(keyBytes);
	    // Only the exact header followed by \n and the footer text are removed; the Base64 body
	    // left between them is what gets decoded.
	    String publicKeyPEM = temp.replace("-----BEGIN PUBLIC KEY-----\n", "");
	    publicKeyPEM = publicKeyPEM.replace("-----END PUBLIC KEY-----", "");


	    BASE64Decoder b64 = new BASE64Decoder();
	    byte[] decoded = b64.decodeBuffer(publicKeyPEM);

	    X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);
	    KeyFactory kf = KeyFactory.getInstance(algorithm);
	    return kf.generatePublic(spec);
	}	
	
	private String cifrarPublicaSafra(String plainText) throws Exception {
		// The text is turned into bytes with the platform default charset; the result is the
		// AES-plus-RSA string from cifrarComChavePublica.
		return cifrarComChavePublica(servidorPublicKeySafra, plainText.getBytes());
	}
	
		private String psd005() throws Exception {
			
			Map<String, Object> resposta = new TreeMap<>();
			Map<String, Object> dados = new TreeMap<>();
			
			// TreeMap keeps the keys in alphabetical order.
			Map<String, Object> mensagemNegocio = new TreeMap<>();
			mensagemNegocio.put("idEstrategia", "autenticar/psd");
			mensagemNegocio.put("versaoAplicacao", 1);
			mensagemNegocio.put("credenciais", new TreeMap<>());
			mensagemNegocio.put("cliente", "**CLIENTE**");
			
			String data = dataPayload(mensagemNegocio);
			dados.put("data", data);
			
			executarPSD("psd005", dados, resposta);
			
			String body = (String)resposta.get("_RESPOSTA");
			
			body.split(".");
			body = decodificarMensagem(body);//Retirar o cabeçalho e extrair a mensagem cifrada
			
			return null;
		}

		private String decodificarMensagem(String body) {
			// 1. Cabeçalho
			String[] partes = body.split("\\.");
			String cabecalho = partes[0];
			
			// 2. Vetor de inicialização
			String vetorInicializacao = partes[1];
			
			
			// 3. Payload cifrado
			String mensagemCifrada = partes[2];
			
			return mensagemCifrada;
		}

		private String dataPayload(Map<String, Object> mensagemNegocio) {
			return null;
		}


		private String decodeCliente(String string) {
			return null;
		}


		@Override
		public Map<String, Object> incluirBoleto(Map<String, Object> dados) throws L2Exception {
			Map<String, Object> dadosJSON = new TreeMap<>();
			Map<String, Object> respostaMap = new TreeMap<>();
			
			// Any failure, including transport and XML parsing, is caught and stored under
			// ERRO_MESSAGE and ERRO_MENSAGEM, so callers must inspect the map rather than expect
			// an L2Exception.
			try {
				executarPSD("psd050", dadosJSON, respostaMap);
				String resposta = (String)respostaMap.get("_RESPOSTA");
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Parsing fails on any reply containing a DOCTYPE declaration, so no entities it
				// declares are expanded or fetched.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(new ByteArrayInputStream(resposta.getBytes()));
				
				NodeList itens = doc.getDocumentElement().getElementsByTagName("return");

				// Only the first "return" element found anywhere under the root is used; its text
				// is kept under _RESPOSTA_JSON and is also passed with the same map to
				// JsonUtils.jsonToMap.
				if(itens.getLength() > 0) {

					String respostaJson = itens.item(0).getTextContent();
					
					respostaMap.put("_RESPOSTA_JSON", respostaJson);
					
					JsonUtils.jsonToMap(respostaJson, respostaMap);
					
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
				respostaMap.put("ERRO_MESSAGE", ex.getMessage());
				respostaMap.put("ERRO_MENSAGEM", ex.getLocalizedMessage());
			}
			
			
			return respostaMap;
		}

	private void executarPSD(String metodo, Map<String, Object> dados, Map<String, Object> respostaMap) throws Exception {
		// A new message id for each call, while the session id stays the same for the whole
		// instance.
		String amcMessageId	= UUID.randomUUID().toString();
		
		Map<String, String> headerMap = new TreeMap<>();
		headerMap.put("amc-session-id", amcSessionId);
		headerMap.put("amc-message-id", amcMessageId);
		headerMap.put("amc-aplicacao", "PSD");
		headerMap.put("accept-language", "pt-BR");
		
		String dadosJSON = JsonUtils.toJson(dados);
		
		// The same JSON is stored under both _REQUISICAO_JSON and _REQUISICAO.
		respostaMap.put("_REQUISICAO_JSON", dadosJSON);	
		if(DEBUG) {
			System.out.println(dadosJSON);
		}

		if(DEBUG){System.out.println(dadosJSON);};
		// The operation name becomes the last path segment of a fixed base URL; the producao flag
		// plays no part in it.
		String url = new StringBuilder("https://cobranca.safranegocios.com.br/psd/").append(metodo).toString();
		respostaMap.put("_REQUISICAO", dadosJSON);	
		if(DEBUG) {
			System.out.println("URL: " + url);
		}
		respostaMap.put("_REQUISICAO_URL", url);	
		
		// A new certificate object for each request, built from the path and password read in
		// init; before init both are null.
		X509CertA1 x509CertA1 = new X509CertA1(keyStorePath, keyStorePassword);
		String r = x509CertA1.postSOAP11(url, dadosJSON, "UTF-8", null, "");
		if(DEBUG) {
			System.out.println("R:\n" + r);
		}
		
		// Raw reply text; every caller reads it back from _RESPOSTA.
		respostaMap.put("_RESPOSTA", r);

	}
		

		@Override
		public Map<String, Object> alterarBoleto(Map<String, Object> dadosO) throws L2Exception {
			throw new L2Exception("Não suportado: alterarBoleto (BRADESCO).");
		}

		@Override
		public Map<String, Object> baixarBoleto(Map<String, Object> dadosO) throws L2Exception {
			throw new L2Exception("Não suportado: baixarBoleto (SAFRA).");
		}

		@Override
		public Map<String, Object> consultarBoleto(Map<String, Object> dadosO) throws L2Exception {
			// Same flow as incluirBoleto; only the operation name differs.
			Map<String, Object> dadosJSON = new TreeMap<>();
			Map<String, Object> respostaMap = new TreeMap<>();
			
			try {
				executarPSD("psd052", dadosJSON, respostaMap);
				String resposta = (String)respostaMap.get("_RESPOSTA");
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(new ByteArrayInputStream(resposta.getBytes()));
				
				NodeList itens = doc.getDocumentElement().getElementsByTagName("return");

				if(itens.getLength() > 0) {

					String respostaJson = itens.item(0).getTextContent();
					
					respostaMap.put("_RESPOSTA_JSON", respostaJson);
					
					JsonUtils.jsonToMap(respostaJson, respostaMap);
					
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
				respostaMap.put("ERRO_MESSAGE", ex.getMessage());
				respostaMap.put("ERRO_MENSAGEM", ex.getLocalizedMessage());
			}
			
			
			
			
			return respostaMap;
		}
		
		
		/**
		 * Returns Base64 of the raw signature; the input is signed as UTF-8 bytes.
		 */
		private static String signSHA256RSA(String input, PrivateKey privateKey) throws Exception {
			Signature privateSignature = Signature.getInstance("SHA256withRSA");
			privateSignature.initSign(privateKey);
			privateSignature.update(input.getBytes("UTF-8"));

			byte[] s = privateSignature.sign();
			
			return Base64.encode(s);
		}
		
		private static String cifrarComChavePublica(PublicKey pub, byte[] textoClaro) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
			byte textoCifrado[] = null;
			byte chaveCifrada[] = null;
			
			// gerar chave aleatoria de bloco
			KeyGenerator kg = KeyGenerator.getInstance("AES");
			// A fresh 128-bit AES key for each call, so two encryptions of the same text carry
			// different key parts.
			kg.init(128); //tamanho da chave - bits
			SecretKey sk = kg.generateKey();
			byte chave[] = sk.getEncoded();
		    
			// cifrar o texto com a chave de bloco
			Cipher aescf = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec ivspec = new IvParameterSpec(new byte [16]);
			aescf.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(chave, "AES"), ivspec);
			textoCifrado = aescf.doFinal(textoClaro);
			
			// cifrar a chave de bloco com a chave publica
			Cipher rsacf = Cipher.getInstance("RSA");
			rsacf.init(Cipher.ENCRYPT_MODE, pub);
			chaveCifrada = rsacf.doFinal(chave);
			
			// o texto cifrado segue com a chave de bloco cifrada, na ordem em que o Safra responde
			return Base64.encode(textoCifrado) + "." + Base64.encode(chaveCifrada);

		}

		public static void main(String[] args) throws Exception {
			System.out.println("--INICIO--");
			// Turns on stdout tracing for this run.
			DEBUG = true;
			
			
			WsSafra safra = new WsSafra();
			
			Map<String, Object> parametros = new TreeMap<>();
			parametros.put("SENHA", "SENHA_DO_CERTIFICADO"); 
			parametros.put("CERTIFICADO", "C:\\certificados\\hmg.pfx");
			
			// false selects test mode, which skips the license check.
			safra.init(false, parametros);
			
			Map<String, Object> dadosO = new TreeMap<>();
			// An empty map is enough because consultarBoleto builds its own request data; the
			// returned map is not used.
			safra.consultarBoleto(dadosO);
			
			System.out.println("--FIM--");
			
		}
	


	


}
