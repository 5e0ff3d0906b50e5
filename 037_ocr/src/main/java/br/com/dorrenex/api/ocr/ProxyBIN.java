/*
 * Runs OCR by launching an external engine binary that is unpacked on first use from a ".pack"
 * archive next to the library into a folder under the system temp directory. checkAndInit must run
 * first, because it extracts the pack if its folder is missing and sets ENGINE_EXECUTABLE. The
 * engine is called with the image path, an output base path and a language, and it writes base +
 * ".txt". That file is read back as the result and deleted. Its stdout is drained on a separate
 * thread.
 */
package br.com.dorrenex.api.ocr;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * <b>OCR Engine</b>
 * <pre>
 * OCR executado por um binário externo, extraído de um pacote ".pack"
 * para o diretório temporário do sistema.
 * </pre>
 */
public class ProxyBIN implements OCRProxy {

	private static final boolean DEBUG = true;

	/**
	 * Static and rewritten by checkAndInit on every OCR call, so it is shared by all instances.
	 */
	private static String ENGINE_EXECUTABLE = null;

	////////////////////////////////////////////////////////////
	// CONFIGURAÇÔES DA "BIN OCR ENGINE"
	private static String OCR_ENGINE_VERSION = "l2s-ocr-engine-vALFA";
	////////////////////////////////////////////////////////////

	private static void extractFolder(String zipFile, String extractFolder) {
		try{
			int BUFFER = 2048;
			File file = new File(zipFile);
			ZipFile zip = new ZipFile(file);
			try {
			new File(extractFolder).mkdir();
			Enumeration zipFileEntries = zip.getEntries();
	        // Process each entry
	        while (zipFileEntries.hasMoreElements()){
	            ZipEntry entry = (ZipEntry)zipFileEntries.nextElement();
	            String currentEntry = entry.getName();
	            File destFile = new File(extractFolder, currentEntry);
	            destFile.getParentFile().mkdirs();
				// A missing parent directory was created on the line before for both files and
				// directories, so only files need their bytes written here.
				if (!entry.isDirectory()) {
					int currentByte;
					byte data[] = new byte[BUFFER];
					// write the current file to disk
					try (BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry));
							BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(destFile), BUFFER)) {
						while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
							dest.write(data, 0, currentByte);
						}
						dest.flush();
					}
					// the engine ("ocr") and files packed with an exec bit must stay runnable
					destFile.setExecutable((entry.getUnixMode() & 0111) != 0 || "ocr".equals(currentEntry));
				}
			}
			} finally {
				zip.close();
			}
		} catch(Exception e) {
			System.err.println("ERROR: " + e.getMessage());
			// Removing the partial folder after any failure lets checkAndInit treat a folder that
			// does not exist as a failed extraction, and lets the next call try again.
			deleteRecursively(new File(extractFolder));
		}
	}

	/**
	 * Depth-first: children are deleted before their directory, because File.delete cannot remove
	 * a directory that is not empty.
	 */
	private static void deleteRecursively(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteRecursively(c);
			}
		}
		f.delete();
	}

	/**
	 * Retorna o pack externo chamado "&lt;nome&gt;.pack"
	 * 
	 * @param nomePrefixo nome do pack, sem a extensão
	 * @return arquivo do pack ao lado do caminho de execução
	 */
	private static File getExternalPack(final String nomePrefixo) {
		final String packFile = nomePrefixo + ".pack";
		final String executionPath = MakerProxy.getExecutionPath();
		if (DEBUG) {
			System.out.println("OCR: " + executionPath);
		}
		File check = new File(executionPath);
		// getExecutionPath normally strips the jar name already, so the isFile branch covers a
		// path that still points at a file.
		if (check.isFile()) {
			return new File(check.getParent() + File.separator + packFile);
		} else {
			return new File(check.getPath() + File.separator + packFile);
		}
	}
	
	private static final void checkAndInit() throws L2Exception {
		String tmpdir = System.getProperty("java.io.tmpdir");
		File realEngineDir = new File(tmpdir + File.separator + OCR_ENGINE_VERSION);
		// An existing engine folder is trusted as complete, so a folder left in temp is reused
		// across runs without being checked.
		if (!realEngineDir.exists()) {
			File externalPack = ProxyBIN.getExternalPack(OCR_ENGINE_VERSION);
			if (externalPack == null) {
				throw new L2Exception("Arquivo da API não encontrado. Verifique os passos de instalação.");				
			} else {
				if (!externalPack.exists()) {
					throw new L2Exception("Arquivo da API não encontrado: '" + externalPack.getAbsolutePath() + "'. Verifique os passos de instalação.");
				} else {
					System.out.println("L2S: Extraindo OCR de : " + externalPack.getAbsolutePath());
				}
			}
			ProxyBIN.extractFolder(externalPack.getAbsolutePath(), realEngineDir.getAbsolutePath());
			// extractFolder reports errors only by deleting the folder, so whether the folder
			// exists is the only sign of success here.
			if (!realEngineDir.exists()) {
				throw new L2Exception("Falha ao extrair a API: '" + externalPack.getAbsolutePath() + "'. Verifique os passos de instalação.");
			}
		}
		ENGINE_EXECUTABLE = realEngineDir + File.separator + "ocr";
	}

	@Override
	public final String l2sOCRextrairTextoSimples(String imagePath, String idioma) throws Exception {
		checkAndInit();
		Runtime rt = Runtime.getRuntime();
		// The unique temp file name becomes the output base the engine appends ".txt" to; the
		// empty file itself is deleted after the run.
		File temporarioParaOCR = File.createTempFile("ocr-", "");
		String outpuFilewithoutExtension = temporarioParaOCR.getAbsolutePath();
		// Language defaults to "por" when idioma is null or empty.
		String[] cmdCall = { ENGINE_EXECUTABLE, imagePath, outpuFilewithoutExtension, "-l", StrUtils.isNullOrEmpty(idioma) ? "por" : idioma };
		Process pr = rt.exec(cmdCall);
		// consome a saída do processo para que ele não bloqueie
		Runnable r = new Runnable() {

			@Override
			public void run() {
				// Reading stdout to its end keeps the engine from stalling on a full pipe buffer.
				// The lines are collected but never used.
				BufferedReader in = new BufferedReader(new InputStreamReader(pr.getInputStream()));
				String line = null;
				OutputStream buffer = new ByteArrayOutputStream();
				try {
					while ((line = in.readLine()) != null) {
						buffer.write(line.getBytes());
						buffer.write('\n');
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}

			}
		};
		Thread t = new Thread(r);
		t.start();
		// Blocks until the engine exits and does not check the exit code. If no ".txt" file was
		// produced, readFile throws FileNotFoundException.
		pr.waitFor();
		File txtResultado = new File(outpuFilewithoutExtension + ".txt");
		temporarioParaOCR.delete();
		String textoOCR = readFile(txtResultado);
		txtResultado.delete();
		return textoOCR;
	}

	private String readFile(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line = null;
		StringBuilder stringBuilder = new StringBuilder();
		String ls = System.getProperty("line.separator");
		// Every line, including the last, is followed by the platform line separator.
		while ((line = reader.readLine()) != null) {
			stringBuilder.append(line);
			stringBuilder.append(ls);
		}
		reader.close();
		return new String(stringBuilder.toString().getBytes(), "UTF-8");
	}

}
