/*
 * Talks to the Barueri file-based lot service. The inherited message hooks and per-RPS methods
 * return empty values, null or an empty map. The status, list, download and upload methods each
 * format an inner request. _call wraps that request in a SOAP envelope, posts it using the
 * certificate's SSL socket factory and returns a map describing the whole exchange. The base URL
 * is the only state shared across calls: it starts on the test host, and setAmbienteProducao
 * switches it, so set the environment before calling the service methods.
 */
package br.com.dorrenex.api.nfse.uf.sp;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.http.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.DOMException;
import org.xml.sax.SAXException;

public class Barueri extends Municipio {
	
	public static final int SP_BARUERI = 3505708;
	
	/**
	 * Test host by default until setAmbienteProducao is called.
	 */
	private String baseURL = "https://testeeiss.barueri.sp.gov.br";
	/**
	 * Written into the VersaoSchema element of every envelope built by _call.
	 */
	private int versaoSchema = 1;
	
	public Barueri() {
	}
	
	@Override
	public void setAmbienteProducao(boolean isProducao) {
		super.setAmbienteProducao(isProducao);
		// The superclass flag and the base URL are updated together, so the host always matches
		// the environment.
		baseURL = isProducao ? "https://www.barueri.sp.gov.br" : "https://testeeiss.barueri.sp.gov.br";
	}
	
	@Override
	public int getCodIBGE() {
		return SP_BARUERI;
	}
	
	@Override
	public String getURLWebservice(int operacao) throws Exception {
		return "";
	}
	
	@Override
	public String getSOAPAction(int operacao) throws Exception {
		return "";
	}
	
	@Override
	public String getSOAPVersion() {
		return "";
	}
	
	@Override
	public String prepararMensagem(int operacao, String xml) throws Exception {
		return "";
	}
	
	@Override
	public String getIdAttribute() {
		return "";
	}
	
	@Override
	public String fixXML(String xml) {
		return "";
	}
	
	@Override
	public String getABRASFNS() {
		return "";
	}

