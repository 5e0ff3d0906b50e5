/*
 * Builds the hashCSRT value: the CSRT text joined with the access key, encoded as UTF-8, hashed
 * with SHA-1 and returned in Base64.
 */
package br.com.dorrenex.api.sefaz.xml;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * hashCSRT do grupo infRespTec: Base64 do SHA-1 do CSRT seguido da chave de acesso (44 dígitos).
 */
public class HashCSRT {

	public static String calcularHashCSRT(String csrt, String chaveAcesso) throws L2Exception {
		if (csrt == null || chaveAcesso == null) {
			throw new L2Exception("Informe o CSRT e a chave de acesso.");
		}
		// Every "NFe" in the key is removed first, so a key given as "NFe" plus 44 digits hashes
		// the same as the bare digits.
		return toSHA1Base64(csrt + chaveAcesso.replace("NFe", ""), "UTF-8");
	}

	/**
	 * Returns null, after printing the stack trace, when the charset name or SHA-1 is not
	 * available.
	 */
	static String toSHA1Base64(String message, String charsetName) {
		String rt = null;

		try {
			byte[] msg = message.getBytes(charsetName);
			MessageDigest md = MessageDigest.getInstance("SHA-1") ;
			rt = Base64.encode(md.digest(msg));    		
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return rt;
	}
}
