package SecuGen.FDxSDKPro.jni;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the SecuGen FDx SDK Pro JNI library (a device library with native code, not served by
 * any registry). Only the members the project calls. The "finger on the reader" is an image file
 * named by the system property secugen.dedo: the device reports that image's size (260x300 when there
 * is none yet) and GetImageEx waits up to its timeout for the file and copies it, in 8-bit grey, into
 * the caller's buffer. Templates are made from the image by SourceAFIS: format 768 ISO 19794-2, 256
 * ANSI 378, 512 (SG400) SourceAFIS's own serialized template. Return codes: 0 success, 3 invalid
 * parameter, 54 timeout, 55 device not found (see LeitorBiometricoSecugen.checkError).
 */
public class JSGFPLib {

	private static final long ERROR_NONE = 0, ERROR_INVALID_PARAM = 3, ERROR_TIME_OUT = 54, ERROR_DEVICE_NOT_FOUND = 55;

	private boolean aberto = false;
	private int width = 260;
	private int height = 300;
	private short templateFormat = 768;
	private byte[] ultimoTemplate;
	private int ultimoTamanho;

	public long Init(long deviceName) {
		return ERROR_NONE;
	}

	public long OpenDevice(long port) {
		aberto = true;
		return ERROR_NONE;
	}

	public long Close() {
		aberto = false;
		return ERROR_NONE;
	}

	public long GetDeviceInfo(SGDeviceInfoParam info) {
		if (!aberto)
			return ERROR_DEVICE_NOT_FOUND;
		BufferedImage dedo = lerDedo();
		if (dedo != null) {
			width = dedo.getWidth();
			height = dedo.getHeight();
		}
		info.imageWidth = width;
		info.imageHeight = height;
		return ERROR_NONE;
	}

	public long SetLedOn(boolean on) {
		return aberto ? ERROR_NONE : ERROR_DEVICE_NOT_FOUND;
	}

	public long SetTemplateFormat(short format) {
		if (format != 256 && format != 512 && format != 768)
			return ERROR_INVALID_PARAM;
		templateFormat = format;
		return ERROR_NONE;
	}

	private static BufferedImage lerDedo() {
		String dedo = System.getProperty("secugen.dedo");
		try {
			return dedo == null || !new File(dedo).isFile() ? null : ImageIO.read(new File(dedo));
		} catch (IOException e) {
			return null;
		}
	}

	public long GetImageEx(byte[] buffer, long timeout, long dispWnd, long quality) {
		if (!aberto)
			return ERROR_DEVICE_NOT_FOUND;
		if (buffer == null || buffer.length < width * height)
			return ERROR_INVALID_PARAM;
		long fim = System.currentTimeMillis() + timeout;
		BufferedImage dedo;
		while ((dedo = lerDedo()) == null) {
			if (System.currentTimeMillis() >= fim)
				return ERROR_TIME_OUT;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return ERROR_TIME_OUT;
			}
		}
		BufferedImage cinza = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = cinza.createGraphics();
		g.drawImage(dedo, 0, 0, width, height, null);
		g.dispose();
		byte[] pixels = ((DataBufferByte) cinza.getRaster().getDataBuffer()).getData();
		System.arraycopy(pixels, 0, buffer, 0, pixels.length);
		return ERROR_NONE;
	}

	/**
	 * Quality 0-100 from the contrast of the image (standard deviation of the grey levels).
	 */
	public long GetImageQuality(long w, long h, byte[] buffer, int[] quality) {
		int n = (int) (w * h);
		if (buffer == null || n <= 0 || buffer.length < n)
			return ERROR_INVALID_PARAM;
		double soma = 0, quadrados = 0;
		for (int i = 0; i < n; i++) {
			int v = buffer[i] & 0xff;
			soma += v;
			quadrados += v * v;
		}
		double media = soma / n;
		quality[0] = (int) Math.min(100, Math.sqrt(Math.max(0, quadrados / n - media * media)) * 100 / 64);
		return ERROR_NONE;
	}

	public long GetMaxTemplateSize(int[] size) {
		size[0] = 65536;
		return ERROR_NONE;
	}

	public long CreateTemplate(SGFingerInfo info, byte[] image, byte[] template) {
		if (image == null || template == null || image.length < width * height)
			return ERROR_INVALID_PARAM;
		FingerprintTemplate t = new FingerprintTemplate(new FingerprintImage(width, height, image));
		byte[] dados;
		if (templateFormat == 768)
			dados = FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005, t);
		else if (templateFormat == 256)
			dados = FingerprintCompatibility.toAnsiIncits378v2004(t);
		else
			dados = t.toByteArray();
		if (dados.length > template.length)
			return ERROR_INVALID_PARAM;
		System.arraycopy(dados, 0, template, 0, dados.length);
		ultimoTemplate = template;
		ultimoTamanho = dados.length;
		return ERROR_NONE;
	}

	public long GetTemplateSize(byte[] template, int[] size) {
		if (template == null || template != ultimoTemplate)
			return ERROR_INVALID_PARAM;
		size[0] = ultimoTamanho;
		return ERROR_NONE;
	}
}
