/*
 * Static entry points that turn caller-supplied maps into calculated boletos and, for generation,
 * one PDF or HTML file. Each input map passes through getDadosBoletos, which copies legacy keys
 * and wraps the map in DadosBoleto. BancoFactory then picks a Banco that calculates it, and the
 * response map, stamped with version entries, becomes one list element. The generator hands all
 * DadosBoleto objects to JasperPort.buildPDF in a single call. The static __hasAuth flag is shared
 * by every entry point: once any Authorization.checkAuth call returns, later calls skip the demo
 * limit checks.
 */
package br.com.dorrenex.api.boleto;

import br.com.dorrenex.api.boleto.builder.JasperPort;
import br.com.dorrenex.api.boleto.model.Banco;
import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MakerProxy {
	
	/**
	 * Set only after checkAuth returns without throwing, so a failed check leaves it false and the
	 * next over-limit call checks again.
	 */
	private static boolean __hasAuth = false;

	/**
	 * Accepts one Map or a List of maps, and calculates every boleto before the limit check.
	 * Example: two boletos of 5.00 sum to 10.00, which is above 9.00, so checkAuth runs unless an
	 * earlier call already passed it.
	 */
	public static final List<Map<String,String>> l2sCalcularBoletoBancario(Object dados) throws Exception {
		List listaBoletos = getListaBoletos(dados);
		List dadosBoletos = new ArrayList();
		List result = new ArrayList();
		double soma = 0.0;
		for (int i=0; i < listaBoletos.size(); i++) {
			DadosBoleto db = getDadosBoletos(listaBoletos.get(i));
			Banco b = BancoFactory.get(db);
			// An unsupported bank aborts the whole batch, and the results of boletos already
			// calculated are not returned.
			if (b == null) {
				throw new L2Exception("Banco não suportado: '" + db.getBanco() + "' v" + VersionInfo.VERSAO);
			}
			b.calculate(db);
			soma += db.getValorBoleto();
			dadosBoletos.add(db);
			Map mapa = db.getResposta();
			mapa.put(VersionInfo.ITEM_API_VERSAO, VersionInfo.VERSAO);
			mapa.put(VersionInfo.ITEM_API_DATA_COMPILACAO, "2023-09-21");
			result.add(mapa);
		}
		if (!__hasAuth && (soma > 9.0)) {
			Authorization.checkAuth("BOLETO", "2023-09-21", "O valor total dos boletos não pode exceder R$ 9,00 (nove reais) na versão de demonstração. v" + VersionInfo.VERSAO);
			__hasAuth = true;
		}

		return result;

	}
	
	
	public static final List<Map<String,String>> l2sGerarBoletoBancario(Object dados, String modelo, String caminho) throws Exception {

		List dadosBoletos = new ArrayList();
		List result = new ArrayList();

		
		List listaBoletos;
		// This is the same single-map or list handling that getListaBoletos performs.
		if (dados instanceof Map) {
			listaBoletos = new ArrayList();
			listaBoletos.add(0, (Map)dados);
		} else {
			listaBoletos = (List)dados;
		}

		File tempDir;
		File tempFile = null;
		
		String arquivoPdf;
		// A null or blank caminho gives a temp file in java.io.tmpdir. A path ending in .pdf or
		// .html, in any case, is used as given. Anything else must be an existing directory, and a
		// temp file named l2s-boleto-…pdf is created inside it.
		if ((caminho == null) || ("".equals(caminho.trim()))) {
			tempDir = new File(System.getProperty("java.io.tmpdir"));
			tempFile = File.createTempFile("l2s-boleto-", ".pdf", tempDir);
			arquivoPdf = tempFile.getAbsolutePath();
		} else {
			if (caminho.toLowerCase().endsWith(".pdf") || (caminho.toLowerCase().endsWith(".html"))) {
				arquivoPdf = caminho;
			} else {
				tempDir = new File(caminho);
				if (!tempDir.isDirectory()) {
					throw new Exception("O caminho informado não existe: " + caminho);
				}
				tempFile = File.createTempFile("l2s-boleto-", ".pdf", tempDir);
				arquivoPdf = tempFile.getAbsolutePath();
			}
		}
	
		// On any failure in calculation, the limit check or rendering, only a temp file created by
		// this method is deleted, and a caller-given file path is left as is.
		try {
		double soma = 0.0;
		for (int i=0; i < listaBoletos.size(); i++) {
			DadosBoleto db = getDadosBoletos(listaBoletos.get(i));
			Banco b = BancoFactory.get(db);
			if (b==null) {
				throw new L2Exception("O banco não é suportado: '" + db.getBanco() + "' v" + VersionInfo.VERSAO);
			}
			b.calculate(db);
			
			soma += db.getValorBoleto();
			
			dadosBoletos.add(db);
			Map mapa = db.getResposta();
			mapa.put(BoletoParametros.ARQUIVO_PDF, arquivoPdf);
			mapa.put(VersionInfo.ITEM_API_VERSAO, VersionInfo.VERSAO);
			mapa.put(VersionInfo.ITEM_API_DATA_COMPILACAO, "2023-09-21");			
			result.add(mapa);

		}
		// This check runs at a total of 10.00 or more, so a total of exactly 10.00 already calls
		// checkAuth.
		if (!__hasAuth && (soma >= 10.0)) {
			Authorization.checkAuth("BOLETO", "2023-09-21", "O valor total dos boletos não pode exceder R$ 10,00 (dez reais) na versão de demonstração. v" + VersionInfo.VERSAO);
			__hasAuth = true;
		}
		// Rendering starts only after the limit check passes, so a rejected batch never reaches
		// buildPDF.
		JasperPort.buildPDF(dadosBoletos, modelo, arquivoPdf);
		} catch (Exception e) {
			if (tempFile != null) tempFile.delete();
			throw e;
		}

		return result;
		
	}

	/**
	 * Copies a legacy name into its current key only when that key is absent, so explicit current
	 * keys take priority. The caller's map is modified in place.
	 */
	private static void fixParamNames(Map<String,Object> dadosBoletos) {
		if (dadosBoletos.containsKey("ACEITE") && (!dadosBoletos.containsKey(BoletoParametros.DOCUMENTO_ACEITE))) {
			dadosBoletos.put(BoletoParametros.DOCUMENTO_ACEITE, dadosBoletos.get("ACEITE"));
		}
		if (dadosBoletos.containsKey("CARTEIRA_MODALIDADE") && (!dadosBoletos.containsKey("CARTEIRA_FORMATADA"))){
			dadosBoletos.put("CARTEIRA_FORMATADA", dadosBoletos.get("CARTEIRA_MODALIDADE"));
		}
	}
	
	/**
	 * The cast is unchecked, so a list element that is not a Map throws ClassCastException here.
	 */
	private static final DadosBoleto getDadosBoletos(Object obj) {		
		Map m = (Map)obj;
		fixParamNames(m);
		return new DadosBoleto(m);
	}
	
	private static final List<Map<?,?>> getListaBoletos(Object obj) {
		List lista;
		if (obj instanceof Map) {
			lista = new ArrayList();
			lista.add(0, (Map)obj);
		} else {
			lista = (List)obj;
		}
		return lista;
	}
	
	/**
	 * The limit here applies to the single valor above 11.00, not to a sum. The result is a
	 * TreeMap, so its keys iterate in sorted order, and it holds the typeable line, the barcode
	 * text, the image bytes from getBarCodeImage and their Base64 encoding.
	 */
	public static final Map<String,Object> l2sConvenioArrecadacaoCalcular(int convenio, String refCliente, double valor, Date vencimento, String tipoConvenio) throws Exception {

        ConvenioFEBRABAN convenioFEBRABAN = new ConvenioFEBRABAN(convenio, refCliente, valor, vencimento, tipoConvenio);
        
        if (!__hasAuth && valor > 11.0) {
			Authorization.checkAuth("BOLETO", "2023-09-21", "O valor total da cobrança não pode exceder R$ 11,00 (onze reais) na versão de demonstração.");
			__hasAuth = true;
		}

        Map mapa = new TreeMap();
        mapa.put(BoletoParametros.LINHA_DIGITAVEL, convenioFEBRABAN.getLinhaDigitavel());
        mapa.put("CODIGO_BARRAS_TEXTO", convenioFEBRABAN.getCodigoBarras());
        byte[] jpeg = DadosBoleto.getBarCodeImage(convenioFEBRABAN.getCodigoBarras(), 15);
        mapa.put("CODIGO_BARRAS_JPEG", jpeg);
        mapa.put("CODIGO_BARRAS_BASE64", Base64.encode(jpeg));
                
        return mapa; 
            
	}
	
	/**
	 * Renders any barcode text with the same getBarCodeImage call and second argument that the
	 * collection-agreement result uses.
	 */
	public static final byte[] l2sBoletoGerarCodigoBarras(String codigoBarrasTexto) throws Exception {
		return DadosBoleto.getBarCodeImage(codigoBarrasTexto, 15);
	}


}
