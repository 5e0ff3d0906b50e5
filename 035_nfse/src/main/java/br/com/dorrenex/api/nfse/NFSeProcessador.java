/*
 * Sends an RPS batch to the municipal service and, when the send reply reports no issued notes,
 * polls the batch status by protocol until it leaves the pending state, then fetches the batch.
 * Each server reply goes through processarResposta, which updates the shared fields protocolo,
 * loteSituacao, qtdNotas and rProcessada that the later steps read. getResultado is the entry
 * point: it sends first, then runs the polling either inline or on this thread. Raw replies and
 * the outcome are gathered in one map keyed by text.
 */
package br.com.dorrenex.api.nfse;

import br.com.dorrenex.api.utils.StrUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NFSeProcessador extends Thread {
	
	private Object loteRPSO;
	private Conector con;
	private Map<String, Object> resultado;
	private String protocolo;
	private String loteSituacao;
	private Map<String, Object> rProcessada;
	private List<String> consultaSituacaoLoteHistorico;

	private Integer qtdNotas = 0;

	/**
	 * The history list is put in the map by reference, so each status reply added to it later also
	 * appears under that key.
	 */
	public NFSeProcessador(Conector con, Object loteRPSO) {
		this.resultado = new TreeMap<String, Object>();
		this.resultado.put("API-VERSAO", "2.8.16");
		this.resultado.put("API-DATA-COMPILACAO", "2026-02-23");
		this.resultado.put("JAVA-VERSAO", MakerProxy.JAVA_VERSAO);

		this.consultaSituacaoLoteHistorico = new ArrayList<String>();
		this.resultado.put("XML_CONSULTA_SITUACAO_LOTE_HISTORICO", this.consultaSituacaoLoteHistorico);

		this.loteRPSO = loteRPSO;
		this.con = con;
	}

	private void enviarLote() throws Exception {
		String retorno = MakerProxy.l2sNFSeEnviarLoteRPS(this.loteRPSO);
		this.resultado.put("XML_ENVIO_LOTE_RETORNO", retorno);
		this.processarResposta(retorno);

        this.resultado.put("PROTOCOLO", this.protocolo);
	}

	@Override
	public void run() {	
		try {
			// Notes already counted in the send reply mean the batch was processed at once, so no
			// polling is needed.
			if (this.qtdNotas > 0) {
				this.resultado.put("SUCESSO", true);
			} else {
				this.consultarProtocolo();
			}
		} catch (InterruptedException e) {
			this.resultado.put("SUCESSO", false);
			e.printStackTrace();
		} catch (Exception e) {
			this.resultado.put("SUCESSO", false);
			e.printStackTrace();
		} 
	}
	
	private void consultarProtocolo() throws InterruptedException, Exception {
		if (this.protocolo != null) {
			this.resultado.put("SUCESSO", false);
			
			// The interval grows by one second per try, so 50 sleeps of 10 s, 11 s and so on wait
			// 1725 s in all before giving up.
			int tentativasRestantes = 50;
			long tempo = 10000;
			// Consulta enquanto o lote estiver pendente, aumentando o intervalo a cada tentativa
			while (this.consultarSituacaoLote(this.protocolo)) {
				sleep(tempo);
				tempo += 1000;
				
				tentativasRestantes--;
				if (tentativasRestantes == 0) {
					this.resultado.put("ERRO_DESCRICAO", "Tempo esgotado.");
					return;
				}
			}
			
			// The flag turns true only when the situation is SUCESSO, whether reported or forced
			// by a note count; any other non-pending situation leaves it false.
			if ("SUCESSO".equals(this.loteSituacao)) {
				if (this.qtdNotas < 1) {
					this.consultarLote();
				}
				this.resultado.put("SUCESSO", true);
			}
		} else {
			if (this.qtdNotas > 0) {
				this.resultado.put("SUCESSO", true);
			} else {
				this.resultado.put("SUCESSO", false);
			}
		}
		
		// Holds whichever reply was processed last; the timeout path returns before this line and
		// leaves it unset.
		this.resultado.put("RESPOSTA", rProcessada);		
	}

	private void consultarLote() throws Exception {
		String retorno = MakerProxy.l2sNFSeConsultarLoteRPS(this.con, this.protocolo);
		this.resultado.put("XML_CONSULTA_LOTE", retorno);
		this.processarResposta(retorno);
	}

	private boolean consultarSituacaoLote(String protocolo) throws Exception {
		String retorno = MakerProxy.l2sNFSeConsultarSituacaoLoteRPS(this.con, protocolo);
		this.resultado.put("XML_CONSULTA_SITUACAO_LOTE", retorno);
		this.consultaSituacaoLoteHistorico.add(retorno);
		this.processarResposta(retorno);
		
		// Any situation other than PENDENTE, including one never reported, stops the polling loop.
		return "PENDENTE".equals(this.loteSituacao) ? true : false;
	}
	
	@SuppressWarnings("unchecked")
	private void processarResposta(String xml) throws Exception {
		this.rProcessada = MakerProxy.l2sNFSeProcessarRespostaServidor(this.con, xml);
		
		if (this.rProcessada.containsKey("LOTE_SITUACAO")) {
			this.loteSituacao = (String) this.rProcessada.get("LOTE_SITUACAO");
		}
		
		// A positive note count forces the situation to SUCESSO, which ends the polling loop and
		// skips consultarLote.
		if (this.rProcessada.containsKey("QTD_NFS")) {
				this.qtdNotas = (Integer) this.rProcessada.get("QTD_NFS");
				if (this.qtdNotas > 0) {
					this.loteSituacao = "SUCESSO"; 
					this.resultado.put("RESPOSTA", this.rProcessada);
				}
		}
		
		// A later reply with an empty or missing protocol keeps the one taken from the send reply.
		if (this.rProcessada.containsKey("PROTOCOLO") && !StrUtils.isNullOrEmpty((String)this.rProcessada.get("PROTOCOLO"))) {
			this.protocolo = (String) this.rProcessada.get("PROTOCOLO");
		}
	}

	public Map<String, Object> getResultado(boolean sincrono) {
		try {
			this.enviarLote();
			
			if (sincrono) {
				this.run();
			} else {
				// In asynchronous mode the same map is returned at once while the thread keeps
				// filling it.
				this.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.resultado.put("ERRO_DESCRICAO", e.getLocalizedMessage());
			this.resultado.put("ERRO_DESCRICAO_1", e.getMessage());
			this.resultado.put("SUCESSO", false);
		}
		
		return this.resultado;
	}

}
