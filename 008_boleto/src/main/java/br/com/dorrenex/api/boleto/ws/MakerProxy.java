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
import br.com.dorrenex.api.boleto.ws.bradesco.WsBradescoHibrido;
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

@SuppressWarnings("unchecked")
public class MakerProxy {

	/**
	 * Inicializa a conexï¿½o com o Webservice do Banco.
	 * 
	 * @param banco - Cï¿½digo do banco de acordo com a tabela de Cï¿½digos de Bancos da FEBRABAN.
	 * @param producao - Indica se ï¿½ utilizado o ambiente de Produï¿½ï¿½o ou Homologaï¿½ï¿½o.
	 * @param parm Certificados ou outras configuraï¿½ï¿½es para integraï¿½ï¿½o com o WebService do banco.  Ou uma coleï¿½ï¿½o (Map) com todos os parï¿½metros 
	 * 				necessï¿½rios para se conectar com o banco.
	 */
	public static Object l2sBoletoWSinit(String banco, boolean producao, Object parm) throws Exception {
		// Implementations receive a null FlowExecutor on this path.
		return l2sBoletoWSinit(banco, producao, parm, null);
	}

	/**
	 * Inicializa a conexï¿½o com o Webservice do Banco.
	 * 
	 * @param banco - Cï¿½digo do banco de acordo com a tabela de Cï¿½digos de Bancos da FEBRABAN.
	 * @param producao - Indica se ï¿½ utilizado o ambiente de Produï¿½ï¿½o ou Homologaï¿½ï¿½o.
	 * @param parm Certificados ou outras configuraï¿½ï¿½es para integraï¿½ï¿½o com o WebService do banco.  Ou uma coleï¿½ï¿½o (Map) com todos os parï¿½metros 
	 * 				necessï¿½rios para se conectar com o banco.
	 * @param flowExecutor Objeto repassado ao Webservice do banco, que permite executar Fluxos externos.
	 */
	public static Object l2sBoletoWSinit(String banco, boolean producao, Object parm, 
			final FlowExecutor flowExecutor) throws Exception {
	
		// parm must be a Map. Any other type fails with ClassCastException inside getMap.
		Map<String, Object> params = getMap(parm);
	
		if (params == null)
			throw new L2Exception("Informe o mapeamento com os parï¿½metros de conexï¿½o com o banco.");
	
		BancoWS proxy;
		// The first isCompatible match wins, so the order of these checks decides which
		// implementation handles a code that more than one check accepts.
		if (CaixaEconomica.isCompatible(banco)) { // Caixa Econï¿½mica Federal
			proxy = new WsCEF();
		} else if (Bradesco.isCompatible(banco)) {
			// The Bradesco variant is chosen from the raw parm, not from the converted params.
			if (WsBradescoHibrido.isCompatible(parm))
				proxy = new WsBradescoHibrido();
			else
				proxy = new WsBradesco();
		} else if (Itau.isCompatible(banco)) {
			// Itau and Sicoob choose their concrete implementation from the params through
			// factories.
			proxy = WsItauFactory.get(params);
		} else if (Safra.isCompatible(banco)) {
			proxy = new WsSafra();
		} else if (Bancoob.isCompatible(banco)) { // Sicoob
			proxy = WsSicoob.get(params);
		} else if (Sicredi.isCompatible(banco)) {
			proxy = new WsSicredi();
		} else if (WsBB.isCompatible(banco)) {
			proxy = new WsBB();
		} else if (WsBancoInter.isCompatible(banco)) {
			proxy = new WsBancoInter();
		} else if (Cresol.isCompatible(banco)) {
			proxy =new WsCresol();
		} else if (WsCora.isCompatible(banco)) {
			proxy = new WsCora();
		} else if (WsSantander.isCompatible(banco)) {
			proxy = new WsSantander();
		} else {
			// Unsupported codes fail here, before any connection is initialised.
			throw new L2Exception("Banco nï¿½o suportado: '" + banco + "'.");
		}
	
		// Init runs before the object is returned, so callers only ever hold initialised
		// instances. Init exceptions propagate unchanged.
		proxy.init(producao, params, flowExecutor);
		// Returned as Object. Callers pass it back as banco to the other l2sBoletoWS methods.
		return proxy;
	}

