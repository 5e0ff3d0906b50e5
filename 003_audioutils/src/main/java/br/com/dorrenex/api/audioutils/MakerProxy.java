/*
 * Entry point that counts each conversion against a licence check, chooses the converter
 * executable, then delegates to AudioUtils. The counter and trial flag are static, so they span
 * every call in the JVM.
 */
package br.com.dorrenex.api.audioutils;

import br.com.dorrenex.api.utils.L2LicenseException;
import br.com.dorrenex.api.utils.OsCheck;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.File;

public class MakerProxy {
	
	private static boolean _isTrial = true;
	private static int __runCount = 0;
	
	public static final boolean l2sAudioUtilsConverteAudioTo(String sourceFile, String targetFile, String format) throws L2LicenseException {
		return l2sAudioUtilsConverteAudioTo(sourceFile, targetFile, format, null);
	}
	
	public static final boolean l2sAudioUtilsConverteAudioTo(String sourceFile, String targetFile, String format, String ffmpegPath) throws L2LicenseException {

		// Runs first, so an L2LicenseException stops the call before any conversion.
		checkLic();

		if (!StrUtils.isNullOrEmpty(ffmpegPath)) {

			// usa o caminho informado
			
		}else {
			
			// With no path given, Windows uses the extracted bundled binary, while other systems
			// rely on the name being resolved from the PATH.
			if (OsCheck.getOperatingSystemType() == OsCheck.OSType.Windows) {
		        ffmpegPath = BinExtractor.extractedEXE();
			} else {

				ffmpegPath = "ffmpeg";
				
			}
	        
		}
		
		return new AudioUtils(ffmpegPath).convertType(new File(sourceFile), new File(targetFile), format);
	}

	private static final void checkLic() throws L2LicenseException {
		__runCount++;
		// The first 10 calls pass freely; from the 11th on, while trial holds, checkAuth is called
		// and the flag is cleared once hasAuth reports an earlier licence, ending further checks.
		if (_isTrial == true && __runCount > 10) {
			
			Authorization.checkAuth("AUDIO-UTILS", "2021-09-20", "Limite de 10 arquivos convertidos. Reinicie o servidor de aplicação. "+__runCount);
			
			// se não tiver licença verifica a anterior
			_isTrial = Authorization.hasAuth("AUDIO-UTILS", "2021-07-15") == false; 
			
		}
	}
	
	
}