	@Override
	public String getVersaoDados() {
		return "";
	}

	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote)
			throws Exception {
		return null;
	}

	@Override
	public Map<String, Object> processarMensagemRetorno(String xml) throws DOMException, ParseException,
			TransformerException, ParserConfigurationException, SAXException, IOException {
		return Collections.emptyMap();
	}
	
	@Override
	public String cancelarNFSe(X509Cert cert, String cpfCnpj, String inscricaoMunicipal, String numeroNFSe, String codigoCancelamento,
			String motivo) throws Exception {
		return "";
	}

	@Override
	public String enviarLote(X509Cert cert, LoteRPS loteRps) throws Exception {
		return "";
	}
	
	@Override
	public String consultaLoteRPS(X509Cert cert, String cpfCnpj, String razaoSocial, String inscricaoMunicipal,
			String protocolo) throws Exception {
		return "";
	}
	
	@Override
	public String consultaRPS(X509Cert cert, String cpfCnpj, String inscricaoMunicipal, int numeroRps, String serieRps,
			int tipoRps) throws Exception {
		return "";
	}

	@Override
	protected String consultaSituacaoLoteRPS(X509Cert cert, String cpfCnpj, String inscricaoMunicipal, String protocolo) throws Exception {
		// Only the response body is returned, converted with String.valueOf; the status code and
		// headers from _call are dropped.
		return String.valueOf(
				_call(cert, "NFeLoteStatusArquivo", String.format("<NFeLoteStatusArquivo xmlns=\"http://www.barueri.sp.gov.br/nfe\">\n" + 
						"	<InscricaoMunicipal>%s</InscricaoMunicipal>\n" + 
						"	<CPFCNPJContrib>%s</CPFCNPJContrib>\n" + 
						"	<ProtocoloRemessa>%s</ProtocoloRemessa>\n" + 
						"</NFeLoteStatusArquivo>", inscricaoMunicipal, cpfCnpj, protocolo)
				).get("HTTP_RESPOSTA")
			);
	}
	
	@Override
	public Map<String, Object> listarArquivos(X509Cert cert, String cpfCnpj, String inscricaoMunicipal, Date data, String situacao) throws Exception {
		 // A null or empty situation becomes TODAS, so SituacaoArq is never sent empty.
		 if (StrUtils.isNullOrEmpty(situacao))
			 situacao = "TODAS";
		 // The date goes out as year-month-day with zero padding, through DateUtils.format with
		 // the yyyy-MM-dd pattern.
		 return _call(cert, "NFeLoteListarArquivos", String.format(
				"<NFeLoteListarArquivos xmlns=\"http://www.barueri.sp.gov.br/nfe\">\n" + 
				"	<InscricaoMunicipal>%s</InscricaoMunicipal>\n" + 
				"	<CPFCNPJContrib>%s</CPFCNPJContrib>\n" + 
				"	<DataEnvioArq>%s</DataEnvioArq>\n" + 
				"	<SituacaoArq>%s</SituacaoArq>\n" + 
				"</NFeLoteListarArquivos>", inscricaoMunicipal, cpfCnpj, DateUtils.format(data, "yyyy-MM-dd"), situacao
			));
	}
	
	@Override
	public Map<String, Object> baixarArquivo(X509Cert cert, String cpfCnpj, String inscricaoMunicipal, String nomeArquivo) throws Exception {
		// nomeArquivo fills NomeArqRetorno and names the return file to download.
		return _call(cert, "NFeLoteBaixarArquivo", String.format(
				"<NFeLoteBaixarArquivo xmlns=\"http://www.barueri.sp.gov.br/nfe\">\n" + 
				"	<InscricaoMunicipal>%s</InscricaoMunicipal>\n" + 
				"	<CPFCNPJContrib>%s</CPFCNPJContrib>\n" + 
				"	<NomeArqRetorno>%s</NomeArqRetorno>\n" + 
				"</NFeLoteBaixarArquivo>", inscricaoMunicipal, cpfCnpj, nomeArquivo
			));
	}
	
	@Override
	public Map<String, Object> enviarArquivo(X509Cert cert, String cpfCnpj, String inscricaoMunicipal, String nomeArquivo, boolean validarApenas, String filePath) throws Exception {
		// The existence check comes before reading, so a wrong path raises L2Exception instead of
		// an error from FileUtils.
		File file = new File(filePath);
		if (!file.exists())
			throw new L2Exception("O aruivo n\ufffdo existe no caminho informado.");
		// The file is read as UTF-8 and encoded back to UTF-8 bytes before Base64, so a valid
		// UTF-8 file is sent byte for byte.
		String content = FileUtils.readFileToString(file, "UTF-8");
		String base64 = Base64.encode(content.getBytes("UTF-8"));
		return _call(cert, "NFeLoteEnviarArquivo", String.format(
				"<NFeLoteEnviarArquivo xmlns=\"http://www.barueri.sp.gov.br/nfe\">\n" + 
				"	<InscricaoMunicipal>%s</InscricaoMunicipal>\n" + 
				"	<CPFCNPJContrib>%s</CPFCNPJContrib>\n" + 
				"	<NomeArquivoRPS>%s</NomeArquivoRPS>\n" + 
				"	<ApenasValidaArq>%s</ApenasValidaArq>\n" + 
				"	<ArquivoRPSBase64>%s</ArquivoRPSBase64>\n" +
				"</NFeLoteEnviarArquivo>", inscricaoMunicipal, cpfCnpj, nomeArquivo, (validarApenas ? "true" : "false"), base64
			));
	}
	
	private Map<String, Object> _call(X509Cert cert, String operacao, String request) throws Exception {
		// The inner request goes inside CDATA without escaping, and the operation name opens and
		// closes the wrapper element. If the request itself contains the CDATA end sequence, the
		// envelope is broken.
		String body = String.format(
				"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:nfe=\"http://www.barueri.sp.gov.br/nfe\">\n" + 
				"<soapenv:Header/>\n" + 
				"<soapenv:Body>\n" + 
				"<nfe:%s>\n" + 
				"<nfe:VersaoSchema>%d</nfe:VersaoSchema>\n" + 
				"<nfe:MensagemXML><![CDATA[%s]]></nfe:MensagemXML>\n" + 
				"</nfe:%s>\n" + 
				"</soapenv:Body>\n" + 
				"</soapenv:Envelope>", operacao, versaoSchema, request, operacao);
		
		// Every operation posts to the same endpoint under the current base URL; the SOAP body
		// alone tells them apart.
		String URL = baseURL + "/nfeservice/wsrps.asmx";
		String method = "POST";
		
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("Content-Type", "text/xml; charset=utf-8");
		
		HttpRequest http = new HttpRequest(URL, method, headers, body.getBytes("UTF-8"));
		// The connection uses the SSL socket factory taken from the certificate.
		http.execute(cert.getSSLSocketFactory());
		
		// LinkedHashMap keeps insertion order: request, headers, URL and method come first, then
		// status, response body and response headers.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		
		map.put("HTTP_REQUISICAO", body);
		map.put("HTTP_REQUISICAO_CABECALHOS", headers);
		map.put("HTTP_URL", URL);
		map.put("HTTP_METODO", method);
		map.put("HTTP_STATUS_CODE", http.getStatus());
		map.put("HTTP_STATUS_MESSAGE", http.getStatusMessage());
		map.put("HTTP_RESPOSTA", http.getStringResponse());
		map.put("HTTP_RESPOSTA_CABECALHOS", http.getResponseHeaders());
		
		return map;
	}
}
