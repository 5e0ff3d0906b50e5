package br.com.dorrenex.api.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public class FileUtils {

	/** Arquivo temporário novo em dir (null: pasta temporária do sistema). */
	public static File getTempFile(String dir, String prefix, String suffix) throws IOException {
		File folder = dir == null || dir.trim().isEmpty() ? null : new File(dir);
		if (folder != null) folder.mkdirs();
		return File.createTempFile(prefix, suffix, folder);
	}

	/** Tipo MIME de um File ou de um byte[]; application/octet-stream quando não se sabe. */
	public static String getMimeType(Object value) throws IOException {
		String type = null;
		if (value instanceof File) {
			type = URLConnection.guessContentTypeFromName(((File) value).getName());
		} else if (value instanceof byte[]) {
			type = URLConnection.guessContentTypeFromStream(new java.io.ByteArrayInputStream((byte[]) value));
		}
		return type == null ? "application/octet-stream" : type;
	}

	/** Grava o fluxo no arquivo; false quando não consegue. */
	public static boolean saveToFile(InputStream in, String filePath) {
		try (OutputStream out = new FileOutputStream(filePath)) {
			in.transferTo(out);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
