/*
 * Calculates bank slip (boleto) data for one or many input maps, can render them into one PDF, and
 * builds FEBRABAN collection codes and barcode images. Each input map passes through
 * getListaBoletos and getDadosBoletos, then BancoFactory picks the bank whose calculate fills the
 * response map that is returned. The static __hasAuth flag is shared by the three calculation
 * methods: once Authorization.checkAuth returns, none of them repeats the check.
 */
package br.com.dorrenex.api.boleto;

import br.com.dorrenex.api.boleto.builder.JasperPort;
import br.com.dorrenex.api.boleto.model.Banco;
import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.boleto.utils.ParamsMap;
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

	private static boolean __hasAuth = false;
	
	/**
	 * Calcular os dados dos boletos informados
	 * @param	params		Boleto (Map) ou lista de boletos
	 * @return	result		Lista de respostas dos boletos
	 */	
	public static final List<Map<String, String>> l2sCalcularBoletoBancario(Object params) throws Exception {
		List<DadosBoleto> list = new ArrayList<DadosBoleto>();
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		List<Map<?, ?>> paramsList = getListaBoletos(params);
		// Running sum of getValorBoleto over all slips in the call; the threshold tests this
		// total, not each slip, so 4.50 plus 5.00 gives 9.50, which exceeds 9 here.
		double vt = 0;
		for (int i = 0; i < paramsList.size(); i++) {
			DadosBoleto dadosBoleto = getDadosBoletos(paramsList.get(i));
			Banco banco = BancoFactory.get(dadosBoleto);
			// BancoFactory returns null for an unsupported bank; the whole call then fails at that
			// slip, and no responses are returned, even for slips already calculated.
			if (banco == null) {
				throw new L2Exception("Banco não suportado: '" + dadosBoleto.getBanco() + "' v" + "3.0.1");
			}
			banco.calculate(dadosBoleto);
			vt += dadosBoleto.getValorBoleto();
			list.add(dadosBoleto);
			Map<String, String> m = dadosBoleto.getResposta();
			m.put(VersionInfo.ITEM_API_VERSAO, "3.0.1");
			m.put(VersionInfo.ITEM_API_DATA_COMPILACAO, "2024-03-14");		
			result.add(m);
		}
		if (!__hasAuth && (vt > 9)) {
			Authorization.checkAuth("BOLETO", "2024-03-14", "O valor total dos boletos não pode exceder R$ 9,00 (nove reais) na versão de demonstração. v" + "3.0.1");
			__hasAuth = true;
		}
		
		return result;
	}
	
	/**
	 * Gerar o pdf com dados do boleto
	 * @param params		Dados do boleto
	 * @param kind			Modelo do boleto
	 * @param partialPath	Caminho para salvar o pdf
	 * @return				Lista de respostas dos boletos
	 * @throws Exception
	 */
	public static final List<Map<String, String>> l2sGerarBoletoBancario(Object params, String kind, String partialPath) throws Exception {
		List<DadosBoleto> list = new ArrayList<DadosBoleto>();
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();		
		List<Map<?, ?>> paramsList = getListaBoletos(params);
		String path;
		File tempFile = null;
		// A null or blank path makes a temp file in java.io.tmpdir; a path ending in .pdf or .html
		// (any case) is used as given; anything else must be an existing directory, where a
		// uniquely named l2s-boleto-*.pdf is created.
		if (partialPath == null || "".equals(partialPath.trim())) {
			partialPath = System.getProperty("java.io.tmpdir");
			tempFile = File.createTempFile("l2s-boleto-", ".pdf", new File(partialPath));
			path = tempFile.getAbsolutePath();
		} else {
			if (!partialPath.toLowerCase().endsWith(".pdf") && !partialPath.toLowerCase().endsWith(".html")) {
				File fdir = new File(partialPath);
				if (!fdir.isDirectory()) {
					throw new Exception("O caminho informado não existe: " + partialPath);
				}
				tempFile = File.createTempFile("l2s-boleto-", ".pdf", new File(partialPath));
				path = tempFile.getAbsolutePath();
			} else {
				path = partialPath;
			}
		}
		try {
		double vt = 0;
		for (int i = 0; i < paramsList.size(); i++) {
			DadosBoleto dadosBoleto = getDadosBoletos(paramsList.get(i));
			Banco banco = BancoFactory.get(dadosBoleto);
			if (banco == null) {
				throw new L2Exception("O banco não é suportado: '" + dadosBoleto.getBanco() + "' v" + "3.0.1");
			}
			banco.calculate(dadosBoleto);
			vt += dadosBoleto.getValorBoleto();
			list.add(dadosBoleto);
			Map<String, String> m = dadosBoleto.getResposta();
			// Every response carries the same path, since all slips go into one file.
			m.put("ARQUIVO_PDF", path);
			m.put(VersionInfo.ITEM_API_VERSAO, "3.0.1");
			m.put(VersionInfo.ITEM_API_DATA_COMPILACAO, "2024-03-14");
			result.add(m);
		}		
		// Uses >= 10 here, so a 9.50 total that triggers the check in l2sCalcularBoletoBancario
		// passes without it here.
		if (!__hasAuth && (vt >= 10)) {			
			Authorization.checkAuth("BOLETO", "2024-03-14", "O valor total dos boletos não pode exceder R$ 10,00 (dez reais) na versão de demonstração. v" + "3.0.1");
			__hasAuth = true;
		}
		// Rendering runs only after the check, so a failing check leaves no filled output.
		JasperPort.buildPDF(list, kind, path);
		} catch (Exception e) {
			// Only a file created by this method is removed; a caller-supplied .pdf or .html path
			// is left as is.
			if (tempFile != null) tempFile.delete();
			throw e;
		}
		return result;
	}

	/**
	 * Copies each legacy key onto the current name only when the current key is absent, so if both
	 * ACEITE and DOCUMENTO_ACEITE are given, DOCUMENTO_ACEITE keeps its own value.
	 */
	private static void fixParamNames(Map<String, Object> params) {
		if (params.containsKey("ACEITE") && !params.containsKey("DOCUMENTO_ACEITE")) {
			params.put("DOCUMENTO_ACEITE", params.get("ACEITE"));
		}
		if (params.containsKey("CARTEIRA_MODALIDADE") && !params.containsKey("CARTEIRA_FORMATADA")) {
			params.put("CARTEIRA_FORMATADA", params.get("CARTEIRA_MODALIDADE"));
		}
	}
	
	private static final DadosBoleto getDadosBoletos(Object params) {
		Map<String, Object> m = ParamsMap.get((Map<?, ?>) params);
		fixParamNames(m);
		DadosBoleto dadosBoletos = new DadosBoleto(m);
		return dadosBoletos;
	}

	/**
	 * A single Map becomes a one-element list; any other value is cast to a list, so a value that
	 * is neither fails with ClassCastException.
	 */
	private static final List<Map<?, ?>> getListaBoletos(Object params) {
		List<Map<?, ?>> list;
		if (params instanceof Map) {
			list = new ArrayList<Map<?, ?>>();
			list.add(0, (Map<?, ?>) params);
		} else {
			list = (List<Map<?, ?>>) params;
		}	
		return list;
	}
	
	/**
	 * Here the threshold applies to this single charge's value; the result is a TreeMap, so its
	 * keys come back in alphabetical order.
	 */
	public static final Map<String, Object> l2sConvenioArrecadacaoCalcular(final int codigo_barras_tipo, final String agencia_conta, final double valor_boleto, final Date vencimento_boleto, final String display_texto1_e_texto2) throws Exception {
		ConvenioFEBRABAN ca = new ConvenioFEBRABAN(codigo_barras_tipo, agencia_conta, valor_boleto, vencimento_boleto, display_texto1_e_texto2);
		if (!__hasAuth && (valor_boleto > 11)) {
			Authorization.checkAuth("BOLETO", "2024-03-14", "O valor total da cobrança não pode exceder R$ 11,00 (onze reais) na versão de demonstração.");
			__hasAuth = true;		
		}
		Map<String, Object> m = new TreeMap<String, Object>();
		m.put("LINHA_DIGITAVEL", ca.getLinhaDigitavel());
		m.put("CODIGO_BARRAS_TEXTO", ca.getCodigoBarras());
		byte[] img = DadosBoleto.getBarCodeImage(ca.getCodigoBarras(), 15);
		m.put("CODIGO_BARRAS_JPEG", img);
		m.put("CODIGO_BARRAS_BASE64", Base64.encode(img));
		return m;
	}
	
	/**
	 * Uses the same image routine and size argument 15 as l2sConvenioArrecadacaoCalcular, so both
	 * produce barcode images the same way.
	 */
	public static final byte[] l2sBoletoGerarCodigoBarras(String codigo_barras) throws Exception {
		return DadosBoleto.getBarCodeImage(codigo_barras, 15);
	}
}
