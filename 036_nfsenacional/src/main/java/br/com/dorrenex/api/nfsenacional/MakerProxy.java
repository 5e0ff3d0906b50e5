package br.com.dorrenex.api.nfsenacional;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.icp.X509CertA3;
import br.com.dorrenex.api.icp.X509CertMsCapi;
import br.com.dorrenex.api.nfsenacional.danfse.GerarDanfse;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

/**
 * A classe MakerProxy foi criada para fazer a comunicação entre o MAKER e o
 * Conector L2S para Emissão de Nota Fiscal de Serviço Nacional (ADN).
 */

public class MakerProxy {

	// Versão padrão para cancelamento de NFS-e
	private static final String TVERNFSE = "1.01";

	/**
	 * Retorna a classe configurada e inicializada de acordo com o certificado
	 * 
	 * <p>
	 * Posteriormente pode ser passada para o parâmetro conector nas demais
	 * classes/métodos
	 * </p>
	 * 
	 * @param isProducao true = Produção, caso contrário é homologação
	 * @param tpCertificado Tipo do certificado (A1, A3 ou MsCapi)
	 * @param NumeroOuArquivo Número de série do certificado ou o caminho do
	 *                        certificado (A1)
	 * @param Senha Senha do certificado
	 * @return Objeto do conector
	 * @throws L2Exception
	 */
	public static final NFSeConector l2sNFSeNacionalInit(boolean isProducao, String tpCertificado, String NumeroOuArquivo,
			String Senha) throws Exception {
		// Type names are compared case-insensitively. An unknown type throws before any
		// certificate is opened.
		X509Cert cert = null;
		if ("A1".equalsIgnoreCase(tpCertificado)) {
			cert = new X509CertA1(NumeroOuArquivo, Senha);
		} else if ("A3".equalsIgnoreCase(tpCertificado)) {
			cert = new X509CertA3(NumeroOuArquivo, Senha);
		} else if ("MsCapi".equalsIgnoreCase(tpCertificado)) {
			cert = new X509CertMsCapi(NumeroOuArquivo, Senha);
		} else {
			throw new L2Exception("NFS-e: Tipo de conector não suportado: " + tpCertificado);
		}

		// Validação se o certificado digital está válido
		int dias = DateUtils.getDifferenceDays(new Date(), cert.getExpirationDate());

		// A negative day count is treated as already past expiry. Up to two days past expiry still
		// builds the connector. Under 30 days it only prints a warning to stderr and carries on.
		if (dias < -2) // Permite vencer no máximo em 2 dias
			throw new L2Exception(
					"Certificado expirou em: " + DateUtils.format(cert.getExpirationDate(), "dd/MM/yyyy HH:mm:ss"));
		else if (dias < 30) {
			System.err.printf("O certificado digital da NFS-e expira em %d dias.\n", dias);
		}

		return new NFSeConector(isProducao, cert);
	}

	/**
	 * Recupera os cabeçalho de execução por DPS (ID)
	 * 
	 * @param conector O conector
	 * @param idDPS    ID da DPS
	 * @return Mapeamento <b>Objetos do retorno</b>
	 * <ul>
	 * <li>SUCESSO: (Boolean) Se a operação foi sucedida</li>
	 * <li>NSERROS: Quantidade de mensagens de retorno de ERRO</li>
	 * <li>NSMENSAGENS: Quantidade de mensagens de retorno</li>
	 * <li>MENSAGENS: Lista de mensagens de retorno (a pilha está em ordem
	 * decrescente)
	 * <ul>
	 * <li>NUM: Número da mensagem de erro</li>
	 * <li>TIPO: ERRO ou AVISO</li>
	 * <li>TEXTO: Texto completo do erro</li>
	 * </ul>
	 * </li>
	 * 
	 * <li>XML_ENVIO</li>
	 * <li>XML_RETORNO</li>
	 * </ul>
	 * 
	 * @throws L2Exception Erro genérico
	 */
	public static final Map<String, Object> l2sNFSeNacionalDpsHead(Object conector, String idDPS) throws Exception {
		// Emptiness is checked before the prefix is stripped. Only a leading upper-case "DPS" is
		// removed, so "DPS123" becomes "123" and "dps123" is sent as is.
		if (StrUtils.isNullOrEmpty(idDPS))
			throw new L2Exception("O ID deve ser informado.");

		// Remove o prefixo 'DPS' do ID
		if (idDPS.startsWith("DPS"))
			idDPS = idDPS.substring(3);

		return NFSeConector.get(conector).dpsHead(idDPS);
	}

