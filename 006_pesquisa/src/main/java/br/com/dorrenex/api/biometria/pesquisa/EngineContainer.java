/*
 * Wraps an AfisEngine matcher around a list of Person entries, each built from one ISO fingerprint
 * template. Templates arrive as Base64 strings or byte arrays and are turned into a Person tagged
 * with an integer id. `addTemplate` appends to the list. `identify1` searches it with the main
 * engine. `identify2` borrows an engine from a pool, so concurrent searches do not share one
 * engine, and returns it afterwards. All engines get a threshold derived from the tolerance. Every
 * template conversion and every add also passes through the static trial counter.
 */
package br.com.dorrenex.api.biometria.pesquisa;

import br.com.dorrenex.api.biometria.embedded.sourceafis.simple.AfisEngine;
import br.com.dorrenex.api.biometria.embedded.sourceafis.simple.Fingerprint;
import br.com.dorrenex.api.biometria.embedded.sourceafis.simple.Person;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.L2LicenseException;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class EngineContainer implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String buildDate = "2022-04-16";
	private static final int NOT_FOUND = -1;
	private static int verificacoes = 0;
	/**
	 * Static, so the trial state and its counter are shared by every container in the process.
	 */
	private static boolean _isTrial = true;
	
    /**
     * The pool grows lazily: an engine is created only when the queue is empty and is offered back
     * after use, so its size matches the peak number of concurrent `identify2` calls.
     */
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
            // the same inverse threshold as the main engine (constructor)
            afis.setThreshold(126.0f - ((126.0f * tolerancia) / 100.0f));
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
	
	/**
	 * The threshold falls as tolerance rises: 95 gives 126 - 119.7 = 6.3, 0 gives 126 and 100
	 * gives 0.
	 */
	public EngineContainer(int tolerancia) {
		// Each new container recomputes the shared trial flag for all containers.
		_isTrial = !Authorization.hasAuth("BIOMETRIA", "PESQUISA", buildDate);
		afis = new AfisEngine();
		afis.setThreshold(126.0f - ((126.0f * tolerancia) / 100.0f)); //Threshold inversa x 0 ==> ideal / x 100 ==> FRR baixa
        this.tolerancia = tolerancia;
	}

	/**
	 * Caches an array snapshot of the list; `add` and `clear` set the cache to null so the next
	 * call rebuilds it.
	 */
	private Person[] getDatabase(){
		if (databaseArray == null){
			ArrayList<Person> copia = new ArrayList<Person>();
			for (Person pp : database) {
				copia.add(pp);
			}
			databaseArray = copia.toArray(new Person[copia.size()]);
		}
		return databaseArray;
	}
	
	private void add(Person p) throws L2LicenseException {
		checkTrial();
		database.add(p);
		databaseArray = null;
	}
	
	public void clear() {
		database.clear();
		databaseArray = null;
	}

	public float verify(Object template1, Object template2) throws L2Exception, IOException {
		return afis.verify(getPerson(1, getTemplate(template1)), getPerson(2, getTemplate(template2)));
	}
	
	public void addTemplate(int position, Object template) throws IOException, L2Exception {
		add(getPerson(position, getTemplate(template)));
	}

	public int identify1(Object template1) throws IOException, L2Exception {
		// Returns the id of the first Person the engine yields, or NOT_FOUND when it yields none;
		// the probe itself carries id 0.
		for (Iterator<Person> it = afis.identify(getPerson(0, getTemplate(template1)), database).iterator(); it.hasNext();) {
			return it.next().getId();
		}
		return NOT_FOUND;
	}

	public int identify2(Object template1) throws IOException, L2Exception {
		AfisEngine pooledAfis = dequeueAfis();
		try {
			for (Iterator<Person> it = pooledAfis.identify2(getPerson(0, getTemplate(template1)), database).iterator(); it.hasNext();) {
				return it.next().getId();
			}
			return NOT_FOUND;
		}catch (L2Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			// Runs on success and on failure, so a borrowed engine always goes back to the pool.
			enqueueAfis(pooledAfis);
		}
	}
	
	/**
	 * In trial mode, every 10th call (10, 20, ...) runs the authorization check and then clears
	 * the flag, so later calls skip counting; `addTemplate` passes through here twice.
	 */
	private static void checkTrial() throws L2LicenseException {
		if (_isTrial) {
			++verificacoes;
			if (0 == (verificacoes % 10)) {
				Authorization.checkAuth("BIOMETRIA", "PESQUISA", buildDate, "A API de Biometria está em modo de demonstração ("+"v"+buildDate+"). Acesse: HTTPS://bioserv.example/");
				_isTrial = false;
			}
		}
	}
	
	private static Person getPerson(int id, byte[] template) throws IOException, L2LicenseException {
		checkTrial();
		Fingerprint fp = new Fingerprint();
		fp.setIsoTemplate(template);
        Person p = new Person(fp);
		p.setId(id);
		return p;
	}
	
	/**
	 * Strings are Base64-decoded; any other non-null object is cast to byte[]. Null input, or a
	 * result that is null or empty, raises L2Exception.
	 */
	private static byte[] getTemplate(Object template1) throws L2Exception {
		byte[] templateBytes = null;
		if(null==template1){
			throw new L2Exception("A digital não pode ser NULA ou VAZIA.");
		}
		if (template1 instanceof String) {
			templateBytes = Base64.decode((String) template1);
		} else {
			templateBytes = (byte[]) template1;
		}
		if (templateBytes == null || templateBytes.length==0) {
			throw new L2Exception("A digital informada não pode ser NULA ou VAZIA.");
		}
		return templateBytes;
	}
}
