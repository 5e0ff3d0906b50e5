/*
 * Builds one Bradesco boleto as a map of field names to values, renders it three times in a single
 * call and opens the resulting PDF in a desktop reader.
 */
package br.com.dorrenex.api.boleto.test;

import br.com.dorrenex.api.boleto.MakerProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TesteBradesco {
	public static void main(String[] args) throws Exception {
		doTest();
	}
	
	public static void doTest() throws Exception
	{
		TreeMap<String, Object> infosBoleto = new TreeMap<String, Object>();
		infosBoleto.put("ACRESCIMO", "0.00");
		infosBoleto.put("AGENCIA_NUMERO", "01565");
		infosBoleto.put("ACEITE", "");
		infosBoleto.put("AGENCIA_DV", "2");
		
		infosBoleto.put("CEDENTE_NOME", "Empresa ABC (emite boleto)");
		infosBoleto.put("CONTA_CORRENTE_NUMERO", "");
		infosBoleto.put("CONTA_CORRENTE_DV", "0");
		infosBoleto.put("CARTEIRA", "0006");
		
		infosBoleto.put("CARTEIRA_MODALIDADE", "");
		infosBoleto.put("MOEDA", "");
		infosBoleto.put("DOCUMENTO_DATA", "");		
		infosBoleto.put("DOCUMENTO_NUMERO", "17591");
		
		infosBoleto.put("DATA_PROCESSAMENTO", "");
		infosBoleto.put("DATA_VENCIMENTO", "");
		infosBoleto.put("ESPECIE_DOCUMENTO", "");
		infosBoleto.put("LOCAL_PAGAMENTO1", "Pagável em qualquer agencia bancária até o vencimento.");
		infosBoleto.put("LOCAL_PAGAMENTO2", "Pagavel nas casas lotericas até o valor limite (http://www.empresa.example)");
		infosBoleto.put("NOSSO_NUMERO", "");
		infosBoleto.put("PAGADOR_BAIRRO", "Ondina");
		
		infosBoleto.put("PAGADOR_CEP", "");
		infosBoleto.put("PAGADOR_CIDADE", "Salvador");
		infosBoleto.put("PAGADOR_DOC", "0000000000000");
		infosBoleto.put("PAGADOR_ENDERECO", "");
		infosBoleto.put("PAGADOR_NOME", "Joao Deve O Pagamento");
		infosBoleto.put("PAGADOR_UF", "");
		infosBoleto.put("BANCO", "Bradesco");
		// VALOR_BOLETO is a Double while the other values are strings, which the Object-typed map
		// allows.
		infosBoleto.put("VALOR_BOLETO", new Double(3.12));

		List<Map<String, Object>> bols = new ArrayList<Map<String, Object>>();
		bols.add(infosBoleto);
		// All three entries are the same map object, so any change to it shows in every copy.
		bols.add(infosBoleto);
		bols.add(infosBoleto);
		
		// The result has one map per input, and the PDF path comes from the first entry's
		// ARQUIVO_PDF key; filePdf is null if that key is absent.
		List<Map<String, String>> out = MakerProxy.l2sGerarBoletoBancario(bols, "", "");
		String filePdf = out.get(0).get("ARQUIVO_PDF");
		
		System.out.println(filePdf);
		System.out.println(out);
		
		// exec starts the reader and returns without waiting for it to exit.
		Runtime.getRuntime().exec(new String[] {"C:\\Program Files (x86)\\Adobe\\Reader 11.0\\Reader\\AcroRd32.exe", filePdf});
	}
}
