/*
 * Builds a single boleto as a sorted name-to-value map, including a base PDF and the page to start
 * printing from, and passes it to the single-map overload of the generator. The output is written
 * to a fixed PDF path, and the returned result list is printed.
 */
package br.com.dorrenex.api.boleto.test;

import br.com.dorrenex.api.boleto.MakerProxy;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TesteItau {

	public static void main(String[] args) throws Exception {
		// TreeMap keeps one value per key, so keys put twice, DATA_PROCESSAMENTO and NOSSO_NUMERO,
		// hold the value of the later put, and NOSSO_NUMERO's "12345678" is replaced.
		TreeMap<String, Object> infosBoleto = new TreeMap<String, Object>();
		
		// VALOR_BOLETO is the Double 2.49 parsed from its string and VALOR_MOEDA an Integer, while
		// most other values are strings; the map's Object value type allows the mix.
		infosBoleto.put("VALOR_BOLETO", new Double("2.49"));
		infosBoleto.put("VALOR_MOEDA", new Integer("1"));
		infosBoleto.put("VALOR_ACRESCIMO ", new Double("1"));
		infosBoleto.put("DATA_PROCESSAMENTO", "");
		infosBoleto.put("NUMERO_DOCUMENTO", "2014");
		infosBoleto.put("ESPECIE_DOCUMENTO", "");
		infosBoleto.put("NOSSO_NUMERO", "12345678");
		infosBoleto.put("PAGADOR_NOME", "PAGADOR MODELO COMERCIO");
		infosBoleto.put("PAGADOR_MUNICIPIO", "FEIRA DE SANTANA");
		infosBoleto.put("PAGADOR_UF", "");
		infosBoleto.put("PAGADOR_CEP", "");
		infosBoleto.put("PAGADOR_DOCUMENTO", "");
		infosBoleto.put("PAGADOR_BAIRRO", "EUCALIPTOS");
		infosBoleto.put("PAGADOR_LOGRADOURO", "RUA EXEMPLO, 200 2Â° ANDAR, SALA 02,");
		
		infosBoleto.put("CEDENTE_NOME", "CEDENTE MODELO COMERCIO");
		infosBoleto.put("CEDENTE_BANCO", "237");
		infosBoleto.put("CEDENTE_DOC", "");
		
		infosBoleto.put("BENEFICIARIO_CEP", "");
		infosBoleto.put("BENEFICIARIO_BAIRRO", "CENTRO");
		infosBoleto.put("BENEFICIARIO_EMAIL", "");
		infosBoleto.put("BENEFICIARIO_DOCUMENTO", "");
		infosBoleto.put("BENEFICIARIO_COD_CLIENTE", "");
		infosBoleto.put("BENEFICIARIO_LOGOMARCA", "");
		infosBoleto.put("BENEFICIARIO_LOGRADOURO", "AVENIDA ABC, S/N SALA A");
		infosBoleto.put("BENEFICIARIO_MUNICIPIO", "FEIRA DE SANTANA");
		infosBoleto.put("BENEFICIARIO_NOME", "EMPRESA DEMONSTRACAO");
		infosBoleto.put("BENEFICIARIO_TELEFONE", "");
		infosBoleto.put("BENEFICIARIO_UF", "");
	
		infosBoleto.put("AGENCIA_DV", "1");
		infosBoleto.put("AGENCIA_NUMERO", "1111");
		infosBoleto.put("CODIGO_OPERACAO", "");
		infosBoleto.put("CONTA_CORRENTE_DV", "1");
		infosBoleto.put("CONTA_CORRENTE_NUMERO", "111");
		infosBoleto.put("DATA_PROCESSAMENTO", "");
		infosBoleto.put("DATA_VENCIMENTO", "");
		infosBoleto.put("DOCUMENTO_ACEITE", "");
		infosBoleto.put("DOCUMENTO_DATA", "");
		infosBoleto.put("DOCUMENTO_DESCRICAO", "");
		infosBoleto.put("DOCUMENTO_ESPECIE", "");
		infosBoleto.put("DOCUMENTO_NUMERO", "");
		infosBoleto.put("INSTRUCAO1", "");
		infosBoleto.put("INSTRUCAO2", "");
		infosBoleto.put("INSTRUCAO3", "");
		infosBoleto.put("INSTRUCAO4", "");
		infosBoleto.put("INSTRUCAO5", "");
		infosBoleto.put("", "");
		infosBoleto.put("LOCAL_PAGAMENTO1", "");
		infosBoleto.put("LOCAL_PAGAMENTO2", "");
		infosBoleto.put("MODALIDADE_CARTEIRA", "");
		infosBoleto.put("MODELO_BOLETO", "");
		infosBoleto.put("MOEDA", "");
		infosBoleto.put("NOSSO_NUMERO", "");
		
		infosBoleto.put("NUMERO_CONTRATO", "");
		infosBoleto.put("NUMERO_CONTRATO_DV", "");
		infosBoleto.put("NUMERO_CONVENIO", "1212");
		infosBoleto.put("CARTEIRA", "001");
		// The base file path and its starting page, the int 2 autoboxed to Integer, travel as
		// ordinary map entries beside the boleto fields.
		infosBoleto.put("IMPRESSAO_ARQUIVO_BASE", "C:\\Users\\usuario\\Downloads\\TEMP\\baseb.pdf");
		infosBoleto.put("IMPRESSAO_ARQUIVO_BASE_PAGINA_INICIAL", 2);
		infosBoleto.put("BANCO", "");
		
		// The second argument is passed empty and the third is the PDF output path; the printed
		// list holds one result map per generated boleto.
		List<Map<String, String>> out = MakerProxy.l2sGerarBoletoBancario(infosBoleto, "", "C:\\Users\\usuario\\Downloads\\TEMP\\testeItau.pdf");
		System.out.println(out);
	}

}