	/**
	 * Recupera a NFS-e pelo ID utilizado na geração dela
	 * 
	 * @param conector O conector
	 * @param idDPS    ID da DPS
	 * @return Mapeamento <b>Objetos do retorno</b>
	 * <ul>
	 * <li>SUCESSO: (Boolean) Se a operação foi sucedida</li>
	 * <li>NSERROS: Quantidade de mensagens de retorno de ERRO</li>
	 * <li>NSMENSAGENS: Quantidade de mensagens de retorno</li>
	 * <li>MENSAGENS: Lista de mensagens de retorno (a pilha está em ordem
	 * decrescente)
	 * <ul>
	 * <li>NUM: Número da mensagem de erro</li>
	 * <li>TIPO: ERRO ou AVISO</li>
	 * <li>TEXTO: Texto completo do erro</li>
	 * </ul>
	 * </li>
	 * 
	 * <li>XML_ENVIO</li>
	 * <li>XML_RETORNO</li>
	 * <li>CHAVE: String</li>
	 * <li>DATA_AUTORIZACAO: Date</li>
	 * </ul>
	 * 
	 * @throws L2Exception Erro genérico
	 */
	public static final Map<String, Object> l2sNFSeNacionalDpsGet(Object conector, String idDPS) throws Exception {
		// Uses the same ID rules as l2sNFSeNacionalDpsHead.
		if (StrUtils.isNullOrEmpty(idDPS))
			throw new L2Exception("O ID deve ser informado.");

		// Remove o prefixo 'DPS' do ID
		if (idDPS.startsWith("DPS"))
			idDPS = idDPS.substring(3);

		return NFSeConector.get(conector).dpsGet(idDPS);
	}

	/**
	 * Recupera a NFS-e pela chave de acesso
	 * 
	 * @param conector O conector
	 * @param chaveNFSe Chave de acesso da NFS-e
	 * @return Mapeamento <b>Objetos do retorno</b>
	 * <ul>
	 * <li>SUCESSO: (Boolean) Se a operação foi sucedida</li>
	 * <li>NSERROS: Quantidade de mensagens de retorno de ERRO</li>
	 * <li>NSMENSAGENS: Quantidade de mensagens de retorno</li>
	 * <li>MENSAGENS: Lista de mensagens de retorno (a pilha está em ordem
	 * decrescente)
	 * <ul>
	 * <li>NUM: Número da mensagem de erro</li>
	 * <li>TIPO: ERRO ou AVISO</li>
	 * <li>TEXTO: Texto completo do erro</li>
	 * </ul>
	 * </li>
	 * 
	 * <li>XML_ENVIO</li>
	 * <li>XML_RETORNO</li>
	 * 
	 * <li>CHAVE: String</li>
	 * <li>DATA_AUTORIZACAO: Date</li>
	 * </ul>
	 * 
	 * @throws L2Exception Erro genérico
	 */
	public static final Map<String, Object> l2sNFSeNacionalNfseGet(Object conector, String chaveNFSe) throws Exception {
		// The key is passed on as given, with no empty check here, unlike the event and DANFSe
		// calls.
		return NFSeConector.get(conector).nfseGet(chaveNFSe);
	}

	/**
	 * Faz o envio da NFS-e sem modificar o XML
	 *
	 * @param conector O conector
	 * @param xml XML (obrigatório)
	 * @return Mapeamento <b>Objetos do retorno</b>
	 * <ul>
	 * <li>SUCESSO: (Boolean) Se a operação foi sucedida</li>
	 * <li>NSERROS: Quantidade de mensagens de retorno de ERRO</li>
	 * <li>NSMENSAGENS: Quantidade de mensagens de retorno</li>
	 * <li>MENSAGENS: Lista de mensagens de retorno (a pilha está em ordem
	 * decrescente)
	 * <ul>
	 * <li>NUM: Número da mensagem de erro</li>
	 * <li>TIPO: ERRO ou AVISO</li>
	 * <li>TEXTO: Texto completo do erro</li>
	 * </ul>
	 * </li>
	 * 
	 * <li>XML_ENVIO</li>
	 * <li>XML_RETORNO</li>
	 * 
	 * <li>CHAVE: String</li>
	 * <li>DATA_AUTORIZACAO: Date</li>
	 * </ul>
	 * 
	 * @throws L2Exception Erro genérico
	 */
	public static final Map<String, Object> l2sNFSeNacionalNfsePost(Object conector, Object xml) throws Exception {
		// The connector is resolved before the XML is checked, so a bad connector is reported
		// first. Any object is accepted and sent unchanged as its String.valueOf text.
		NFSeConector nfseConector = NFSeConector.get(conector);

		if (xml == null)
			throw new L2Exception("O XML da NFS-e deve ser enviado.");

		String sXml = String.valueOf(xml);
		if (StrUtils.isNullOrEmpty(sXml))
			throw new L2Exception("O XML da NFS-e não pode ser vazio.");

		return nfseConector.nfsePost(sXml);
	}

