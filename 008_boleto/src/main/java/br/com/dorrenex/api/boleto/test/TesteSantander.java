/*
 * Builds one set of boleto fields as a string-keyed map, then makes two copies that differ in bank
 * settings. All three maps go in one list to MakerProxy.l2sGerarBoletoBancario, along with "M1"
 * and an output path ending in .pdf, and the returned list of string maps is printed. Every map is
 * a TreeMap, so its keys iterate in alphabetical order.
 */
package br.com.dorrenex.api.boleto.test;

import br.com.dorrenex.api.boleto.MakerProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TesteSantander {

	
	public static void main(String[] args) throws Exception {
		
		// Some keys are set twice below, such as BENEFICIARIO_LOGRADOURO, BENEFICIARIO_MUNICIPIO
		// and BENEFICIARIO_UF. Each keeps only its later value, because put replaces an existing
		// entry, so the map ends up holding FEIRA DE SANTANA.
		Map<String,Object> infosBoleto = new TreeMap<>();
		infosBoleto.put("PAGADOR_NOME","EMPRESA EXEMPLO PAGADORA LTDA");
		infosBoleto.put("PAGADOR_MUNICIPIO","FORTALEZA");
		infosBoleto.put("PAGADOR_UF","CE");
		infosBoleto.put("PAGADOR_CEP","60822-676");
		infosBoleto.put("PAGADOR_DOCUMENTO","00.000.000/0001-91");
		infosBoleto.put("PAGADOR_BAIRRO","CIDADES DOS FUNCIONARIOS");
		infosBoleto.put("PAGADOR_LOGRADOURO","RUA EXEMPLO 100 LOJA 01");

		infosBoleto.put("BENEFICIARIO_NOME","EMPRESA DEMONSTRACAO");
		infosBoleto.put("BENEFICIARIO_DOC","18.590.980/0001-95");
		infosBoleto.put("BENEFICIARIO_CEP","44100000");
		infosBoleto.put("BENEFICIARIO_LOGRADOURO","Av Luis Viana");
		infosBoleto.put("BENEFICIARIO_UF","BA");
		infosBoleto.put("BENEFICIARIO_MUNICIPIO","Salvador");
		infosBoleto.put("BENEFICIARIO_BAIRRO","CENTRO");
		infosBoleto.put("BENEFICIARIO_EMAIL","");
		infosBoleto.put("BENEFICIARIO_DOCUMENTO","61432411000140");
		infosBoleto.put("BENEFICIARIO_COD_CLIENTE","1101354");
		infosBoleto.put("BENEFICIARIO_LOGOMARCA","");
		infosBoleto.put("BENEFICIARIO_LOGRADOURO","AVENIDA ABC, S/N SALA A");
		infosBoleto.put("BENEFICIARIO_MUNICIPIO","FEIRA DE SANTANA");
		infosBoleto.put("BENEFICIARIO_TELEFONE","");
		infosBoleto.put("BENEFICIARIO_UF","BA");
		infosBoleto.put("BENEFICIARIO_CODIGO_FORNECIDO_AGENCIA","492822");

		infosBoleto.put("BANCO","033");
		infosBoleto.put("IOS","000");
		infosBoleto.put("CARTEIRA","006");
		infosBoleto.put("AGENCIA_NUMERO","34");
		infosBoleto.put("AGENCIA_DV","00");
		infosBoleto.put("CONTA_CORRENTE_DV","02");
		infosBoleto.put("CONTA_CORRENTE_NUMERO","1234567");
		
		infosBoleto.put("NUMERO_CONTRATO","");
		infosBoleto.put("NUMERO_CONTRATO_DV","");
		infosBoleto.put("NUMERO_CONVENIO","1212");
		
		infosBoleto.put("DOCUMENTO_ACEITE","N");
		infosBoleto.put("DOCUMENTO_DATA","22/05/2015");
		infosBoleto.put("DOCUMENTO_DESCRICAO","");
		infosBoleto.put("DOCUMENTO_ESPECIE","DM");
		infosBoleto.put("DOCUMENTO_NUMERO","708955");
		infosBoleto.put("DATA_PROCESSAMENTO","23/06/2015");
		// Values are typed as Object, which lets the amount be stored as a Double while every
		// other field is a string.
		infosBoleto.put("VALOR_BOLETO",14.99D);
		infosBoleto.put("MOEDA","R$");
		infosBoleto.put("DATA_VENCIMENTO","30/06/2015");
		infosBoleto.put("INSTRUCOES","MUDA DE R$ : 19,00\nJUROS\n\nNão receber após");
		infosBoleto.put("LOCAL_PAGAMENTO1","PREFERENCIALMENTE NAS CASAS LOTE´RICAS ATE O VALOR LIMITE");
		infosBoleto.put("NOSSO_NUMERO","789");

		
		List<Map<String,Object>> boletos = new ArrayList<>();
		
		boletos.add(infosBoleto);
		
		Map<String,Object> infosBoleto2 = new TreeMap<>();
		// putAll copies the entries into a new map, so the BANCO change below leaves the first map
		// untouched.
		infosBoleto2.putAll(infosBoleto);
		infosBoleto2.put("BANCO", "Itaú");
		
		boletos.add(infosBoleto2);

		
		// This copy keeps every field of the first map except BANCO and AGENCIA_NUMERO, and adds
		// CODIGO_OPERACAO, which the other two maps lack.
		Map<String,Object> infosBoleto4 = new TreeMap<>();
		infosBoleto4.putAll(infosBoleto);
		infosBoleto4.put("BANCO", "104");
		infosBoleto4.put("CODIGO_OPERACAO", "006");
		infosBoleto4.put("AGENCIA_NUMERO", "2005");
		
		boletos.add(infosBoleto4);

		
		// The list passes the three maps in the order they were added: the original, then the one
		// with BANCO "Itaú", then the one with "104".
		List<Map<String,String>> out = MakerProxy.l2sGerarBoletoBancario(boletos,"M1","C:\\Users\\usuario\\Downloads\\TEMP\\testeSantander.pdf");
		
		System.out.println(out);	
		
	}
}
