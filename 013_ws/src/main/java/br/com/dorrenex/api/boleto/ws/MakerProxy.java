package br.com.dorrenex.api.boleto.ws;

import br.com.dorrenex.api.boleto.bancos.Bancoob;
import br.com.dorrenex.api.boleto.bancos.Bradesco;
import br.com.dorrenex.api.boleto.bancos.CaixaEconomica;
import br.com.dorrenex.api.boleto.bancos.Cresol;
import br.com.dorrenex.api.boleto.bancos.Itau;
import br.com.dorrenex.api.boleto.bancos.Safra;
import br.com.dorrenex.api.boleto.bancos.Sicredi;
import br.com.dorrenex.api.boleto.utils.ParamsMap;
import br.com.dorrenex.api.boleto.ws.bancointer.WsBancoInter;
import br.com.dorrenex.api.boleto.ws.bb.WsBB;
import br.com.dorrenex.api.boleto.ws.bradesco.WsBradesco;
import br.com.dorrenex.api.boleto.ws.bradesco.WsBradescoHibridoV2;
import br.com.dorrenex.api.boleto.ws.caixa.WsCEF;
import br.com.dorrenex.api.boleto.ws.cora.WsCora;
import br.com.dorrenex.api.boleto.ws.cresol.WsCresol;
import br.com.dorrenex.api.boleto.ws.itau.WsItauFactory;
import br.com.dorrenex.api.boleto.ws.safra.WsSafra;
import br.com.dorrenex.api.boleto.ws.santander.WsSantander;
import br.com.dorrenex.api.boleto.ws.sicoob.WsSicoob;
import br.com.dorrenex.api.boleto.ws.sicredi.WsSicredi;
import br.com.dorrenex.api.utils.L2Exception;

import java.util.Map;

/**
 * Maker WS Proxy de entrada da API que gerenciar os FLOWS de acordo com o banco.
 *
 */
public class MakerProxy {

	/**
	 * Cria a conexao com o banco via WebService.
	 * 
	 * @param bancoCodigo
	 *            Codigo do banco
	 * @param producao
	 *            Flag de Homologacao ou Produção
	 * @param conta
	 *            Mapeamento com os parâmetros de conexão com o banco
	 * @return Retorna o ponteiro com a conexao.
	 * @throws Exception
	 */
	public static Object l2sBoletoWSinit(String bancoCodigo, boolean producao, Object conta) throws Exception {
		// Delegates with a null flow executor, so the bank object is initialised without
		// interception.
		return l2sBoletoWSinit(bancoCodigo, producao, conta, null);
	}

	/**
	 * Cria a conexao com o banco via WebService com manipulador de "Fluxo Executor".
	 * 
	 * @param bancoCodigo
	 *            Codigo do banco
	 * @param producao
	 *            Flag de Homologacao ou Produção
	 * @param conta
	 *            Mapeamento com os parâmetros de conexão com o banco
	 * @param flowExecutor
	 *            Permite interceptar a requisição para chamadas em outro ambiente ou com FLOW especifico.
	 * @return Retorna o ponteiro com a conexao.
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	public static Object l2sBoletoWSinit(String bancoCodigo, boolean producao, Object conta, FlowExecutor flowExecutor) throws Exception {

		// getMap casts conta to Map, so a conta of any other type throws ClassCastException here,
		// before the null check below.
		Map<String, Object> params = getMap(conta);

		// Without a parameter map no bank object is created.
		if (params == null) {
			throw new L2Exception("Informe o mapeamento com os parâmetros de conexão com o banco.");
		}

		// The checks below run in order and the first match wins, so a code accepted by two checks
		// always goes to the earlier branch. The last else throws, so ws is never null when init
		// is called.
		BancoWS ws = null;

		// Dependendo do banco o objeto será criado.
		if (CaixaEconomica.isCompatible(bancoCodigo)) {
			ws = new WsCEF();
		} else if (Bradesco.isCompatible(bancoCodigo)) {
			// The Bradesco variant is chosen from the raw conta, not from the converted params.
			if (WsBradescoHibridoV2.isCompatible(conta)) {
				ws = new WsBradescoHibridoV2();
			} else {
				ws = new WsBradesco();
			}
		} else if (Itau.isCompatible(bancoCodigo)) {
			// Itau and Sicoob choose their implementation from the parameters instead of being
			// built directly.
			ws = WsItauFactory.get(params);
		} else if (Safra.isCompatible(bancoCodigo)) {
			ws = new WsSafra();
		} else if (Bancoob.isCompatible(bancoCodigo)) {
			ws = WsSicoob.get(params);
		} else if (Sicredi.isCompatible(bancoCodigo)) {
			ws = new WsSicredi();
		} else if (WsBB.isCompatible(bancoCodigo)) {
			ws = new WsBB();
		} else if (WsBancoInter.isCompatible(bancoCodigo)) {
			ws = new WsBancoInter();
		} else if (Cresol.isCompatible(bancoCodigo)) {
			ws = new WsCresol();
		} else if (WsCora.isCompatible(bancoCodigo)) {
			ws = new WsCora();
		} else if (WsSantander.isCompatible(bancoCodigo)) {
			ws = new WsSantander();
		} else {
			throw new L2Exception("Banco não suportado: '" + bancoCodigo + "'.");
		}

		// The initialised object is returned as an opaque handle; every other function takes it
		// back as conexao and checks it in getWS.
		ws.init(producao, params, flowExecutor);
		return ws;

	}

	/**
	 * Retorna algumas informações do banco.
	 * 
	 * @param conexao
	 *            Ponteiro com a conexão.
	 * @return
	 * @throws Exception
	 */
	public static Map<String, Object> l2sBoletoWSgetInfos(Object conexao) throws Exception {
		return getWS(conexao).getInfos();
	}

