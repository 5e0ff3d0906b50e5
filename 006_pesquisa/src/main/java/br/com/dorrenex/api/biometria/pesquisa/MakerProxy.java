package br.com.dorrenex.api.biometria.pesquisa;

import br.com.dorrenex.api.biometria.embedded.sourceafis.simple.AfisEngine;
import br.com.dorrenex.api.biometria.embedded.sourceafis.simple.Person;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Classe de acesso à API, sem dependências no lado cliente.
 */
public class MakerProxy {

	/**
	 * This nested class is a separate type from the top-level EngineContainer, and the static
	 * methods below never use it. It passes tolerancia to setThreshold unchanged, without the
	 * inverse mapping.
	 */
	public static class EngineContainer {
	    Queue<AfisEngine> afiss = new LinkedList<AfisEngine>();

	    public AfisEngine dequeueAfis() {
	    	AfisEngine afis=null;
	    	synchronized (afiss) {
	    		if (afiss.size()>0) {
	    			afis = afiss.poll();
	    		}
			}
	    	if (null == afis) {
	            afis = new AfisEngine();
	            afis.setThreshold(tolerancia);
	    	}
	    	return afis;
	    }
	    
	    public void enqueueAfis(AfisEngine afis) {
	    	synchronized (afiss) {
	    		afiss.offer(afis);
			}
	    }
		AfisEngine afis;
		
		ArrayList<Person> database = new ArrayList<Person>();
		Person[] databaseArray = null;
		private int tolerancia; 
		
		public EngineContainer(int tolerancia) {
			_isTrial = !Authorization.hasAuth("BIOMETRIA", "PESQUISA", buildDate);
			afis = new AfisEngine();
			afis.setThreshold(tolerancia);
	        this.tolerancia = tolerancia;
		}

		public Person[] getDatabase(){
			if (databaseArray == null){
				ArrayList<Person> copia = new ArrayList<Person>();
				for (Person pp : database) {
					copia.add(pp);
				}
				databaseArray = copia.toArray(new Person[copia.size()]);
			}
			return databaseArray;
		}
		
		public void add(Person p) {
			database.add(p);
			databaseArray = null;
		}
		
		public void clear() {
			database.clear();
			databaseArray = null;
		}
	}

	private static final String buildDate = "2021-11-24";
	private static boolean _isTrial = true;
	
	/**
	 * Inicia o serviço HTTP local de pesquisa de digitais.
	 * 
	 * @param similaridade Informar um potencial de similaridade, entre 0 e 100, para
	 *            ser a inteligência de tolerância na busca.
	 * 
	 * @param porta
	 *            Porta de atendimento local do serviço (localhost)
	 * 
	 * @return true, se o serviço foi iniciado com sucesso.
	 */
	public static boolean l2sBiometriaServiceStart(int similaridade, int porta) {
		// Zero or negative values fall back to 9192 and 95, the same defaults as HttpHandler.main.
		if(porta<=0){
			porta = 9192;
		}
		if(similaridade<=0){
			similaridade=95;
		}
		
		try {
			// Blocks the calling thread while the service accepts connections.
			br.com.dorrenex.api.biometria.pesquisa.HttpHandler.init(porta, similaridade);
			return true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean l2sBiometriaServiceStop(int port) {
		return br.com.dorrenex.api.biometria.pesquisa.HttpHandler.stop(port);
	}

	/**
	 * Cria uma instância da implementação do serviço de pesquisa de digitais.
	 * 
	 * @param similaridade Nível de pesquisa em porcentagem.
	 * 
	 * @return Objeto que representa a engine de pesquisa.
	 */
	public static Object l2sBiometriaInit(int similaridade) {
		// Creating a container also runs the authorization lookup in its constructor.
		return new br.com.dorrenex.api.biometria.pesquisa.EngineContainer(similaridade);
	}
	
	/**
	 * Adiciona um template ao ambiente de pesquisa de digitais.
	 * 
	 * @param engine
	 *            objeto engine retornado pelo init.
	 * @param id
	 *            chave inteira que identifica a digital.
	 * @param template
	 *            string (Base64) ou Byte[] no formato ISO do template ou digital.
	 */
	public static void l2sBiometriaAddTemplate(Object engine, int id, Object template) throws IOException, L2Exception {
		getEngine(engine, true).addTemplate(id, template);
	}

	/**
	 * Remove os templates de um engine.
	 * 
	 * @param engine
	 *            objeto engine retornado pelo init.
	 */
	public static void l2sBiometriaClearTemplates(Object engine) throws IOException, L2Exception {
		getEngine(engine, true).clear();
	}

	/**
	 * Realiza uma pesquisa de uma digital, e retorna o "ID" caso seja encontrada.
	 * 
	 * @param engine
	 *            objeto engine retornado pelo init.
	 * 
	 * @param template1
	 *            string (Base64) ou Byte[] no formato ISO do template ou digital.
	 * 
	 * @return Identificador inteiro da digital no banco quando encontrada,
	 *         caso não seja encontrada, -1 (valor padrão), que deve ser considerado por regra de negócio.
	 */
	public static int l2sBiometriaIdentificar1(Object engine, Object template1) throws IOException, L2Exception {
		// Uses the container's single matcher rather than the pool.
		return getEngine(engine, true).identify1(template1);
	}
	
	/**
	 * Uses a pooled matcher, so concurrent callers each search with their own instance.
	 */
	public static int l2sBiometriaIdentificar(Object engine, Object template1) throws IOException, L2Exception {
		return getEngine(engine, true).identify2(template1);
	}

	/**
	 * Realiza a verificação de duas digitais para saber se são iguais.
	 * Sem engine informada, usa uma nova engine com similaridade 90.
	 * 
	 * @param engine
	 *            objeto engine retornado pelo init.
	 * 
	 * @param template1
	 *            string (Base64) ou Byte[] no formato ISO do template ou digital.
	 * @param template2
	 *            string (Base64) ou Byte[] no formato ISO do template ou digital.
	 * 
	 * @return Um float que indica a similaridade entre as digitais.
	 */
	public static float l2sBiometriaVerificar(Object engine, Object template1, Object template2) throws IOException, L2Exception {
		// Null, or any object that is not a container, gets a new container at similarity 90,
		// built on each call.
		br.com.dorrenex.api.biometria.pesquisa.EngineContainer cont = getEngine(engine, false);
		if (null==cont){
			cont = (br.com.dorrenex.api.biometria.pesquisa.EngineContainer) l2sBiometriaInit(90); 
		}
		return cont.verify(template1, template2);
	}
	
	/**
	 * Only the top-level EngineContainer is accepted. For anything else, required callers get
	 * L2Exception and the others get null.
	 */
	private static br.com.dorrenex.api.biometria.pesquisa.EngineContainer getEngine(Object engine, boolean required) throws L2Exception {
		if (engine!=null && engine instanceof br.com.dorrenex.api.biometria.pesquisa.EngineContainer){
			return (br.com.dorrenex.api.biometria.pesquisa.EngineContainer) engine;
		} else if (required) {
			throw new L2Exception("O banco de dados de digitais deve ser informado.");
		}
		return null;
	}
}
