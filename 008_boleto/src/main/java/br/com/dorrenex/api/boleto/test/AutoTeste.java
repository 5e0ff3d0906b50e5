/*
 * Runs hand-driven checks of the boleto library against an XML file of cases, or builds a CNAB
 * remittance file and reads a return file. Each <boleto> child of the root becomes a map built
 * from its <dados> name/value items. executeBoleto feeds each map to the calculation call,
 * compares the result with the <respostas> items and, on a match, renders PDFs. executeCNAB
 * enriches each map with calculated fields and appends it to one CNAB file created from the first
 * accepted case. Both loops share the same id-prefix filter and countdown, and the lookup helpers
 * return the first descendant element with a given tag.
 */
package br.com.dorrenex.api.boleto.test;

import br.com.dorrenex.api.boleto.cnab.MakerProxy;
import br.com.dorrenex.api.sefaz.utils.OutputErrorHandle;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AutoTeste {

	/**
	 * With more than three arguments, args[1] is the id prefix filter, args[2] the number of cases
	 * to run and args[3] the XML path; args[0] is not read. Otherwise it builds a CNAB file from
	 * cases whose id starts with "Bradesco", capped at 99999, and then reads a fixed return file.
	 */
	public static void main(String[] args) throws Exception {
		AutoTeste autoTeste = new AutoTeste();
		if (args.length > 3) {
			autoTeste.executeBoleto(args[1], Integer.valueOf(args[2]), args[3]);
		}else{

			//prepara o CNAB
			autoTeste.executeCNAB("Bradesco", 99999, "C:\\Users\\usuario\\workspace\\eclipse\\api-boleto\\src\\br\\com\\dorrenex\\api\\boleto\\test\\testes.xml");

			//prepara o CNAB retorno
			importarRetorno();
			
		}
	}

	/**
	 * Reads the same return file twice, once with the mode string "RESUMO" and once with
	 * "BOLETOS", and prints each returned object through its toString.
	 */
	private static void importarRetorno() throws L2Exception, IOException {
		Object o = MakerProxy.l2sBoletoCNABLerArquivo("C:\\Users\\usuario\\Documents\\Empresa\\Projetos\\APIs\\Boletos\\EXEMPLOS\\Itau\\CN12016A.RET", "RESUMO");
		System.out.println(o);
		Object b = MakerProxy.l2sBoletoCNABLerArquivo("C:\\Users\\usuario\\Documents\\Empresa\\Projetos\\APIs\\Boletos\\EXEMPLOS\\Itau\\CN12016A.RET", "BOLETOS");
		System.out.println(b);
	}

	// filtro != null diminui a quantidade de boletos a ser testado.
	private void executeBoleto(String filtro, int qtd, String file) throws Exception {
		// qtd counts cases that pass the filter, not cases that pass the check. With qtd 2 the
		// loop stops after the second matching <boleto>; with qtd 0 or below the counter never
		// reaches zero, so every case runs.
		System.out.println("Teste BOLETO iniciado.");

		// Use a factory to get an document builder instance that is DOM namespace aware
		DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Create an OutputErrorHandler so that we can capture (and format) messages
		OutputErrorHandle handler = new OutputErrorHandle(true);
		builder.setErrorHandler(handler);
		// Load and parse the input
		Document doc = null;
		// Parse the input document
		doc = builder.parse(file);

		Element rootBoletos = doc.getDocumentElement();
		NodeList boletos = rootBoletos.getChildNodes();
		for (int i = 0; i < boletos.getLength(); i++) {
			Node item = boletos.item(i);
			// getNodeName gives the qualified tag name, so a prefixed element such as x:boleto is
			// skipped, as are text and comment nodes between elements.
			if ("boleto".equals(item.getNodeName())) {
				// testarBoleto returns false only for ids outside the filter, so a failed check or
				// a caught error still counts toward qtd.
				if (testarBoleto(boletos.item(i), filtro))
					qtd--;

				if (qtd == 0)
					break;
			}
		}

		System.out.println("Teste BOLETO finalizado.");
	}

	private boolean testarBoleto(Node boleto, String itemID) throws Exception {
		// Reads the case id from an attribute of the <boleto> element. A null filter accepts every
		// id; otherwise the id must begin with the filter, e.g. filter "Itau" accepts "Itau-01".
		String boletoId = boleto.getAttributes().getNamedItem("").getNodeValue();
		if (itemID != null && !boletoId.startsWith(itemID))
			return false;

		System.out.println("BOLETO: " + boletoId);

		// TreeMap keeps one value per name, so a repeated <nome> keeps the later <valor>; every
		// value stored here is a string.
		Map<String, Object> infosBoleto = new TreeMap<String, Object>();
		Node dados = getChildElement(boleto, "dados");
		NodeList itens = dados.getChildNodes();
		for (int i = 0; i < itens.getLength(); i++) {
			Node item = itens.item(i);
			if ("item".equals(item.getNodeName())) {
				String nome = getChildElementValue(item, "nome");
				String valor = getChildElementValue(item, "valor");
				infosBoleto.put(nome, valor);
			}
		}

		List<Map<String, Object>> boletos = new ArrayList<Map<String, Object>>();
		boletos.add(infosBoleto);

		try {
			// The calculation takes a list and returns one result map per input, so index 0 is the
			// answer for this single case. This call goes to the boleto-level MakerProxy, not the
			// imported CNAB one.
			List<Map<String, String>> respostas = br.com.dorrenex.api.boleto.MakerProxy.l2sCalcularBoletoBancario(boletos);
			Map<String, String> resposta = respostas.get(0);

			Node respostasCorretas = getChildElement(boleto, "respostas");
			if (!checkRespostas(resposta, respostasCorretas)) {
				System.out.println("***ERRO***");
			} else {
				System.out.println("BOLETO OK!");

				String arquivoPdf1 = "C:\\TEMP\\boleto-" + boletoId + "-M1.pdf";
				respostas = br.com.dorrenex.api.boleto.MakerProxy.l2sGerarBoletoBancario(boletos, "", arquivoPdf1);
				System.out.println(("") + arquivoPdf1);

				String arquivoPdf2 = "C:\\TEMP\\boleto-" + boletoId + "-M2.pdf";
				// The list grows by the same map before each render, so the three PDFs hold one,
				// two and three copies of this case, all the same object.
				boletos.add(infosBoleto);
				respostas = br.com.dorrenex.api.boleto.MakerProxy.l2sGerarBoletoBancario(boletos, "", arquivoPdf2);
				System.out.println(("") + arquivoPdf2);

				String arquivoPdf3 = "C:\\TEMP\\boleto-" + boletoId + "-M3.pdf";
				boletos.add(infosBoleto);
				respostas = br.com.dorrenex.api.boleto.MakerProxy.l2sGerarBoletoBancario(boletos, "", arquivoPdf3);
				System.out.println(("") + arquivoPdf3);
				System.out.println("");
			}
		} catch (Exception e) {
			System.out.println("ERRO: " + e.getMessage());
			e.printStackTrace();
		}

		return true;
	}

	// filtro != null diminui a quantidade de boletos a ser testado.
	private void executeCNAB(String filtro, int qtd, String file) throws Exception {
		System.out.println("Teste CNAB iniciado.");

		// Use a factory to get an document builder instance that is DOM namespace aware
		DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Create an OutputErrorHandler so that we can capture (and format) messages
		OutputErrorHandle handler = new OutputErrorHandle(true);
		builder.setErrorHandler(handler);
		// Load and parse the input
		Document doc = null;
		// Parse the input document
		doc = builder.parse(file);

		Element rootBoletos = doc.getDocumentElement();
		NodeList boletos = rootBoletos.getChildNodes();
		Object arquivoCNAB = null;
		for (int i = 0; i < boletos.getLength(); i++) {
			Node item = boletos.item(i);
			if ("boleto".equals(item.getNodeName())) {
				// dadosCNAB returns null for ids outside the filter, and such a case is neither
				// counted nor appended.
				Map<String, Object> infosBoleto = dadosCNAB(boletos.item(i), filtro);
				if (infosBoleto != null) {
					// The file is created once, from the first accepted case's BANCO value, so
					// every later case is appended to that bank's file.
					if(arquivoCNAB == null){
						String banco = String.valueOf(infosBoleto.get("BANCO"));
						arquivoCNAB = MakerProxy.l2sBoletoCNABCriarArquivo(banco, 400, infosBoleto);
					}
					qtd--;

					MakerProxy.l2sBoletoCNABAdicionarBoleto(arquivoCNAB, infosBoleto); 
				}

				if (qtd == 0)
					break;
			}
		}
		
		// The output name embeds the filter, e.g. "Bradesco" gives
		// C:\temp\teste-cnab-Bradesco.txt.
		MakerProxy.l2sBoletoCNABFinalizar(arquivoCNAB, "C:\\temp\\teste-cnab-" + filtro + ".txt");
		System.out.println("Teste CNAB finalizado.");
	}


	private Map<String, Object> dadosCNAB(Node boleto, String itemID) throws Exception {
		String boletoId = boleto.getAttributes().getNamedItem("").getNodeValue();
		if (itemID != null && !boletoId.startsWith(itemID))
			return null;

		System.out.println("BOLETO CNAB: " + boletoId);

		Map<String, Object> infosBoleto = new TreeMap<String, Object>();
		Node dados = getChildElement(boleto, "dados");
		NodeList itens = dados.getChildNodes();
		for (int i = 0; i < itens.getLength(); i++) {
			Node item = itens.item(i);
			if ("item".equals(item.getNodeName())) {
				String nome = getChildElementValue(item, "nome");
				String valor = getChildElementValue(item, "valor");
				infosBoleto.put(nome, valor);
			}
		}

		// This overload takes the map itself. putAll copies the first result over the input, so a
		// calculated field replaces an input item of the same name.
		List<Map<String, String>> camposCalculados = br.com.dorrenex.api.boleto.MakerProxy.l2sCalcularBoletoBancario(infosBoleto);
		infosBoleto.putAll(camposCalculados.get(0));

		return infosBoleto;
	}

	/**
	 * Only names listed under <respostas> are compared, and extra result keys are ignored. Every
	 * mismatch is printed rather than stopping at the first; a name absent from the result
	 * compares against null and counts as a mismatch.
	 */
	private boolean checkRespostas(Map<String, String> resposta, Node respostasCorretas) {
		// checa as respostas
		boolean success = true;
		NodeList itens = respostasCorretas.getChildNodes();
		for (int i = 0; i < itens.getLength(); i++) {
			Node item = itens.item(i);
			if ("item".equals(item.getNodeName())) {
				String nome = getChildElementValue(item, "nome");
				String respostaCorreta = getChildElementValue(item, "valor");

				Object respostaEncontrada = resposta.get(nome);
				if (!respostaCorreta.equals(respostaEncontrada)) {
					success = false;
					System.out.print(68);
					System.out.println("Valor errado (" + nome + "). \nEsperado  : '" + respostaCorreta + "'\nEncontrado: '" + respostaEncontrada + "'.");
				}
			}
		}

		return success;
	}

	/**
	 * The cast routes the call to the Element overload, since the static type picks the overload;
	 * any non-Element node, null included, yields null.
	 */
	public static String getChildElementValue(Node parentNode, String name) {
		if (parentNode instanceof Element)
			return getChildElementValue((Element) parentNode, name);
		return null;
	}

	public static Node getChildElement(Node parentNode, String name) {
		if (parentNode instanceof Element)
			return getChildElement((Element) parentNode, name);
		return null;
	}

	/**
	 * getElementsByTagName searches all descendants in document order, not only direct children,
	 * so a nested element with the same tag can be the one returned. It returns null when there is
	 * no match.
	 */
	public static Node getChildElement(Element parentNode, String name) {
		NodeList childs = parentNode.getElementsByTagName(name);
		if (childs.getLength() > 0)
			return childs.item(0);
		return null;
	}

	public static String getChildElementValue(Element parentNode, String name) {
		NodeList childs = parentNode.getElementsByTagName(name);
		if (childs.getLength() > 0)
			return childs.item(0).getTextContent();
		return null;
	}

}