	/**
	 * Retorna a chave e o tempo de expiração da autenticação.
	 * 
	 * @param conexao
	 *            Ponteiro com a conexão.
	 * @param onlyCache
	 * @return
	 * @throws Exception
	 */
	public static Map<String, Object> l2sBoletoWSgetAuthentication(Object conexao, boolean onlyCache) throws Exception {
		return getWS(conexao).getAuthentication(onlyCache);
	}

	/**
	 * Inclui o boleto no banco.
	 * 
	 * @param conexao
	 *            Ponteiro com a conexão.
	 * @param dados
	 * @return
	 * @throws L2Exception
	 */
	public static Map<String, Object> l2sBoletoWSincluirBoleto(Object conexao, Object dados) throws L2Exception {

		BancoWS ws = getWS(conexao);

		if (dados == null) {
			throw new L2Exception("Os dados do boleto devem ser enviado (Mapeamento ou Letras).");
		}

		// String indicando JSON?
		if (dados instanceof String) {
			// A String is passed on unchanged as JSON text. Any other non-null value must be a
			// Map, or the cast in getMap throws.
			return ws.incluirBoleto((String) dados);
		}

		return ws.incluirBoleto(getMap(dados));

	}

	/**
	 * Altera o boleto no banco.
	 * 
	 * @param conexao
	 *            Ponteiro com a conexão.
	 * @param dados
	 * @return
	 * @throws L2Exception
	 */
	public static Map<String, Object> l2sBoletoWSalterarBoleto(Object conexao, Object dados) throws L2Exception {

		BancoWS ws = getWS(conexao);

		if (dados == null) {
			throw new L2Exception("Os dados de alteração do boleto devem ser enviado (Mapeamento).");
		}

		// Only a Map is accepted here; a String fails the cast in getMap.
		return ws.alterarBoleto(getMap(dados));

	}

	/**
	 * Baixa o boleto no banco.
	 * 
	 * @param conexao
	 *            Ponteiro com a conexão.
	 * @param dados
	 * @return
	 * @throws L2Exception
	 */
	public static Map<String, Object> l2sBoletoWSbaixarBoleto(Object conexao, Object dados) throws L2Exception {

		BancoWS ws = getWS(conexao);

		if (dados == null) {
			throw new L2Exception("Os dados do boleto devem ser fornecidos (Mapeamento).");
		}

		return ws.baixarBoleto(getMap(dados));

	}

	/**
	 * Consultar dados do boleto no banco.
	 * 
	 * @param conexao
	 *            Ponteiro com a conexão.
	 * @param dados
	 * @return
	 * @throws L2Exception
	 */
	public static Map<String, Object> l2sBoletoWSconsultarBoleto(Object conexao, Object dados) throws L2Exception {
		return getWS(conexao).consultarBoleto(getMap(dados));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Map<String, Object> getMap(Object objeto) {
		// Raw cast: a non-Map argument throws ClassCastException.
		return ParamsMap.get((Map) objeto);
	}

	private static BancoWS getWS(Object objeto) throws L2Exception {

		if (objeto == null) {
			throw new L2Exception("A Conexão não pode ser NULA.");
		}

		// Any BancoWS passes this check; the message points callers to the initialisation
		// function.
		if (!(objeto instanceof BancoWS)) {
			throw new L2Exception("Conexão inválida. A conexão deve ser criada com a função 'Boleto - WebService - Inicializar'.");
		}

		return (BancoWS) objeto;

	}

}
