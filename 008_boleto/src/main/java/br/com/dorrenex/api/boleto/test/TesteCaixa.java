/*
 * Builds a single boleto for bank code 104 as a sorted name-to-value map and passes it directly to
 * the single-map overload of the generator. The PDF is written to a fixed path, and the returned
 * result list is printed.
 */
package br.com.dorrenex.api.boleto.test;

import br.com.dorrenex.api.boleto.MakerProxy;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TesteCaixa {
	public static void main(String[] args) throws Exception {
		// TreeMap keeps one value per key, so keys put twice, DATA_PROCESSAMENTO and NOSSO_NUMERO,
		// hold the value of the later put, and NOSSO_NUMERO's "3" is replaced.
		TreeMap<String, Object> infosBoleto = new TreeMap<String, Object>();
		
		// new Double("1.5") parses the decimal string, so the amount is stored as the Double 1.5
		// while most other values are strings.
		infosBoleto.put("VALOR_BOLETO", new Double("1.5"));
		infosBoleto.put("DATA_PROCESSAMENTO", "");
		infosBoleto.put("NUMERO_DOCUMENTO", "");
		infosBoleto.put("ESPECIE_DOCUMENTO", "");
		infosBoleto.put("NOSSO_NUMERO", "3");
		infosBoleto.put("PAGADOR_NOME", "PAGADOR EXEMPLO COMERCIO");
		infosBoleto.put("PAGADOR_MUNICIPIO", "FORTALEZA");
		infosBoleto.put("PAGADOR_UF", "");
		infosBoleto.put("PAGADOR_CEP", "");
		infosBoleto.put("PAGADOR_DOCUMENTO", "");
		infosBoleto.put("PAGADOR_BAIRRO", "CIDADES DOS FUNCIONARIOS");
		infosBoleto.put("PAGADOR_LOGRADOURO", "AV EXEMPLO 100 LOJA 01");
		
		infosBoleto.put("CEDENTE_NOME", "");
		infosBoleto.put("CEDENTE_BANCO", "104");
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
		infosBoleto.put("BENEFICIARIO_CODIGO_FORNECIDO_AGENCIA", "");
		infosBoleto.put("BENEFICIARIO_CODIGO_FORNECIDO_AGENCIA_DV", "5");
		
		infosBoleto.put("AGENCIA_NUMERO", "0406");
		infosBoleto.put("CONTA_CORRENTE_DV", "4");
		infosBoleto.put("CONTA_CORRENTE_NUMERO", "5261");
		infosBoleto.put("DATA_PROCESSAMENTO", "");
		infosBoleto.put("DATA_VENCIMENTO", "");
		infosBoleto.put("DOCUMENTO_ACEITE", "");
		infosBoleto.put("DOCUMENTO_DATA", "");
		infosBoleto.put("DOCUMENTO_DESCRICAO", "");
		infosBoleto.put("DOCUMENTO_ESPECIE", "");
		infosBoleto.put("DOCUMENTO_NUMERO", "");
		// INSTRUCOES packs several lines separated by \n into one string, one of them blank.
		infosBoleto.put("INSTRUCOES", "MUDA DE R$ : 19,00\nJUROS\n\nNão receber após");
		infosBoleto.put("LOCAL_PAGAMENTO1", "PREFERENCIALMENTE NAS CASAS LOTÉRICAS ATE O VALOR LIMITE");
		
		infosBoleto.put("CARTEIRA", "24");
		infosBoleto.put("CARTEIRA_MODALIDADE", "");
		infosBoleto.put("ACEITE", "");
		infosBoleto.put("MOEDA", "");
		infosBoleto.put("NOSSO_NUMERO", "");
		infosBoleto.put("NUMERO_CONTRATO", "");
		infosBoleto.put("NUMERO_CONTRATO_DV", "");
		infosBoleto.put("NUMERO_CONVENIO", "1212");
		infosBoleto.put("CODIGO_OPERACAO", "109");
		infosBoleto.put("BANCO", "104");
		
		// Unlike the list overload, this call takes the map itself; the third argument is the PDF
		// output path and the second is passed empty.
		List<Map<String, String>> out = MakerProxy.l2sGerarBoletoBancario(infosBoleto, "", "C:\\Users\\usuario\\Downloads\\TEMP\\testeCaixa.pdf");
		System.out.println(out);
	}

}
