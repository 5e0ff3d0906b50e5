package br.com.dorrenex.api.boleto;

import br.com.dorrenex.api.boleto.bancos.Itau;
import br.com.dorrenex.api.boleto.builder.JasperPort;
import br.com.dorrenex.api.boleto.model.Banco;
import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.boleto.utils.ParamsMap;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Ponto de entrada para o cálculo e a impressão dos boletos bancários.
 */
public class MakerProxy {
	
	/**
	 * Flag para controle de autorização
	 */
	private static boolean __hasAuth = false;

	/**
	 * Método responsável pelo cálculo da linha digitável dos boletos bancários.
	 * 
	 * @param boleto dados necessários para calcular o código de barras e linha digitável do boleto bancário
	 * (um MAPA ou uma LISTA de mapas)
	 * @return dados de resposta de cada boleto com os campos calculados, a versão e a data de compilação da API.
	 * @exception br.com.dorrenex.api.utils.L2Exception
	 * Gerada quando existe alguma inconsistência com os dados ou a API não consegue calcular o boleto
	 * (Ex: O banco não é suportado, ...).
	 */
	public static final List<Map<String, String>> l2sCalcularBoletoBancario(Object boleto) throws Exception {
		// Null input and types other than Map or List are rejected. A single map becomes a
		// one-element list. An empty list returns no responses and, with a total of 0, skips the
		// authorization check.
		List<Map<?, ?>> arrayBoletos = getListaBoletos(boleto);
		List<DadosBoleto> boletos = new ArrayList<DadosBoleto>();
		List<Map<String, String>> respostas = new ArrayList<Map<String, String>>();
		double valorTotal = 0;
		
		// Calcula de acordo com o banco
		for (int i = 0; i < arrayBoletos.size(); i++) {
			DadosBoleto dados = getDadosBoletos(arrayBoletos.get(i));
			Banco banco = BancoFactory.get(dados);
			
			// An unsupported bank aborts the whole batch. Responses already computed for earlier
			// boletos are lost with the exception.
			if (banco == null)
				throw new L2Exception("Banco não suportado: '" + dados.getBanco() + "' v" + "3.6.15");

			banco.calculate(dados);
			valorTotal += dados.getValorBoleto();
			boletos.add(dados);
			Map<String, String> resposta = dados.getResposta();
			resposta.put(VersionInfo.ITEM_API_VERSAO, "3.6.15");
			resposta.put(VersionInfo.ITEM_API_DATA_COMPILACAO, "2025-07-11");
			respostas.add(resposta);
		}
		
		// The flag is static and shared by every method here. After one check returns normally,
		// later calls in the same JVM skip all limits. If checkAuth throws, the flag stays false.
		// The limit is strictly above 9.00 over the summed list, so 9.00 passes unchecked while
		// 5.00 + 4.50 = 9.50 triggers the check.
		if (!__hasAuth && valorTotal > 9.00) {
			Authorization.checkAuth("BOLETO", "2025-07-11", "O valor total dos boletos não pode exceder R$ 9,00 (nove reais) na versão de demonstração. v3.6.15");
			__hasAuth = true;
		}
		
		return respostas;
	}
	
