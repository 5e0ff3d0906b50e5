/*
 * Reduces a file name to letters, digits, dots and underscores, keeping at most its last 50
 * characters.
 */
package br.com.dorrenex.api.digitalsignature;

public class FileNameUtils {
	public static String fileNameSanitize(String fileName) {
		if (fileName == null) {
			return null;
		}
		
		// Each disallowed character and each run of two or more dots becomes an underscore, so
		// "a..b c.pdf" becomes "a_b_c.pdf".
		String fileName_out = fileName.replaceAll("[^a-zA-Z0-9.]|\\.{2,}", "_");
		fileName_out = fileName_out.replaceAll("_{2,}", "_");
	
		// Keep only the last 50 characters
		if (fileName_out.length() > 50) {
			return fileName_out.substring(fileName_out.length() - 50);
		}
	
		return fileName_out;
	}
}
