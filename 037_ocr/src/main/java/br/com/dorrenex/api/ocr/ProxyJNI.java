package br.com.dorrenex.api.ocr;

import br.com.dorrenex.api.utils.L2Exception;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.sourceforge.tess4j.ITesseract;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;
import net.sourceforge.tess4j.util.LoadLibs;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Runs OCR inside the JVM through Tess4J instead of an external process. Before each OCR call it
 * unpacks the bundled tessdata and copies every "langs" resource found on the classpath into the
 * Tess4J temp tessdata folder, so extra language files sit beside the stock ones. copyResources
 * handles both jar-packed and directory resources and copies a file only when the target differs.
 * Any failure, including Errors, reaches the caller as an L2Exception with "Erro no OCR: " in
 * front of the message.
 */
public class ProxyJNI implements OCRProxy {

	@Override
	public final String l2sOCRextrairTextoSimples(String imagePath, String idioma) throws Exception {
		try {
			File imageFile = new File(imagePath);
			ITesseract instance = new Tesseract();

			File tessDataFolder = LoadLibs.extractTessResources("tessdata");
			File tmpTessDataFolder = new File(LoadLibs.TESS4J_TEMP_DIR, "tessdata");
			// getResources returns every classpath root holding "langs", so language files from
			// several jars or directories are merged into one folder.
			Enumeration<URL> locs = ProxyJNI.class.getClassLoader().getResources("langs");
			while (locs.hasMoreElements()) {
				copyResources(locs.nextElement(), tmpTessDataFolder);
			}

			instance.setDatapath(tessDataFolder.getPath());
	
			try {
			    return instance.doOCR(imageFile);
			} catch (TesseractException e) {
			    System.err.println(e.getMessage());
			    throw e;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			throw new L2Exception("Erro no OCR: " + e.getMessage());
		}
	}

	/**
	 * Copy files of source directory to destination directory, including
	 * subdirectories recursively.
	 *
	 * @param url
	 *            The source URL relative to the classpath.
	 * @param dest
	 *            The destination path.
	 * @throws Throwable
	 *             I/O errors.
	 */
	static void copyResources(URL url, File dest) throws Throwable {
		if (url != null) {
			URLConnection urlCon = url.openConnection();
			if (urlCon instanceof JarURLConnection) {
				copyJarResourceToPath((JarURLConnection) urlCon, dest);
			} else {
				// A non-jar URL is treated as a filesystem path, so its percent escapes are not
				// decoded here.
				File sourceFile = new File(url.getPath());
				if (sourceFile.isDirectory()) {
					Collection<File> lst = FileUtils.listFiles(sourceFile, null, true);
					for (File fI : lst) {
						int len = sourceFile.getPath().length();
						// Strips the source directory prefix to get the path relative to it, which
						// keeps the subdirectory layout under dest.
						String temp = fI.getPath().substring(len);
						File targetfile = new File(dest, temp);
						// Copies only when the target is missing or its size or modification time
						// differs. copyFile with true keeps the source time, so an unchanged file
						// is skipped on the next call.
						if (!targetfile.exists() || targetfile.length() != fI.length()
								|| targetfile.lastModified() != fI.lastModified()) {
							if (fI.isFile()) {
								FileUtils.copyFile(fI, targetfile, true);
							}
						}
					}
				} else {
					if (!dest.exists() || dest.length() != sourceFile.length()
							|| dest.lastModified() != sourceFile.lastModified()) {
						FileUtils.copyFile(sourceFile, dest, true);
					}
				}
			}
		}
	} // end copyResources

	static void copyJarResourceToPath(JarURLConnection jarUrlConnection, File dest) throws Throwable {
		try (JarFile jarFile = jarUrlConnection.getJarFile();) {

			String jarConnectionEntryName = jarUrlConnection.getEntryName();
			// ensure that the jarConnectionEntryName always ends with /
			if (!jarConnectionEntryName.endsWith("/")) {
				// Adding the slash keeps "langs" from also matching sibling entries such as
				// "langsX/".
				jarConnectionEntryName += "/";
			}
			for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
				JarEntry entry = entries.nextElement();
				String entryName = entry.getName();
				if (entryName.startsWith(jarConnectionEntryName)) {
					entryName = entryName.substring(jarConnectionEntryName.length());
					File currentFile = new File(dest, entryName);
					if (entry.isDirectory()) {
						currentFile.mkdirs();
					} else {
						// Skips a file only when it exists with the same size as the entry,
						// without comparing content or time.
						if (currentFile.exists() && currentFile.length() == entry.getSize()) {
							continue;
						}
						try (InputStream is = jarFile.getInputStream(entry);
								FileOutputStream out = FileUtils.openOutputStream(currentFile);) {
							IOUtils.copy(is, out);
						}
					}
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
	} // end copyJarResourceToPath
}