	/**
	 * Devolve as informaï¿½ï¿½es adicionais do Webservice do Banco.
	 * 
	 * @param banco Objeto obtido anteriormente, com o mï¿½todo l2sBoletoWSinit
	 * @return Mapeamento com as informaï¿½ï¿½es adicionais. 
	 */
	public static Map<String, Object> l2sBoletoWSgetInfos(Object banco) throws Exception {
		return getWS(banco).getInfos();
	}
	
	/**
	 * Obtï¿½m a autenticaï¿½ï¿½o junto ao Webservice do Banco.
	 * 
	 * @param banco Objeto obtido anteriormente, com o mï¿½todo l2sBoletoWSinit
	 * @param regenerar Repassado ao Webservice do banco ao obter a autenticaï¿½ï¿½o.
	 * @return Mapeamento com os dados da autenticaï¿½ï¿½o.
	 */
	public static Map<String, Object> l2sBoletoWSgetAuthentication(Object banco, boolean regenerar) throws Exception {
		return getWS(banco).getAuthentication(regenerar);
	}
	
	/**
	 * Inclui um Boleto conforme padrï¿½es do Webservice do Banco.
	 * 
	 * @param banco Objeto obtido anteriormente, com o mï¿½todo l2sBoletoWSinit
	 * @param boleto Texto ou Mapeamento com as informaï¿½ï¿½es do Boleto a ser registrado.
	 * @return Mapeamento com as informaï¿½ï¿½es retornadas pelo banco.
	 */
	public static Map<String, Object> l2sBoletoWSincluirBoleto(Object banco, Object boleto) throws L2Exception {
		// Strings go to the text overload unchanged. Anything else must be a Map and is converted
		// with getMap.
		return boleto instanceof String ? getWS(banco).incluirBoleto((String) boleto) : 
			getWS(banco).incluirBoleto(getMap(boleto));
	}
	
	/**
	 * Altera as informaï¿½ï¿½es de um Boleto existente, conforme padrï¿½es do Webservice do Banco. 
	 * 
	 * @param banco Objeto obtido anteriormente, com o mï¿½todo l2sBoletoWSinit
	 * @param boleto Mapeamento com as informaï¿½ï¿½es do Boleto a ser alterado.
	 * @return Mapeamento com as informaï¿½ï¿½es retornadas pelo banco.
	 */
	public static Map<String, Object> l2sBoletoWSalterarBoleto(Object banco, Object boleto) throws L2Exception {
		// Here boleto must be a Map. A String is not routed to alterarBoleto(String) and fails the
		// cast in getMap.
		return getWS(banco).alterarBoleto(getMap(boleto));
	}
	
	/**
	 * Baixa o Boleto existente conforme padrï¿½es do Webservice do Banco.
	 * 
	 * @param banco Objeto obtido anteriormente, com o mï¿½todo l2sBoletoWSinit
	 * @param boleto Mapeamento com as informaï¿½ï¿½es do Boleto a ser baixado.
	 * @return Mapeamento com as informaï¿½ï¿½es retornadas pelo banco.
	 */
	public static Map<String, Object> l2sBoletoWSbaixarBoleto(Object banco, Object boleto) throws L2Exception {
		return getWS(banco).baixarBoleto(getMap(boleto));
	}
	
	/**
	 * Obtï¿½m um Boleto existente, conforme padrï¿½es do Webservice do Banco.
	 * 
	 * @param banco Objeto obtido anteriormente, com o mï¿½todo l2sBoletoWSinit
	 * @param boleto Mapeamento com as informaï¿½ï¿½es do Boleto a ser obtido.
	 * @return Mapeamento com as informaï¿½ï¿½es retornadas pelo banco.
	 */
	public static Map<String, Object> l2sBoletoWSconsultarBoleto(Object banco, Object boleto) throws L2Exception {
		return getWS(banco).consultarBoleto(getMap(boleto));
	}

	/**
	 * The cast throws ClassCastException for non-Map arguments. null passes the cast and reaches
	 * ParamsMap.get.
	 */
	private static  Map<String, Object> getMap(Object parm) {
		return ParamsMap.get((Map<String, Object>) parm);
	}

	/**
	 * banco must be the object returned by l2sBoletoWSinit. Other types throw ClassCastException,
	 * and null fails when the method is called on it.
	 */
	private static BancoWS getWS(Object banco) {
		return (BancoWS) banco;
	}

}
