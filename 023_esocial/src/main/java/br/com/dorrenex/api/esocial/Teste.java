/*
 * Console driver for MakerProxy calls: main enables debugging and runs teste3, which gets a
 * connection object from l2sESocialInit with fixed identifiers and certificate settings and hands
 * it to envioLote. That connection object must come from l2sESocialInit before it can be passed to
 * the calls that create events, build, send, sign or query batches. The other routines read XML
 * from local files with loadFromFile and pass it to the batch send or signing calls.
 */
package br.com.dorrenex.api.esocial;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import testes.DebugEnable;

public class Teste {
	private static final String CERT_NOME = "AUTO:L2";
	private static final String CERT_SENHA = "CERT_PASSWORD";
	
	public static void main(String[] args) throws Exception{
		System.out.println("-= INICIO =-");
		DebugEnable.enableAll();
		
		teste3();
		
		System.out.println("-= FIM =-");
	}
	private static void teste3() throws Exception{
		Object conexaoO = MakerProxy.l2sESocialInit(
				3,
				"11222333000181",
				"11222333000181",
				"MSCAPI",
				CERT_NOME,
				CERT_SENHA
			);
	
		envioLote(conexaoO);
	}	
	private static void teste1() throws Exception{
		Object conexaoO = MakerProxy.l2sESocialInit(
				3,
				"11222333000181",
				"11222333000181",
				"MSCAPI",
				CERT_NOME,
				CERT_SENHA
			);
		
		String consultaResposta = MakerProxy.l2sEFDReinfConsultaInformacoesConsolidadas(conexaoO ,"1", "11222333000181", "2018.1.212");
		System.out.println(consultaResposta);
		
		String xmlEventos = loadFromFile("C:\\temp\\S-1000_01_2018_02032018100029.xml");
		String xmlLote = MakerProxy.l2sESocialEnviarLoteEventos(conexaoO, xmlEventos);
		System.out.println(xmlLote);
	}
	private static void teste2() throws Exception{
		// Same initialization as teste3 except for the fourth argument, "NULO" instead of
		// "MSCAPI".
		Object conexaoO = MakerProxy.l2sESocialInit(
				3,
				"11222333000181",
				"11222333000181",
				"NULO",
				CERT_NOME,
				CERT_SENHA
			);

		String xmlEventos = loadFromFile("C:\\Users\\usuario\\Downloads\\S-1000_A3_ERRADO.xml");
		String xmlLote = MakerProxy.l2sESocialSignXML(conexaoO, xmlEventos);
		System.out.println(xmlLote);	
	}	

	/**
	 * Passes the protocol string with the connection to l2sESocialConsultarLoteEventos and prints
	 * whatever object comes back.
	 */
	private final static void consultaProtocolo (Object conexaoO, String protocolo) throws Exception {
		Object xmlResposta = MakerProxy.l2sESocialConsultarLoteEventos(
				conexaoO, 
				protocolo
			);
		System.out.println(xmlResposta);		
	}

	private final static void envioLote (Object conexaoO) throws Exception {
		
		//Cria um Objeto do tipo XMLDocument para o Evento desejado
		Object xmlEvento = MakerProxy.l2sESocialXMLCriarEvento(
				conexaoO,
				"evtIrrf",
				"12345",
				"2.4.01"
			);
		
		// Each value is set by a slash-separated path rooted at the event name given to
		// l2sESocialXMLCriarEvento; the last argument is null in every call here.
		MakerProxy.l2sESocialXMLDefinirValor(xmlEvento, "evtIrrf/ideEvento/perApur", "2017", null);
		MakerProxy.l2sESocialXMLDefinirValor(xmlEvento, "evtIrrf/ideEmpregador/tpInsc", "1", null);
		MakerProxy.l2sESocialXMLDefinirValor(xmlEvento, "evtIrrf/ideEmpregador/nrInsc", "11222333000181", null);
		MakerProxy.l2sESocialXMLDefinirValor(xmlEvento, "evtIrrf/infoIRRF/nrRecArqBase", "REC-ARQ-ORIG-2017", null);
		MakerProxy.l2sESocialXMLDefinirValor(xmlEvento, "evtIrrf/infoIRRF/indExistInfo", "1", null);
		// Bracketed indexes address repeated infoCRContrib groups, so [1] and [2] give two
		// separate entries, each with its own tpCR and vrCR.
		MakerProxy.l2sESocialXMLDefinirValor(xmlEvento, "evtIrrf/infoIRRF/infoCRContrib[1]/tpCR", "056109", null);
		// vrCR is passed as a numeric value, while every other field here is a string.
		MakerProxy.l2sESocialXMLDefinirValor(xmlEvento, "evtIrrf/infoIRRF/infoCRContrib[1]/vrCR", 4.56, null);
		MakerProxy.l2sESocialXMLDefinirValor(xmlEvento, "evtIrrf/infoIRRF/infoCRContrib[2]/tpCR", "056101", null);
		MakerProxy.l2sESocialXMLDefinirValor(xmlEvento, "evtIrrf/infoIRRF/infoCRContrib[2]/vrCR", 9.12, null);
		
		// The batch builder takes a list, so even a single event goes in as a one-element list.
		List<Object> xmlEventos = new ArrayList<Object>();
		xmlEventos.add(xmlEvento);
		
		String xmlLote = MakerProxy.l2sESocialXMLMontarLoteEventos(
				conexaoO, 
				2, 
				xmlEventos
			);
		
		String xmlResposta = MakerProxy.l2sESocialEnviarLoteEventos(
				conexaoO, 
				xmlLote
			);
		
		System.out.println("RESPOSTA: "+xmlResposta);
		
		// The raw response text is printed first and then parsed into a map keyed by string.
		Map<String,Object> respostaProcessada = MakerProxy.l2sESocialXMLProcessar(xmlResposta);
		System.out.println("RESPOSTA PROCESSADA: "+respostaProcessada);
	}
	
	private static String loadFromFile( String file ) throws IOException {
        BufferedReader reader = new BufferedReader( new FileReader (file));
        String         line = null;
        StringBuilder  stringBuilder = new StringBuilder();
        String         ls = System.getProperty("line.separator");

        // readLine strips line terminators, so each line is re-terminated with the platform
        // separator; the result ends with one even when the file did not, and an empty file gives
        // an empty string.
        while( ( line = reader.readLine() ) != null ) {
        	stringBuilder.append( line );
        	stringBuilder.append( ls );
        }
        reader.close();

        return stringBuilder.toString();
  }
}