	/**
	 * Cancelamento de NFSe de acordo com a tag p:e101101
	 * 
	 * @param conector O conector
	 * @param autor CPF/CNPJ do autor do evento. Caso seja vazio usa o CNPJ do certificado
	 * @param chaveNFSe Chave de acesso da NFS-e
	 * @param date Data do evento (dhEvento)
	 * @param cMotivo Código do motivo de cancelamento
	 * @param xMotivo Descrição do motivo
	 * @return Mapeamento <b>Objetos do retorno</b>
	 * <ul>
	 * <li>SUCESSO: (Boolean) Se a operação foi sucedida</li>
	 * <li>NSERROS: Quantidade de mensagens de retorno de ERRO</li>
	 * <li>NSMENSAGENS: Quantidade de mensagens de retorno</li>
	 * <li>MENSAGENS: Lista de mensagens de retorno (a pilha está em ordem
	 * decrescente)
	 * <ul>
	 * <li>NUM: Número da mensagem de erro</li>
	 * <li>TIPO: ERRO ou AVISO</li>
	 * <li>TEXTO: Texto completo do erro</li>
	 * </ul>
	 * </li>
	 * 
	 * <li>XML_ENVIO</li>
	 * <li>XML_RETORNO</li>
	 * 
	 * <li>CHAVE: String</li>
	 * <li>DATA_AUTORIZACAO: Date</li>
	 * </ul>
	 * 
	 * @throws L2Exception Erro genérico
	 */
	public static final Map<String, Object> l2sNFSeNacionalCancelamentoNFSe(Object conector, String autor, String chaveNFSe, Date date, int cMotivo, String xMotivo) throws Exception {
		// Nulls for versao and verAplic make the full overload use its defaults.
		return l2sNFSeNacionalCancelamentoNFSe(conector, autor, chaveNFSe, date, cMotivo, xMotivo, null, null);
	}

	/**
	 * Cancelamento de NFSe de acordo com a tag p:e101101
	 * 
	 * @param conector O conector
	 * @param autor CPF/CNPJ do autor do evento. Caso seja vazio usa o CNPJ do certificado
	 * @param chaveNFSe Chave de acesso da NFS-e
	 * @param date Data do evento (dhEvento)
	 * @param cMotivo Código do motivo de cancelamento
	 * @param xMotivo Descrição do motivo
	 * @return Mapeamento <b>Objetos do retorno</b>
	 * <ul>
	 * <li>SUCESSO: (Boolean) Se a operação foi sucedida</li>
	 * <li>NSERROS: Quantidade de mensagens de retorno de ERRO</li>
	 * <li>NSMENSAGENS: Quantidade de mensagens de retorno</li>
	 * <li>MENSAGENS: Lista de mensagens de retorno (a pilha está em ordem
	 * decrescente)
	 * <ul>
	 * <li>NUM: Número da mensagem de erro</li>
	 * <li>TIPO: ERRO ou AVISO</li>
	 * <li>TEXTO: Texto completo do erro</li>
	 * </ul>
	 * </li>
	 * 
	 * <li>XML_ENVIO</li>
	 * <li>XML_RETORNO</li>
	 * 
	 * <li>CHAVE: String</li>
	 * <li>DATA_AUTORIZACAO: Date</li>
	 * </ul>
	 * 
	 * @throws L2Exception Erro genérico
	 */
	public static final Map<String, Object> l2sNFSeNacionalCancelamentoNFSe(Object conector, String autor, String chaveNFSe, Date date, int cMotivo, String xMotivo, String versao, String verAplic) throws Exception {
		// An empty versao takes TVERNFSE. An empty verAplic takes a fixed application label.
		if (StrUtils.isNullOrEmpty(versao)) {
			versao = TVERNFSE;
		}

		if (StrUtils.isNullOrEmpty(verAplic)) {
			verAplic = "L2MAKER.2026-08-03";
		}

		NFSeConector nfseConector = NFSeConector.get(conector);

		// An empty autor takes the CPF/CNPJ of the connector's certificate.
		if (StrUtils.isNullOrEmpty(autor))
			autor = nfseConector.getCert().getCPFCNPJ();

		// More than 11 characters means CNPJ, otherwise CPF. The same word names both the opening
		// and the closing tag, for example <CNPJAutor>…</CNPJAutor>.
		String tpAutor = autor.length() > 11 ? "CNPJ" : "CPF";

		// Date and time are formatted separately, joined with 'T' and followed by the fixed text
		// "-03:00". Only xMotivo is escaped; the key, author and other values are inserted as
		// given.
		String xmlEnvio = String.format(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
						"<pedRegEvento xmlns=\"http://www.sped.fazenda.gov.br/nfse\" versao=\"%s\">\n" +
						"<infPedReg>\n" +
						"<tpAmb>%d</tpAmb>\n" +
						"<verAplic>%s</verAplic>\n" +
						"<dhEvento>%sT%s-03:00</dhEvento>\n" +
						"<%sAutor>%s</%sAutor>\n" +
						"<chNFSe>%s</chNFSe>\n" +
						"<e101101>\n" +
						"<xDesc>Cancelamento de NFS-e</xDesc>\n" +
						"<cMotivo>%s</cMotivo>\n" +
						"<xMotivo>%s</xMotivo>\n" +
						"</e101101>\n" +
						"</infPedReg>\n" +
						"</pedRegEvento>\n",
				versao, nfseConector.getTpAmb(), verAplic, DateUtils.format(date, "yyyy-MM-dd"),
				DateUtils.format(date, "HH:mm:ss"), tpAutor, autor, tpAutor, chaveNFSe, cMotivo, escapeXml(xMotivo)
		);

		// Goes through the generic event path, which requires a non-empty key.
		return l2sNFSeNacionalNfsePostEventos(conector, chaveNFSe, xmlEnvio);
	}

