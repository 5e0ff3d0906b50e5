/*
 * Entry points that turn parameter maps into calculated boleto results. Each map is normalized and
 * wrapped in DadosBoleto, matched to a bank through BancoFactory and calculated. Each boleto's
 * response map is then collected and tagged with version keys. l2sGerarBoletoBancario also
 * resolves an output path and renders all boletos into one file through JasperPort.
 * l2sConvenioArrecadacaoCalcular builds a collection code with its barcode image. All three
 * calculating methods share the static __hasAuth flag, so after one successful
 * Authorization.checkAuth none of them checks again.
 */
package br.com.dorrenex.api.boleto;

import br.com.dorrenex.api.boleto.builder.JasperPort;
import br.com.dorrenex.api.boleto.model.Banco;
import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MakerProxy {

	// set once the demo value limit has been checked against the authorization
	private static boolean __hasAuth = false;

	/**
	 * Accepts either one Map or a List of Maps and writes no file. The whole list is calculated
	 * before the value test, so an unsupported bank stops the call before any check.
	 */
	public static final List<Map<String,String>> l2sCalcularBoletoBancario(Object parametros) throws Exception {
		List lista = getListaBoletos(parametros);
		List<Map<String,String>> result = new ArrayList<Map<String,String>>();
		List<DadosBoleto> boletos = new ArrayList<DadosBoleto>();
		double valorTotal = 0;
		for (int i = 0; i < lista.size(); i++) {
			DadosBoleto db = getDadosBoletos(lista.get(i));
			Banco banco = BancoFactory.get(db);
			if ( banco == null ) {
				throw new L2Exception("Banco não suportado: '" + db.getBanco() + "' v" + "2.9.2");
			} else {
				banco.calculate(db);
			}
			valorTotal += db.getValorBoleto();
			boletos.add(db);
			Map<String,String> resultado = db.getResposta();
			resultado.put(VersionInfo.ITEM_API_VERSAO, "2.9.2");
			resultado.put(VersionInfo.ITEM_API_DATA_COMPILACAO, "2024-02-22");
			result.add(resultado);
		}
		// The total is the sum of every boleto in this call. For example, 4.00 + 5.50 = 9.50
		// exceeds 9.00 and triggers the check, while exactly 9.00 does not. The flag is set only
		// if checkAuth returns without throwing.
		if ( !__hasAuth && valorTotal > 9.00 ) {
			Authorization.checkAuth("BOLETO", "2024-02-22", "O valor total dos boletos não pode exceder R$ 9,00 (nove reais) na versão de demonstração. v2.9.2");
			__hasAuth = true;
		}
		return result;
	}

	public static final List<Map<String,String>> l2sGerarBoletoBancario(Object parametros, String logo, String pathGeracaoPDF) throws Exception {
		List lista;
		List<Map<String,String>> result = new ArrayList<Map<String,String>>();
		if ( parametros instanceof Map ) {
			lista = new ArrayList<Map<String,String>>();
			lista.add(0, (Map)parametros);
		} else {
			lista = (List)parametros;
		}
		String pathPDF = null;
		File tempFile = null;
		// Path choice: null or blank creates a temp file in java.io.tmpdir. A name ending in .pdf
		// or .html, in any case, is used as given. Any other value must be an existing directory,
		// where a temp file is created. Anything else throws, and it does so before the try block.
		if ( pathGeracaoPDF == null || "".equals(pathGeracaoPDF.trim()) ) {
		   String tmpDir = System.getProperty("java.io.tmpdir");
		   tempFile = File.createTempFile("l2s-boleto-", ".pdf", new File(tmpDir));
		   pathPDF = tempFile.getAbsolutePath();
		} else
		   if ( pathGeracaoPDF.toLowerCase().endsWith(".pdf") || pathGeracaoPDF.toLowerCase().endsWith(".html") ) {
			   pathPDF = pathGeracaoPDF;
		   } else {
			  File dir = new File(pathGeracaoPDF);
			  if ( dir.isDirectory() ) {
			      tempFile = File.createTempFile("l2s-boleto-", ".pdf", dir);
			      pathPDF = tempFile.getAbsolutePath();
			  } else {
				  throw new Exception("O caminho informado não existe: " + pathGeracaoPDF);
		      }
		   }
		try {
		double valorTotal = 0;
		List<DadosBoleto> boletos = new ArrayList<DadosBoleto>();
		for (int i = 0; i < lista.size(); i++) {
			DadosBoleto db = getDadosBoletos(lista.get(i));
			Banco banco = BancoFactory.get(db);
			if ( banco == null ) {
				throw new L2Exception("O banco não é suportado: '" + db.getBanco() + "' v" + "2.9.2");
			} else {
				banco.calculate(db);
			}
			valorTotal += db.getValorBoleto();
			boletos.add(db);
			Map<String,String> resultado = db.getResposta();
			// Every result gets the same path, because all boletos in the list go into one file.
			resultado.put("ARQUIVO_PDF", pathPDF);
			resultado.put(VersionInfo.ITEM_API_VERSAO, "2.9.2");
			resultado.put(VersionInfo.ITEM_API_DATA_COMPILACAO, "2024-02-22");
			result.add(resultado);
		}
		// This test is >= 10.00, so a total of exactly 10.00 already triggers the check.
		if ( !__hasAuth && valorTotal >= 10.00 ) {
			Authorization.checkAuth("BOLETO", "2024-02-22", "O valor total dos boletos não pode exceder R$ 10,00 (dez reais) na versão de demonstração. v2.9.2");
			__hasAuth = true;
		}
		// JasperPort receives the calculated list only after every boleto was calculated and the
		// value test passed.
		JasperPort.buildPDF(boletos, logo, pathPDF);
		} catch (Exception e) {
			// Only a temp file created by this method is deleted; a caller-supplied .pdf or .html
			// path is left in place.
			if ( tempFile != null ) tempFile.delete();
			throw e;
		}
		return result;
	}

	/**
	 * Copies ACEITE to DOCUMENTO_ACEITE and CARTEIRA_MODALIDADE to CARTEIRA_FORMATADA only when
	 * the target key is absent, so an explicit target value wins. The copy is written into the
	 * caller's own map.
	 */
	private static void fixParamNames(Map<String,Object> pa) {
		if ( pa.containsKey("ACEITE") && !pa.containsKey("DOCUMENTO_ACEITE") ) {
			pa.put("DOCUMENTO_ACEITE", pa.get("ACEITE"));
		}
		if ( pa.containsKey("CARTEIRA_MODALIDADE") && !pa.containsKey("CARTEIRA_FORMATADA") ) {
			pa.put("CARTEIRA_FORMATADA", pa.get("CARTEIRA_MODALIDADE"));
		}
	}


	private static final DadosBoleto getDadosBoletos(Object obj) {
		Map<String,Object> pa = (Map<String,Object>)obj;
		fixParamNames(pa);
		return new DadosBoleto(pa);
	}

	/**
	 * A single Map becomes a one-element list, and any other object is cast to List. A null
	 * argument therefore yields null, and the caller's size() call throws.
	 */
	private static final List<Map<?,?>> getListaBoletos(Object obj) {
		List lista = null;
		if ( obj instanceof Map ) {
			lista = new ArrayList();
			lista.add(0, (Map)obj);
		} else {
			lista = (List)obj;
		}
		return lista;
	}

	public static final Map<String,Object> l2sConvenioArrecadacaoCalcular(int identificacaoEmpresa, String convenio, double valor, Date vencimento, String idCliente) throws Exception {
		ConvenioFEBRABAN con = new ConvenioFEBRABAN(identificacaoEmpresa, convenio, valor, vencimento, idCliente);

		// This test uses the single value passed in, not a sum, with a strict limit of > 11.00.
		if ( !__hasAuth && valor > 11.00 ) {
			Authorization.checkAuth("BOLETO", "2024-02-22", "O valor total da cobrança não pode exceder R$ 11,00 (onze reais) na versão de demonstração.");
			__hasAuth = true;
		}

		byte[] barcode = null;
		Map<String,Object> result = new TreeMap<String,Object>();
		result.put("LINHA_DIGITAVEL", con.getLinhaDigitavel());
		result.put("CODIGO_BARRAS_TEXTO", con.getCodigoBarras());

		// The same image bytes are stored both raw and Base64-encoded. The TreeMap keeps the four
		// keys in sorted order.
		barcode = DadosBoleto.getBarCodeImage(con.getCodigoBarras(), 15);
		result.put("CODIGO_BARRAS_JPEG", barcode);

		String base64code = Base64.encode(barcode);
		result.put("CODIGO_BARRAS_BASE64", base64code);

		return result;
	}

	/**
	 * Renders an image for caller-supplied barcode text, with the same second argument, 15, that
	 * l2sConvenioArrecadacaoCalcular uses.
	 */
	public static final byte[] l2sBoletoGerarCodigoBarras(String codigoBarras) throws Exception {
		return DadosBoleto.getBarCodeImage(codigoBarras, 15);
	}

}