	/**
	 * Método responsável pela impressão de um ou mais boletos bancários.
	 * 
	 * @param boleto dados necessários para calcular o código de barras e linha digitável do boleto bancário
	 * (um MAPA ou uma LISTA de mapas)
	 * @param modelo é o modelo de impressão utilizado (ex: M1, M2, ...). Não pode ser nulo ou vazio.
	 * @param arquivo arquivo de saída (.pdf ou .html) ou diretório onde será criado o PDF. Se não informado,
	 * o PDF é criado no diretório temporário.
	 * @return dados de resposta de cada boleto com os campos calculados e o caminho do arquivo gerado.
	 * @exception br.com.dorrenex.api.utils.L2Exception
	 * Gerada quando existe alguma inconsistência com os dados ou a API não consegue calcular o boleto
	 * (Ex: O banco não é suportado, ...).
	 */
	public static final List<Map<String, String>> l2sGerarBoletoBancario(Object boleto, String modelo, String arquivo) throws Exception {
		// Must come before the type test, whose error message calls boleto.getClass().
		if (boleto == null)
			throw new L2Exception("Os dados do boleto não podem ser NULO.");
		
		if (StrUtils.isNullOrEmpty(modelo))
			throw new L2Exception("O modelo de impressão deve ser informado (NULO ou vazio não é aceito). EX: M1, M2, ...");
		
		String absPath = null;
		File saida = null;
		double valorTotal = 0;
		List<DadosBoleto> boletos = new ArrayList<DadosBoleto>();
		List<Map<String, String>> respostas = new ArrayList<Map<String, String>>();
		List<Map<?, ?>> arrayBoletos = null;
		
		// Converte os dados do bolecode do Itaú
		if (Itau.isBolecode(boleto))
			boleto = Itau.converterBolecode(boleto);
		
		// Transforma os dados em uma lista de boletos
		if (boleto instanceof Map) {
			arrayBoletos = new ArrayList<>();
			arrayBoletos.add(0, (Map<?,?>) boleto);
		}
		else if (boleto instanceof List)
			arrayBoletos = (List<Map<?,?>>) boleto;
		else
			throw new L2Exception(String.format("Os dados do boleto devem ser passados em um formato compatível LISTA ou MAPA (Tipo não suportado: '%s').", boleto.getClass().getSimpleName()));
			
		if (arrayBoletos.isEmpty())
			throw new L2Exception("A lista de boletos não pode ser vazia.");
		
		// Caminho do PDF para impressão
		if (arquivo != null && !"".equals(arquivo.trim())) {
			// The extension test ignores case, so "Saida.PDF" is used as given and its folder is
			// not checked here. Any other non-blank path must be an existing directory, otherwise
			// a plain Exception (not L2Exception) is thrown. The temp name is "l2s-boleto-" plus
			// generated characters plus ".pdf".
			if (!arquivo.toLowerCase().endsWith(".pdf") && !arquivo.toLowerCase().endsWith(".html")) {
				if (new File(arquivo).isDirectory()) {
					saida = File.createTempFile("l2s-boleto-", ".pdf", new File(arquivo));
					absPath = saida.getAbsolutePath();
				}
				else
					throw new Exception("O caminho informado não existe: " + arquivo);
			}
			else
				absPath = arquivo;
		}
		else {
			// With a null or blank arquivo, createTempFile already creates an empty file in
			// java.io.tmpdir before any boleto is calculated.
			String tempdir = System.getProperty("java.io.tmpdir");
			saida = File.createTempFile("l2s-boleto-", ".pdf", new File(tempdir));
			absPath = saida.getAbsolutePath();
		}
		
		try {
		// Calcula e converte os dados do boleto
		for (int i = 0; i < arrayBoletos.size(); i++) {
			DadosBoleto dados = getDadosBoletos(arrayBoletos.get(i));
			Banco banco = BancoFactory.get(dados);
			
			if (banco == null)
				throw new L2Exception("O banco não é suportado: '" + dados.getBanco() + "' v" + "3.6.15");

			banco.calculate(dados);
			valorTotal += dados.getValorBoleto();
			boletos.add(dados);						// Controla a impressão dos boletos
			Map<String, String> resposta = dados.getResposta();		// Dados de controle do envio para o cliente
			// Every response gets the same path because all boletos in the batch go into one PDF.
			resposta.put(BoletoParametros.ARQUIVO_PDF, absPath);	// Adiciona o caminho do PDF para fins de retorno do MAP
			resposta.put(VersionInfo.ITEM_API_VERSAO, "3.6.15");
			resposta.put(VersionInfo.ITEM_API_DATA_COMPILACAO, "2025-07-11");
			respostas.add(resposta);
		}

		// Se o valor total for de 10 reais ou mais, não permitir o processo sem a aprovação
		if (!__hasAuth && valorTotal >= 10) {
			Authorization.checkAuth("BOLETO", "2025-07-11", "O valor total dos boletos não pode exceder R$ 10,00 (dez reais) na versão de demonstração. v3.6.15");
			__hasAuth = true;
		}

		// Converte os dados para o PDF
		JasperPort.buildPDF(boletos.get(0).get(BoletoParametros.AUTOR_NOME, String.class), boletos, modelo, absPath);
		} catch (Exception e) {
			// Remove o arquivo temporário criado por este método
			if (saida != null) saida.delete();
			throw e;
		}
		
		return respostas;
	}
	
	/**
	 * Atualiza as informações que foram depreciadas e/ou não atendem mais ao padrão proposto
	 * @param dados
	 */
	private static void fixParamNames(Map<String, Object> dados) {
		// Legacy names are copied only when the new key is missing, so an explicitly given new key
		// wins. The old key stays in the map.
		if (dados.containsKey("ACEITE") && !dados.containsKey(BoletoParametros.DOCUMENTO_ACEITE))
			dados.put(BoletoParametros.DOCUMENTO_ACEITE, dados.get("ACEITE"));
		
		// Padroniza o campo para "Carteira Formatada" (CARTEIRA_MODALIDADE pode confundir)
		if (dados.containsKey("CARTEIRA_MODALIDADE") && !dados.containsKey("CARTEIRA_FORMATADA"))
			dados.put("CARTEIRA_FORMATADA", dados.get("CARTEIRA_MODALIDADE"));
	}
	
