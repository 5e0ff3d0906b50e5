/*
 * Exercises the search API. main verifies two fixed templates against each other and prints the
 * float result. testeDB1 loads every stored template from a PostgreSQL database into one search
 * instance and keeps a few sampled templates while loading. It then repeatedly runs four
 * identifications in parallel threads, alternating between l2sBiometriaIdentificar through
 * testeHash and l2sBiometriaIdentificar1 through testeLoop. The search instance is shared by all
 * those threads and is filled before any of them starts.
 */
package br.com.dorrenex.api.biometria.leitor.teste;

import br.com.dorrenex.api.biometria.pesquisa.MakerProxy;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

public class TesteDB {

	/**
	 * Fixed templates used only by main, passed as given to l2sBiometriaVerificar.
	 */
	private static final String BIOMETRIA1 = "Rk1SACAyMAAAAAE9AAABEAFAAMUAxQEAAABkL4BaABcUAEB0AByRAEDLAC7pAIAgADOkAICIADMEAECJADmKAEDEADlyAEBIADqiAEBkAEcRAECzAErqAICJAFYJAEDpAGHeAIA2AGQpAICuAHHcAIB9AHMMAEAlAHStAEAOAHowAICWAIbNAIASAIcuAECoAIfRAEAuAJSrAIDCAJTPAEAkAKUrAEC2ALK2AIAzALMmAIDJALPKAEDNAMe9AEBMANEfAIDNANYfAIDuANluAEDKAOILAIDjAOV6AIDrAPN7AIDcAPQJAEB6APUaAED/APV6AIBIAP4QAEC5AQATAEA/AQIeAECJAQYaAIBHAQh6AIDYARMLAIDlAR8GAICiASINAIB/ASMOAED5ASqAAIDoAS0BAAAFAUQAAT8";
	private static final String BIOMETRIA2 = "Rk1SACAyMAAAAAD1AAABAAEgAMUAxQEAAABkI4BwAA2OAIAYABEfAIBkABEOAIBMAEIWAEBpAEaRAEC8AFbvAIAVAF6hAIB8AF4EAIC+AGJuAEB+AGOOAEA7AGekAEBYAHQTAECoAHXtAIB+AD8JAEDbAIPkAIAqAJIqAIClAJzfAIB0AD8MAEAcAJ6rAEANAK4qAIA/ALDQAIA/ALHTAIAKALw2AIC7ALzSAEAkAL+rAIDEANnQAECzANq2AEAuAN4iAID1AOPmAEDMAOy6AEDRAPTrAIDtAPxxAIBIAP8dAEDLAQYIAIDhAQh9AAAFAUQAAYw";
	
