/*
 * Runs OCR on an image through the engine held in proxy and, unless a license check passes, turns
 * the result into demo output by inserting license notices into the text. hasLic caches a positive
 * authorization in __hasAuth; while it stays false, each check advances the shared __useCount and
 * every twentieth check throws instead of returning. licMessage advances the same counter to
 * rotate its notices, so the two methods move each other's position in their cycles.
 */
package br.com.dorrenex.api.ocr;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Proxy do OCR
 */
public class MakerProxy {

	/**
	 * Shared by every call; the ProxyBIN engine runs an external binary.
	 */
	static OCRProxy proxy = new ProxyBIN();

	private static final String buildDate = "2020-06-02";
	private static final String VERSAO = "0.0.0";

	private static int __useCount = 0;
	private static boolean __hasAuth = false;

	/**
	 * Without a license, text shorter than 100 characters gets one notice appended. Longer text is
	 * rebuilt from 90-character slices taken every 100 characters, each followed by a notice. For
	 * 250 characters the loop runs for ii = 0 and 100 and stops at 200, because 200 is not below
	 * 150.
	 */
	public static final String l2sOCRextrairTextoSimples(String imagePath, String idioma) throws Exception {
		String texto = proxy.l2sOCRextrairTextoSimples(imagePath, idioma);
		// Checks the license after OCR has run, so a throw from hasLic drops a result that was
		// already computed.
		if (!hasLic()) {
			if (texto == null) {
				return licMessage() + "** NULL **";
			}
			if (texto.length() < 100) {
				texto += licMessage();
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("API em modo de demonstração: OCR versão " + VERSAO + " compilada em " + buildDate + ".\n");
				for (int ii = 0; ii < texto.length() - 100; ii += 100) {
					sb.append(texto.substring(ii, ii + 90)).append(licMessage());
				}
				return sb.toString();
			}
		}
		return texto;
	}

	private static String licMessage() {
		// Remainders 0 and 5 have no case of their own and fall to default, so that text appears
		// twice in each cycle of seven.
		switch (__useCount++ % 7) {
		case 1:
			return "Acesse https://www.ocr-vendor.example/ e adquira uma licença (API em modo de demonstração).";
		case 2:
			return "Adquira uma licença em http://www.ocr-vendor.example/.";
		case 3:
			return "Adquira uma licença em https://www.ocr-vendor.example/.";
		case 4:
			return "Adquira uma licença em http://www.ocr-vendor.example/.";
		case 6:
			return "Versão de demonstração. Para obter uma licença visite https://www.ocr-vendor.example/.";
		default:
			return "API em modo de demonstração. Para remover o texto acesse http://www.ocr-vendor.example/ e adquira uma licença.";
		}
	}

	private static final boolean hasLic() throws L2Exception {
		if (!__hasAuth) {
			__hasAuth = Authorization.hasAuth("OCR", buildDate);
			if (!__hasAuth) {
				// Reads the counter before incrementing it, so this throws whenever the old value
				// ends at 19 modulo 20.
				if (__useCount++ % 20 == 19) {
					throw new L2Exception("Versão de demonstração. Acesse HTTPS://www.ocr-vendor.example/");
				}
			}
		}
		return __hasAuth;
	}

	/**
	 * Retorna o caminho de execução da classe. Este caminho também referencia o
	 * arquivo .JAR que contém a biblioteca.
	 * 
	 * @return Caminho de execução da biblioteca
	 */
	public static final String getExecutionPath() {
		// Location of the jar or class directory this class was loaded from, as a URL path that
		// may contain percent escapes.
		String path = MakerProxy.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		// Drops everything from the last slash on, so "/opt/app/lib.jar" becomes "/opt/app" and a
		// directory path ending in a slash loses only that slash.
		String decodedPath = path.substring(0, path.lastIndexOf("/"));
		if (decodedPath.contains("%")) {
			try {
				decodedPath = URLDecoder.decode(decodedPath, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return decodedPath;
	}

}