	/**
	 * Gera o objeto de DadosBoleto de acordo com os parâmetros definidos no Map passado
	 * @param mapa
	 * @return dados do boleto
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static final DadosBoleto getDadosBoletos(Object mapa) {
		// A list element that is not a Map fails here with ClassCastException.
		Map dados = ParamsMap.get((Map<?, ?>) mapa);
		fixParamNames(dados);
		return new DadosBoleto(dados);
	}
	
	/**
	 * Transforma o objeto passado em um array de Map (se for SINGLETON cria um array novo)
	 * @param boleto
	 * @return lista de boletos
	 * @throws L2Exception 
	 */
	private static final List<Map<?, ?>> getListaBoletos(Object boleto) throws L2Exception {
		List<Map<?, ?>> arrayBoletos = null;
		
		if (boleto == null)
			throw new L2Exception("Os dados do boleto não podem ser NULO.");
		
		if (boleto instanceof Map) {
			arrayBoletos = new ArrayList<>();
			arrayBoletos.add(0, (Map<?,?>) boleto);
		}
		else if (boleto instanceof java.util.List)
			arrayBoletos = (List<Map<?,?>>) boleto;
		else
			throw new L2Exception(String.format("Os dados do boleto devem ser passados em LISTA ou MAPA (Tipo não suportado: '%s').", boleto.getClass().getSimpleName()));

		return arrayBoletos;
	}
	
	/**
	 * Método que calcula a linha digitável e o código de barras (com a imagem) de um convênio de arrecadação.
	 * 
	 * @param complemento Código que identifica o tipo de convênio
	 * @param carteira Código da carteira para o convênio em questão
	 * @param valor Valor total do boleto
	 * @param vencimento Data limite para pagamento
	 * @param subRegistro Sub registro para complemento da linha digitável
	 * 
	 * @return LINHA_DIGITAVEL: Linha Digitável do Boleto, CODIGO_BARRAS_TEXTO: Código de Barras (Só os números), 
	 * CODIGO_BARRAS_JPEG: Imagem JPEG para impressão, CODIGO_BARRAS_BASE64: Imagem em Base64
	 */
	public static final Map<String, Object> l2sConvenioArrecadacaoCalcular(int complemento, String carteira, double valor, Date vencimento, String subRegistro) throws Exception {
		// CALCULA OS DADOS DO CONVÊNIO
		ConvenioFEBRABAN conv = new ConvenioFEBRABAN(complemento, carteira, valor, vencimento, subRegistro);
		
		// VERIFICA SE TEM AUTORIZAÇÃO PARA NÃO PERMITIR ACIMA DE UM CERTO VALOR
		if (!__hasAuth && valor > 11) {
			// The limit applies to this single charge, strictly above 11. The convenio is already
			// computed before the check runs.
			Authorization.checkAuth("BOLETO", "2025-07-11", "O valor total da cobrança não pode exceder R$ 11,00 (onze reais) na versão de demonstração.");
			__hasAuth = true;
		}

		// MONTA O PACOTE DE RETORNO
		Map<String, Object> retorno = new TreeMap<String, Object>();
		// TreeMap sorts the keys: CODIGO_BARRAS_BASE64, CODIGO_BARRAS_JPEG, CODIGO_BARRAS_TEXTO,
		// LINHA_DIGITAVEL.
		retorno.put(BoletoParametros.LINHA_DIGITAVEL, conv.getLinhaDigitavel());
		retorno.put(BoletoParametros.CODIGO_BARRAS + "_TEXTO", conv.getCodigoBarras());

		byte[] jpeg = DadosBoleto.getBarCodeImage(conv.getCodigoBarras(), 15, "image/jpg");
		retorno.put(BoletoParametros.CODIGO_BARRAS + "_JPEG", jpeg);
		// The Base64 entry encodes the same bytes stored under the _JPEG key.
		retorno.put(BoletoParametros.CODIGO_BARRAS + "_BASE64", Base64.encode(jpeg));

		return retorno;
	}

	/**
	 * Only renders the given text. No authorization check applies here.
	 */
	public static final byte[] l2sBoletoGerarCodigoBarras(String codigoBarras) throws Exception {
		return DadosBoleto.getBarCodeImage(codigoBarras, 15, "image/jpeg");
	}
	
}