	public static void main(String[] args) throws Exception {
		Object search = MakerProxy.l2sBiometriaInit(90);
		float verificar = MakerProxy.l2sBiometriaVerificar(search, BIOMETRIA1, BIOMETRIA2);
		System.out.println(verificar);
	}
	
	
	public static void testeDB1() throws Exception {
		String driver = "org.postgresql.Driver";
		String usuario = "usuario_teste";
		String senha = "<senha>";
		String url = "jdbc:postgresql://203.0.113.17:5432/db_sctrl";
		// Loads the driver class by name before DriverManager is asked for a connection.
		Class.forName(driver);
		Connection conn = null;
		
		// The connection is obtained outside the try, so if this call fails there is nothing for
		// finally to close.
		conn = DriverManager.getConnection(url, usuario, senha);
		try {
		System.out.println("Conex\u00e3o realizada com Sucesso!");	
		
		int totalBio = 0;
		Statement statement = conn.createStatement();
		ResultSet rsResponsaveis = statement.executeQuery(" select r.mot_res_id, r.mot_res_nome as responsavel, r.mot_res_digital_1 as bio1, r.mot_res_digital_2 as bio2, r.mot_res_digital_3 as bio3, r.mot_res_digital_4 as bio4, r.mot_res_digital_5 as bio5 from sistema.mot_responsaveis r ");
		Object search = MakerProxy.l2sBiometriaInit(90);
		byte[] biometria500R = null;
		byte[] biometria750R = null;
		byte[] biometria500 = null;
		byte[] biometria250 = null;
		while(rsResponsaveis.next()){
			int usuId = rsResponsaveis.getInt(1);
			// Columns 3 to 7 are the five template columns of the query; null ones are skipped and
			// do not advance totalBio.
			for(int i=3; i<=7; i++){
				byte[] biometria = rsResponsaveis.getBytes(i);
				if(biometria==null) continue;
				MakerProxy.l2sBiometriaAddTemplate(search, usuId, biometria);
				totalBio++;
				// Keeps a sample: a count that is a multiple of 500 goes to biometria500R,
				// otherwise a multiple of 750 goes to biometria750R, so 1500 lands in the first.
				// Each variable keeps its last match and stays null if the count never reaches it.
				if(totalBio%500==0){
					biometria500R = biometria;
				} else	if(totalBio%750==0){
					biometria750R = biometria;
				}
			}
		}
		System.out.println("Adicionadas: "+totalBio+" respons\u00e1veis.");
		ResultSet rsAlunos = statement.executeQuery("select mot_alu_id, a.mot_alu_nome_aluno as aluno, a.mot_alu_digital as bio1, a.mot_alu_digital_2 as bio2, a.mot_alu_digital_3 as bio3, a.mot_alu_digital_4 as bio4 from sistema.mot_alunos a");
		while(rsAlunos.next()){
			int usuId = rsAlunos.getInt(1);
			// Columns 3 to 6 are the four student template columns. totalBio carries on from the
			// responsible count, so the samples below depend on both tables.
			for(int i=3; i<=6; i++){
				byte[] biometria = rsAlunos.getBytes(i);
				if(biometria==null) continue;
				MakerProxy.l2sBiometriaAddTemplate(search, usuId, biometria);
				totalBio++;
				// Same sampling with 500 and 250: counts 250 and 750 go to biometria250, and
				// counts 500 and 1000 go to biometria500.
				if(totalBio%500==0){
					biometria500 = biometria;
				} else	if(totalBio%250==0){
					biometria250 = biometria;
				}
			}
		}
		System.out.println("Adicionadas: "+totalBio+" no total.");
		{
			int j = 0;
			while(true){
				long inicioGlobal = new Date().getTime();
				// Even rounds use testeHash and odd rounds use testeLoop, so the two identify
				// methods alternate on the same four samples.
				if(j%2==0){
					testeHash(search, 1, biometria500R, inicioGlobal);
					testeHash(search, 2, biometria750R, inicioGlobal);
					testeHash(search, 3, biometria500, inicioGlobal);
					testeHash(search, 4, biometria250, inicioGlobal);
				} else {
					testeLoop(search, 1, biometria500R, inicioGlobal);
					testeLoop(search, 2, biometria750R, inicioGlobal);
					testeLoop(search, 3, biometria500, inicioGlobal);
					testeLoop(search, 4, biometria250, inicioGlobal);
				}
				j++;
				// The threads are not joined, so this measures only the time to start them; their
				// own output reports how long each identification took.
				long fimGlobal = new Date().getTime();
				System.out.println("Dura\u00e7\u00e3o: " + (fimGlobal-inicioGlobal));
				
				// 80 = 'P'
				if(System.in.read()==80){
					break;
				}
				Thread.sleep(15000);
			}
		}
		System.out.println("--FIM--");
		} finally {
			conn.close();
		}
	}
	
	/**
	 * Runs one identification through l2sBiometriaIdentificar on a new thread and prints the code
	 * found, its own duration and the time since the round began. The T1 prefix sets its lines
	 * apart from testeLoop's, and exceptions are only printed.
	 */
	private static void testeHash(Object searchInstancia, int appId, byte[] biometria, long inicioGlobal){
		new Thread(){
			public void run() {
				long inicio = new Date().getTime();
				try {
					int usuId = MakerProxy.l2sBiometriaIdentificar(searchInstancia, biometria);
					System.out.println("T1: Codigo " + appId + ": " + usuId + " em " + (new Date().getTime() - inicio) + ", Global : " + (new Date().getTime()-inicioGlobal));
				} catch (IOException e) {
					e.printStackTrace();
				} catch (L2Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Works like testeHash but calls l2sBiometriaIdentificar1 and prints without the T1 prefix.
	 */
	private static void testeLoop(Object searchInstancia, int appId, byte[] biometria, long inicioGlobal){
		new Thread(){
			public void run() {
				long inicio = new Date().getTime();
				try {
					int usuId = MakerProxy.l2sBiometriaIdentificar1(searchInstancia, biometria);
					System.out.println("Codigo " + appId + ": " + usuId + " em " + (new Date().getTime() - inicio) + ", Global : " + (new Date().getTime()-inicioGlobal));
				} catch (IOException | L2Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