	// Escapa os caracteres especiais do XML no texto informado
	private static String escapeXml(String texto) {
		if (texto == null)
			return null;
		// "&" must be replaced first, or the '&' of "&lt;" and "&gt;" would be escaped again.
		// "a<b&c" becomes "a&lt;b&amp;c". Quotes stay as they are, which element text allows.
		return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Envia um evento
	 * 
	 * @param conector O conector
	 * @param chaveNFSe Chave de acesso da NFS-e
	 * @param xmlEvento XML do envelope "pedRegEvento"
	 * @return Mapeamento <b>Objetos do retorno</b>
	 * <ul>
	 * <li>SUCESSO: (Boolean) Se a operação foi sucedida</li>
	 * <li>NSERROS: Quantidade de mensagens de retorno de ERRO</li>
	 * <li>NSMENSAGENS: Quantidade de mensagens de retorno</li>
	 * <li>MENSAGENS: Lista de mensagens de retorno (a pilha está em ordem
	 * decrescente)
	 * <ul>
	 * <li>NUM: Número da mensagem de erro</li>
	 * <li>TIPO: ERRO ou AVISO</li>
	 * <li>TEXTO: Texto completo do erro</li>
	 * </ul>
	 * </li>
	 * 
	 * <li>XML_ENVIO</li>
	 * <li>XML_RETORNO</li>
	 * 
	 * <li>CHAVE: String</li>
	 * <li>DATA_AUTORIZACAO: Date</li>
	 * </ul>
	 * 
	 * @throws L2Exception Erro genérico
	 */
	public static final Map<String, Object> l2sNFSeNacionalNfsePostEventos(Object conector, String chaveNFSe, Object xmlEvento)
			throws Exception {
		// The key is checked before the connector is resolved.
		if (StrUtils.isNullOrEmpty(chaveNFSe))
			throw new L2Exception("A chave de acesso deve ser informada.");

		NFSeConector nfseConector = NFSeConector.get(conector);

		String sXml = String.valueOf(xmlEvento);
		if (xmlEvento == null)
			throw new L2Exception("O XML do EVENTO da NFS-e deve ser enviado.");

		return nfseConector.nfsePostEventos(chaveNFSe, sXml);
	}

	/**
	 * Recupera o XML do EVENTO
	 * 
	 * @param conector O conector
	 * @param chaveNFSe Chave de acesso da NFS-e
	 * @param tpEvento Tipo de evento
	 * @param nSeqEvento Número da sequência do evento
	 * @return Mapeamento <b>Objetos do retorno</b>
	 * <ul>
	 * <li>SUCESSO: (Boolean) Se a operação foi sucedida</li>
	 * <li>NSERROS: Quantidade de mensagens de retorno de ERRO</li>
	 * <li>NSMENSAGENS: Quantidade de mensagens de retorno</li>
	 * <li>MENSAGENS: Lista de mensagens de retorno (a pilha está em ordem
	 * decrescente)
	 * <ul>
	 * <li>NUM: Número da mensagem de erro</li>
	 * <li>TIPO: ERRO ou AVISO</li>
	 * <li>TEXTO: Texto completo do erro</li>
	 * </ul>
	 * </li>
	 * 
	 * <li>XML_ENVIO</li>
	 * <li>XML_RETORNO</li>
	 * 
	 * <li>CHAVE: String</li>
	 * <li>DATA_AUTORIZACAO: Date</li>
	 * </ul>
	 * 
	 * @throws L2Exception Erro genérico
	 */
	public static final Map<String, Object> l2sNFSeNacionalNfseGetEventos(Object conector, String chaveNFSe, String tpEvento, Integer nSeqEvento)
			throws Exception {
		if (StrUtils.isNullOrEmpty(chaveNFSe))
			throw new L2Exception("A chave de acesso deve ser informada.");

		NFSeConector nfseConector = NFSeConector.get(conector);

		return nfseConector.nfseGetEventos(chaveNFSe, tpEvento, nSeqEvento);
	}

	/**
	 * Recupera o PDF do DANFSe de um chave de acesso de uma NFS-e (gerado localmente)
	 * 
	 * @param conector O conector
	 * @param chaveNFSe Chave de acesso da NFS-e
	 * @return Mapeamento <b>Objetos do retorno</b>
	 * <ul>
	 * <li>SUCESSO: (Boolean) Se a operação foi sucedida</li>
	 * <li>NSERROS: Quantidade de mensagens de retorno de ERRO</li>
	 * <li>NSMENSAGENS: Quantidade de mensagens de retorno</li>
	 * <li>MENSAGENS: Lista de mensagens de retorno (a pilha está em ordem
	 * decrescente)
	 * <ul>
	 * <li>NUM: Número da mensagem de erro</li>
	 * <li>TIPO: ERRO ou AVISO</li>
	 * <li>TEXTO: Texto completo do erro</li>
	 * </ul>
	 * </li>
	 * 
	 * <li>XML_ENVIO</li>
	 * <li>XML_RETORNO</li>
	 * 
	 * <li>RESPOSTA_ARQUIVO: Byte[] ou String com o caminho do arquivo</li>
	 * </ul>
	 * 
	 * @throws L2Exception Erro genérico
	 */
	public static final Map<String, Object> l2sNFSeNacionalDanfseGet(Object conector, String chaveNFSe) throws Exception {
		return l2sNFSeNacionalDanfseGet(conector, chaveNFSe, null, false);
	}

	/**
	 * Recupera o PDF do DANFSe de um chave de acesso de uma NFS-e (gerado localmente)
	 * 
	 * @param conector O conector
	 * @param chaveNFSe Chave de acesso da NFS-e
	 * @param saida Caminho onde será gerrado o Arquivo (PDF) (NULL = memória)
	 * @return Mapeamento <b>Objetos do retorno</b>
	 * <ul>
	 * <li>SUCESSO: (Boolean) Se a operação foi sucedida</li>
	 * <li>NSERROS: Quantidade de mensagens de retorno de ERRO</li>
	 * <li>NSMENSAGENS: Quantidade de mensagens de retorno</li>
	 * <li>MENSAGENS: Lista de mensagens de retorno (a pilha está em ordem
	 * decrescente)
	 * <ul>
	 * <li>NUM: Número da mensagem de erro</li>
	 * <li>TIPO: ERRO ou AVISO</li>
	 * <li>TEXTO: Texto completo do erro</li>
	 * </ul>
	 * </li>
	 * 
	 * <li>XML_ENVIO</li>
	 * <li>XML_RETORNO</li>
	 * 
	 * <li>RESPOSTA_ARQUIVO: Byte[] ou String com o caminho do arquivo</li>
	 * </ul>
	 * 
	 * @throws L2Exception Erro genérico
	 */
	public static final Map<String, Object> l2sNFSeNacionalDanfseGet(Object conector, String chaveNFSe, String saida) throws Exception {
		return l2sNFSeNacionalDanfseGet(conector, chaveNFSe, saida, false);
	}

	/**
	 * Recupera o PDF do DANFSe de um chave de acesso de uma NFS-e
	 * 
	 * <p>Se for remoto é usado o serviço do conector (danfseGet)
	 * Se for local é recuperado o XML remotamente e gerado o PDF localmente</p>
	 * 
	 * @param conector O conector
	 * @param chaveNFSe Chave de acesso da NFS-e
	 * @param saida Caminho onde será gerrado o Arquivo (PDF) (NULL = memória)
	 * @param isRemoto boolean (<b>true</b> = remoto, <b>false</b> = local)
	 * @return Mapeamento <b>Objetos do retorno</b>
	 * <ul>
	 * <li>SUCESSO: (Boolean) Se a operação foi sucedida</li>
	 * <li>NSERROS: Quantidade de mensagens de retorno de ERRO</li>
	 * <li>NSMENSAGENS: Quantidade de mensagens de retorno</li>
	 * <li>MENSAGENS: Lista de mensagens de retorno (a pilha está em ordem
	 * decrescente)
	 * <ul>
	 * <li>NUM: Número da mensagem de erro</li>
	 * <li>TIPO: ERRO ou AVISO</li>
	 * <li>TEXTO: Texto completo do erro</li>
	 * </ul>
	 * </li>
	 * 
	 * <li>XML_ENVIO</li>
	 * <li>XML_RETORNO</li>
	 * 
	 * <li>RESPOSTA_ARQUIVO: Byte[] ou String com o caminho do arquivo</li>
	 * </ul>
	 * 
	 * @throws L2Exception Erro genérico
	 */
	public static final Map<String, Object> l2sNFSeNacionalDanfseGet(Object conector, String chaveNFSe, String saida, boolean isRemoto)
			throws Exception {
		if (StrUtils.isNullOrEmpty(chaveNFSe))
			throw new L2Exception("A chave de acesso deve ser informada.");

		NFSeConector nfseConector = NFSeConector.get(conector);

		// Remote generation hands everything to the connector, including how saida is used.
		if (isRemoto) {
			// Chama o service para geracao
			return nfseConector.danfseGet(chaveNFSe, saida);
		}

		// *** Gera Localmente
		Map<String, Object> retorno = nfseConector.nfseGet(chaveNFSe);
		// A failed lookup is returned unchanged, with no PDF attempt.
		if (Boolean.TRUE.equals(retorno.get("SUCESSO"))) {
			String xml = (String) retorno.get("XML_RETORNO");
			// PDF errors are not rethrown. SUCESSO becomes false and ERRO_MENSAGEM is added, and
			// the lookup data stays in the map.
			try {
				Object resposta = GerarDanfse.buildPdf(xml, saida);
				retorno.put("RESPOSTA_ARQUIVO", resposta);
			} catch (Exception e) {
				retorno.put("SUCESSO", false);
				String erro = "ERRO na geração do PDF: " + e.getLocalizedMessage();
				retorno.put("ERRO_MENSAGEM", erro);
			}
		}

		return retorno;
	}

	/**
	 * Criar o DANFSE
	 * @param xml Caminho do xml, File, InputStream ou o próprio XML
	 * @param outputPath Arquivo de saída
	 * @throws Exception XML inválido
	 */
	public static final String l2sNFSeNacionalDanfseBuild(Object xml, String outputPath) throws Exception {
		// Accepts a File, an InputStream, a file path or the XML text itself, as resolved by
		// getXmlText.
		return GerarDanfse.buildPdf(getXmlText(xml), outputPath);
	}

	private static String getXmlText(Object xml) throws IOException, L2Exception {
		if (xml == null) {
			throw new L2Exception("O XML da NFS-e deve ser informado (NULL).");
		}

		// File and stream contents are decoded as UTF-8. The stream is closed after reading.
		if (xml instanceof File) {
			return readFile((File) xml);
		}

		if (xml instanceof InputStream) {
			return readFile((InputStream) xml);
		}

		String sPath = String.valueOf(xml);

		if (StrUtils.isNullOrEmpty(sPath)) {
			throw new L2Exception("O XML da NFS-e deve ser informado (VAZIO).");
		}

		// Short single-line strings that do not start with "<" are read as file paths.
		return isFilePath(sPath) ? readFile(sPath) : sPath;
	}

	private static String readFile(String arquivo) throws IOException {
		return readFile(new File(arquivo));
	}

	private static String readFile(File arquivo) throws IOException {
		return readFile(new FileInputStream(arquivo));
	}

	/**
	 * Closes the stream it receives, even one handed in by the caller, and also when reading
	 * fails.
	 */
	private static String readFile(InputStream fis) throws IOException {
		try {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int read = 0;
		do {
			byte[] buffer = new byte[4096];
			read = fis.read(buffer);
			// With a 4096-byte buffer, read signals the end with -1. The loop stops on any count
			// of 0 or less.
			if (read > 0) {
				baos.write(buffer, 0, read);
			}
		} while (read > 0);
		baos.close();
		return new String(baos.toByteArray(), "UTF-8");
		} finally {
			fis.close();
		}
	}

	/**
	 * A 1023-character line with no break that does not start with "<" counts as a path. At 1024
	 * characters it counts as XML text.
	 */
	private static boolean isFilePath(String sPath) {
		// Sera um arquivo
		// Menos de 1024 caracteres sem nenhuma quebra de linha
		return !(sPath.length() >= 1024 || sPath.indexOf("\n") > -1 || sPath.trim().startsWith("<"));
	}

	/**
	 * Recupera por meio da unidade geradora (autorizador)
	 * 
	 * @param conector O conector
	 * @param ultNSU   Última consulta (DistNFSeOut)
	 * @param isIncNS  Se deve incluir o número do ADN (nsu) no XML
	 * @return Mapeamento <b>Objetos do retorno</b>
	 * <ul>
	 * <li>SUCESSO: (Boolean) Se a operação foi sucedida</li>
	 * <li>NSERROS: Quantidade de mensagens de retorno de ERRO</li>
	 * <li>NSMENSAGENS: Quantidade de mensagens de retorno</li>
	 * <li>MENSAGENS: Lista de mensagens de retorno (a pilha está em ordem
	 * decrescente)
	 * <ul>
	 * <li>NUM: Número da mensagem de erro</li>
	 * <li>TIPO: ERRO ou AVISO</li>
	 * <li>TEXTO: Texto completo do erro</li>
	 * </ul>
	 * </li>
	 * 
	 * <li>XML_ENVIO</li>
	 * <li>XML_RETORNO</li>
	 * 
	 * <li>NSU_INICIO: Long</li>
	 * <li>NSU_FIM: Long</li>
	 * <li>NSU_ULTIMO: Long</li>
	 * 
	 * <li>CHAVE: String</li>
	 * <li>DATA_AUTORIZACAO: Date</li>
	 * </ul>
	 * 
	 * @throws L2Exception Erro genérico
	 */
	public static final Map<String, Object> l2sNFSeNacionalDfeGet(Object conector, Long ultNSU, boolean isIncNS)
			throws Exception {
		// This overload and the chave one differ only by Long versus String. A bare null as the
		// second argument matches both and does not compile without a cast.
		return NFSeConector.get(conector).dfeGet(ultNSU, isIncNS);
	}

	/**
	 * Recupera por meio da chave de acesso
	 * 
	 * @param conector O conector
	 * @param chaveNFe Chave de acesso (DistNFSeIn)
	 * @param isIncNS  Se deve incluir o número do ADN (nsu) no XML
	 * @return Mapeamento <b>Objetos do retorno</b>
	 * <ul>
	 * <li>SUCESSO: (Boolean) Se a operação foi sucedida</li>
	 * <li>NSERROS: Quantidade de mensagens de retorno de ERRO</li>
	 * <li>NSMENSAGENS: Quantidade de mensagens de retorno</li>
	 * <li>MENSAGENS: Lista de mensagens de retorno (a pilha está em ordem
	 * decrescente)
	 * <ul>
	 * <li>NUM: Número da mensagem de erro</li>
	 * <li>TIPO: ERRO ou AVISO</li>
	 * <li>TEXTO: Texto completo do erro</li>
	 * </ul>
	 * </li>
	 * 
	 * <li>XML_ENVIO</li>
	 * <li>XML_RETORNO</li>
	 * 
	 * <li>NSU_INICIO: Long</li>
	 * <li>NSU_FIM: Long</li>
	 * <li>NSU_ULTIMO: Long</li>
	 * 
	 * <li>CHAVE: String</li>
	 * <li>DATA_AUTORIZACAO: Date</li>
	 * </ul>
	 * 
	 * @throws L2Exception Erro genérico
	 */
	public static final Map<String, Object> l2sNFSeNacionalDfeGet(Object conector, String chaveNFe, boolean isIncNS)
			throws Exception {
		return NFSeConector.get(conector).dfeGet(chaveNFe, isIncNS);
	}

	/**
	 * Consulta das Alíquotas Orientativas Serviços Municipais
	 * 
	 * @param conector         O conector
	 * @param codigoMunicipio Código IBGE do Municipio
	 * @param codigoServico    Código (com pontos) "01.02" ou inteiro (sem pontuação)
	 * @param competencia      Data da competência (formato é ignorado)
	 * @return Mapeamento <b>Objetos do retorno</b>
	 * <ul>
	 * <li>SUCESSO: (Boolean) Se a operação foi sucedida</li>
	 * <li>NSERROS: Quantidade de mensagens de retorno de ERRO</li>
	 * <li>NSMENSAGENS: Quantidade de mensagens de retorno</li>
	 * <li>MENSAGENS: Lista de mensagens de retorno (a pilha está em ordem
	 * decrescente)
	 * <ul>
	 * <li>NUM: Número da mensagem de erro</li>
	 * <li>TIPO: ERRO ou AVISO</li>
	 * <li>TEXTO: Texto completo do erro</li>
	 * </ul>
	 * </li>
	 * 
	 * <li>XML_ENVIO</li>
	 * <li>XML_RETORNO</li>
	 * 
	 * <li>VIGENTE: (Boolean) Se a data da competência está dentro da vigência</li>
	 * <li>INICIO_VIGENCIA: Date</li>
	 * <li>FIM_VIGENCIA: Date (NULL = sem fim definido)</li>
	 * <li>ALIQUOTA: (Double) Valor da alíquota</li>
	 * <li>INC_CALCULO: (Integer) Incentivo de Cálculo (0-Não, 1-Sim)</li>
	 * </ul>
	 * 
	 * @throws L2Exception Erro genérico
	 */
	public static final Map<String, Object> l2sNFSeNacionalMunicipioAliquotasGet(Object conector, String codigoMunicipio, String codigoServico, Date competencia) throws Exception {
		return NFSeConector.get(conector).municipioConsultaAliquotas(codigoMunicipio, codigoServico, competencia);
	}

	/**
	 * Consultar Regimes Especiais Municipais
	 * 
	 * @param conector         O conector
	 * @param codigoMunicipio Código IBGE do Municipio
	 * @param codigoServico    Código (com pontos) "01.02" ou inteiro (sem pontuação)
	 * @param competencia      Data da competência (formato é ignorado)
	 * @return Mapeamento <b>Objetos do retorno</b>
	 * <ul>
	 * <li>SUCESSO: (Boolean) Se a operação foi sucedida</li>
	 * <li>NSERROS: Quantidade de mensagens de retorno de ERRO</li>
	 * <li>NSMENSAGENS: Quantidade de mensagens de retorno</li>
	 * <li>MENSAGENS: Lista de mensagens de retorno (a pilha está em ordem
	 * decrescente)
	 * <ul>
	 * <li>NUM: Número da mensagem de erro</li>
	 * <li>TIPO: ERRO ou AVISO</li>
	 * <li>TEXTO: Texto completo do erro</li>
	 * </ul>
	 * </li>
	 * 
	 * <li>XML_ENVIO</li>
	 * <li>XML_RETORNO</li>
	 * 
	 * <li>VIGENTE: (Boolean) Se a data da competência está dentro da vigência</li>
	 * <li>QTD_REGIMES: (Integer)</li>
	 * <li>REGIME_ESPECIAL: (List) Dados dos regimes especiais</li>
	 * </ul>
	 * 
	 * @throws L2Exception Erro genérico
	 */
	public static final Map<String, Object> l2sNFSeNacionalMunicipioRegimesEspeciaisGet(Object conector,
			String codigoMunicipio, String codigoServico, Date competencia) throws Exception {
		return NFSeConector.get(conector).municipioConsultaRegimesEspeciais(codigoMunicipio, codigoServico, competencia);
	}

	/**
	 * Consultar Retenções Federais e Municipais
	 * 
	 * @param conector         O conector
	 * @param codigoMunicipio Código IBGE do Municipio
	 * @param competencia      Data da competência (formato é ignorado)
	 * @return Mapeamento <b>Objetos do retorno</b>
	 * <ul>
	 * <li>SUCESSO: (Boolean) Se a operação foi sucedida</li>
	 * <li>NSERROS: Quantidade de mensagens de retorno de ERRO</li>
	 * <li>NSMENSAGENS: Quantidade de mensagens de retorno</li>
	 * <li>MENSAGENS: Lista de mensagens de retorno (a pilha está em ordem
	 * decrescente)
	 * <ul>
	 * <li>NUM: Número da mensagem de erro</li>
	 * <li>TIPO: ERRO ou AVISO</li>
	 * <li>TEXTO: Texto completo do erro</li>
	 * </ul>
	 * </li>
	 * 
	 * <li>XML_ENVIO</li>
	 * <li>XML_RETORNO</li>
	 * 
	 * <li>CERC: (List) Campo Estruturado de Retenções de COFINS, CSLL, PIS</li>
	 * <li>IM: (List) Campo Estruturado de Retenções para o Imposto Municipal</li>
	 * </ul>
	 * 
	 * @throws L2Exception Erro genérico
	 */
	public static final Map<String,Object> l2sNFSeNacionalMunicipioRetencoesGet(Object conector, String codigoMunicipio, Date competencia) throws Exception {
		return NFSeConector.get(conector).municipioConsultaRetencoes(codigoMunicipio, competencia);
	}

	/**
	 * Consultar Convênios Municipais
	 * 
	 * @param conector         O conector
	 * @param codigoMunicipio Código IBGE do Municipio
	 * @return Mapeamento <b>Objetos do retorno</b>
	 * <ul>
	 * <li>SUCESSO: (Boolean) Se a operação foi sucedida</li>
	 * <li>NSERROS: Quantidade de mensagens de retorno de ERRO</li>
	 * <li>NSMENSAGENS: Quantidade de mensagens de retorno</li>
	 * <li>MENSAGENS: Lista de mensagens de retorno (a pilha está em ordem
	 * decrescente)
	 * <ul>
	 * <li>NUM: Número da mensagem de erro</li>
	 * <li>TIPO: ERRO ou AVISO</li>
	 * <li>TEXTO: Texto completo do erro</li>
	 * </ul>
	 * </li>
	 * 
	 * <li>XML_ENVIO</li>
	 * <li>XML_RETORNO</li>
	 * 
	 * <li>CONVENIO: (List) Lista de convênios</li>
	 * </ul>
	 * 
	 * @throws L2Exception Erro genérico
	 */
	public static final Map<String,Object> l2sNFSeNacionalMunicipioConveniosGet(Object conector, String codigoMunicipio) throws Exception {
		return NFSeConector.get(conector).municipioConsultaConvenios(codigoMunicipio);
	}

	/**
	 * Inicializa o XML para criação passo-a-passo
	 */
	public static final XMLBuilderIntf l2sNFSeNacionalXmlCreate(Object oConector, String xmlElementName, String xmlVersion) throws Exception {
		NFSeConector conector = NFSeConector.get(oConector);
		return new NFSeXMLBuilder(conector, xmlElementName, xmlVersion);
	}

	/**
	 * Coloca um elemento XML de acordo com o caminho
	 */
	public static final void l2sNFSeNacionalXmlSetValue(Object oXML, String xmlElementPath, Object xmlElementValue, String xmlElementPattern) throws Exception {
		XMLBuilderIntf builder = NFSeXMLBuilder.getXMLBuilder(oXML);

		if (StrUtils.isNullOrEmpty(xmlElementPath))
			throw new L2Exception("O nome da tag não pode ser vazio.");

		// String.split drops trailing empty pieces, so "a/b/" passes while "a//b" and "/a" are
		// rejected. The builder always receives the original path unchanged.
		String[] sElem = xmlElementPath.split("/");
		for (String sElemPath : sElem) {
			// Pode acontecer de ter uma '/' repetida
			if (StrUtils.isNullOrEmpty(sElemPath))
				throw new L2Exception("O nome de nenhuma tag nâo pode ser vazio: '" + xmlElementPath + "'");
		}

		builder.setValue(xmlElementPath, xmlElementValue, xmlElementPattern);
	}

	/**
	 * Retorna o XML gerado
	 * 
	 * @param oXML XML Objeto
	 * @param encode Se for TRUE gera o XML codificado (encode)
	 * @return retorna o XML (String) gerado
	 * @throws Exception Se ocorreu algum problema na geração
	 */
	public static String l2sNFSeNacionalXmlGet(Object oXML, boolean encode) throws Exception {
		return NFSeXMLBuilder.getXMLBuilder(oXML).getXML(encode);
	}

	/**
	 * Only a null signerTag becomes infDPS. An empty string is passed on as is.
	 */
	public static String l2sNFSeNacionalXmlSign(Object oConector, String xml, String signerTag) throws Exception {
		NFSeConector conector = NFSeConector.get(oConector);
		// Tag assinada por padrão: infDPS
		return conector.signXml(xml, signerTag == null ? "infDPS" : signerTag);
	}

}
