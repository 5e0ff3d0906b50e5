/*
 * Reads a CNAB return file. The first line decides the layout width (240 or 400) and the bank
 * code, and CNABFactory uses them to supply the matching CNABIntf. getResumo parses only that
 * first line. getBoletos passes each later line to the instance together with the last non-null
 * result. Each read method opens and closes its own reader, so the methods can be called in any
 * order and more than once.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.L2Exception;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Classe que permite abrir / ler o conteudo de arquivos retorno CNAB 240 / 400.
 */
public class ArquivoRetorno {
	private File fArquivo;
	
	/**
	 * Only records the path; nothing is opened until a read method runs.
	 */
	public ArquivoRetorno(String caminho) throws FileNotFoundException {
		this.fArquivo = new File(caminho);
	}

    /**
     * Retorna dados do resumo do arquivo em um mapa.
     *
     * @return
     * @throws IOException
     * @throws L2Exception
     */
    public Map<String, Object> getResumo() throws IOException, L2Exception {
        BufferedReader br = new BufferedReader(new FileReader(this.fArquivo));

        try {
            String linha;
            CNABIntf instancia;
            int tamLinha = 240;
            String codBanco;

            // An empty file yields null rather than a map.
            if ((linha = br.readLine()) == null) {
                return null;
            }
            // Any first line of up to 240 characters is treated as CNAB 240; any longer line is
            // treated as CNAB 400.
            if (linha.length() <= 240) {
                tamLinha = 240;
                codBanco = CNAB240.getBanco(linha);
            } else {
                tamLinha = 400;
                codBanco = CNAB400.getBanco(linha);
            }
            instancia = CNABFactory.get(codBanco, tamLinha, linha);

            Map<String, Object> mapa = instancia.getResumo(linha);
            // When the layout gives no count, it is estimated as file bytes divided by line width,
            // plus 2, minus 4; e.g. 2400 bytes at width 240 gives 10 + 2 - 4 = 8.
            if (!mapa.containsKey("ARQUIVO_NUM_REGISTROS")) {
                // inclui no map o arquivo_num_registros
                mapa.put("ARQUIVO_NUM_REGISTROS",
                        (int) (((this.fArquivo.length() / tamLinha)) + 2) - 4);
            }
            return mapa;
        } finally {
            br.close();
        }
    }

	public static boolean isResumo(String tipo) {
		return "RESUMO".equalsIgnoreCase(tipo);
	}

	public static boolean isBoletos(String tipo) {
		// Accepts the singular or plural form, ignoring case.
		return "BOLETO".equalsIgnoreCase(tipo) || "BOLETOS".equalsIgnoreCase(tipo);
	}

	public List<Map<String, Object>> getBoletos() throws IOException, L2Exception {
        Map<String, Object> boletoAnterior = null;

        List<Map<String, Object>> lista = new ArrayList<Map<String, Object>>();
        BufferedReader br = new BufferedReader(new FileReader(this.fArquivo));
        try {

        CNABIntf instancia = null;
        String linha;
        if ((linha = br.readLine()) != null) {
            // Here only a first line of exactly 400 characters selects CNAB 400; every other
            // length, e.g. 300, falls to 240.
            instancia = CNABFactory.get(linha.length() == 400 ? CNAB400
                    .getBanco(linha) : CNAB240.getBanco(linha), linha.length() == 400 ? 400 : 240,
                    linha);
        }

        if (instancia != null) {
            // pula os header
            while ((linha = br.readLine()) != null) {
                Map<String, Object> boleto = instancia.getBoleto(boletoAnterior, linha);
                // Null results are skipped and do not replace boletoAnterior, so the next line is
                // paired with the last real boleto.
                if (boleto != null) {
                    boletoAnterior = boleto;
                    lista.add(boleto);
                }
            }
        }
        return lista;
        } finally {
            br.close();
        }
    }
}
