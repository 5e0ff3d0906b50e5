/*
 * Drives a SecuGen fingerprint reader through the JSGFPLib native binding. init loads the library,
 * opens the device, stores its image size and picks a template format from the parameters, and
 * capture later uses those values. capture blinks the LED, sets the format, grabs a grayscale
 * image into a buffer, and returns a map with the JPEG as Base64, the quality value and the
 * trimmed template. Each checked native status goes through checkError, which turns a nonzero code
 * into an L2Exception, so init must succeed before capture is called.
 */
package br.com.dorrenex.api.biometria.leitor.secugen;

import SecuGen.FDxSDKPro.jni.JSGFPLib;
import SecuGen.FDxSDKPro.jni.SGDeviceInfoParam;
import SecuGen.FDxSDKPro.jni.SGFingerInfo;

import br.com.dorrenex.api.biometria.leitor.LeitorBiometrico;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class LeitorBiometricoSecugen extends LeitorBiometrico {

	/**
	 * Compared with templateFormat in capture; when it matches, the reader is switched to the
	 * SG400 template format.
	 */
	public static final String TEMPLATE_SG400 = "SG400";
	
	/**
	 * Filled from the device info in init and used in capture to size the image; until init runs,
	 * both are 0.
	 */
	private int imageWidth;
	private int imageHeight;
	/**
	 * Default used when init gets no TEMPLATE_FORMATO; capture treats any value other than ANSI378
	 * or SG400 as ISO19794.
	 */
	private String templateFormat = "ISO19794";
	private JSGFPLib sgfplib;
	
	public LeitorBiometricoSecugen() {
		super();
	}
	
	@Override
	public boolean init(Map<String, Object> parametros) throws L2Exception {
		sgfplib = new JSGFPLib();
		long error = sgfplib.Init(255L);// Auto Select
		checkError(error);
		error = sgfplib.OpenDevice(957L);// AUTO_DETECT
		if(error!=0) checkError(error);
		// The image dimensions come from the device rather than being fixed, so the capture buffer
		// matches the attached reader.
		SGDeviceInfoParam deviceInfo = new SGDeviceInfoParam();
		error = sgfplib.GetDeviceInfo(deviceInfo);
		if(error==0){
			imageWidth = deviceInfo.imageWidth;
			imageHeight = deviceInfo.imageHeight;
		} else {
			checkError(error);
		}
		// The requested value goes through String.valueOf, so a null entry becomes the text
		// "null", which capture then handles as ISO19794; WEBRUN is mapped to ISO19794 as well.
		if(parametros.containsKey("TEMPLATE_FORMATO")){
			String templateFormatoSolicitado = String.valueOf(parametros.get("TEMPLATE_FORMATO"));
			if("WEBRUN".equals(templateFormatoSolicitado)){
				templateFormatoSolicitado = "ISO19794";
			} 
			this.templateFormat = templateFormatoSolicitado;
		}
		// checkError throws on any nonzero code, so when this line is reached error is 0 and the
		// result is true.
		return error==0;	
	}
	
	@Override
	public boolean close(Object leitorBiometrico) {
		return getLib(leitorBiometrico).Close()==0;
	}
	
	/**
	 * Casts the argument, so anything other than a LeitorBiometricoSecugen throws
	 * ClassCastException; the native handle used is the one held by that instance.
	 */
	private JSGFPLib getLib(Object leitorBiometrico){
		return ((LeitorBiometricoSecugen)leitorBiometrico).sgfplib;
	}
	
	@Override
	public Map<String, Object> capture(Object leitorBiometrico, int objetivoCaptura, int timeout) throws L2Exception{
		Map<String, Object> retorno = new TreeMap<String, Object>();
		JSGFPLib leitor = getLib(leitorBiometrico);
		// Blinks the LED on, off, on with 250 ms pauses; an interruption is only printed and the
		// capture goes on.
		try { leitor.SetLedOn(true); Thread.sleep(250); leitor.SetLedOn(false); Thread.sleep(250); leitor.SetLedOn(true);}
		catch (InterruptedException e) {e.printStackTrace();}
		long error = 0l;
		if("ANSI378".equals(templateFormat)){
			error = leitor.SetTemplateFormat((short) 256);// ANSI378
			checkError(error);
		} else if(TEMPLATE_SG400.equals(templateFormat)){
			error = leitor.SetTemplateFormat((short) 512);// SG400
			checkError(error);
		} else {
			error = leitor.SetTemplateFormat((short) 768);// ISO19794
			checkError(error);
		}
		retorno.put("TEMPLATE_FORMATO", this.templateFormat);
		// The buffer is the raster's own backing array, one byte per gray pixel, so when
		// GetImageEx fills it the image holds the fingerprint without any copy.
		BufferedImage image = new BufferedImage(imageWidth,imageHeight,BufferedImage.TYPE_BYTE_GRAY);
		byte[] buffer = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		// A timeout of zero or less is replaced by 10000.
		if(timeout<=0) timeout=10000;
		error = leitor.GetImageEx(buffer, timeout, 0L, 80L);
		checkError(error);
		// Always true here, since checkError above throws for any other status.
		if(error==0){
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// If JPEG encoding fails, the exception is only printed and the map has no
				// IMAGEM_B64 entry.
				ImageIO.write(image, "jpg", baos);
				retorno.put("IMAGEM_B64", Base64.encode(baos.toByteArray()));
			} catch (IOException e) {e.printStackTrace();}
			int[] maxTemplateSize = new int[1];
			error = leitor.GetMaxTemplateSize(maxTemplateSize); checkError(error);
			int[] imageQuality = new int[1];
			// The value read into imageQuality[0] is returned as QUALIDADE and is also passed to
			// CreateTemplate through fpInfo.
			leitor.GetImageQuality(imageWidth,imageHeight,buffer,imageQuality);
			retorno.put("QUALIDADE", imageQuality[0]);
			// Sized to the device's maximum template size, then trimmed to the length
			// GetTemplateSize reports; for example, a 400-byte buffer holding a 250-byte template
			// leaves 250 bytes.
			byte[] templateBuffer = new byte[maxTemplateSize[0]];
			SGFingerInfo fpInfo=new SGFingerInfo();
			fpInfo.FingerNumber=7;
			fpInfo.ImageQuality=imageQuality[0];
			fpInfo.ImpressionType=0;
			fpInfo.ViewNumber=1;
			error = leitor.CreateTemplate(fpInfo, buffer, templateBuffer);
			int[] size = new int[1];
			leitor.GetTemplateSize(templateBuffer,size);
			// keep only the bytes actually used by the template
			templateBuffer = Arrays.copyOf(templateBuffer, size[0]);
			// The CreateTemplate status is checked only after trimming, so a failure still throws
			// before TEMPLATE is put into the map.
			checkError(error);
			retorno.put("TEMPLATE", Base64.encode(templateBuffer));
		}
		// Reached only when nothing above threw; an L2Exception skips turning the LED off.
		leitor.SetLedOn(false);
		return retorno;
	}
	
	/**
	 * Returns on 0 and otherwise throws an L2Exception. For known codes the message is the SDK
	 * error name, so 54 gives SGFDX_ERROR_TIME_OUT; any other value gives "Erro desconhecido: "
	 * followed by the code.
	 */
	private void checkError(long error) throws L2Exception{
		String strError = "";
		if(error==0) return;
		if(error==51L) strError = "SGFDX_ERROR_SYSLOAD_FAILED";
		else if(error==52L) strError = "SGFDX_ERROR_INITIALIZE_FAILED";
		else if(error==53L) strError = "SGFDX_ERROR_LINE_DROPPED";
		else if(error==54L) strError = "SGFDX_ERROR_TIME_OUT";
		else if(error==55L) strError = "SGFDX_ERROR_DEVICE_NOT_FOUND";
		else if(error==56L) strError = "SGFDX_ERROR_DRVLOAD_FAILED";
		else if(error==57L) strError = "SGFDX_ERROR_WRONG_IMAGE";
		else if(error==58L) strError = "SGFDX_ERROR_LACK_OF_BANDWIDTH";
		else if(error==59L) strError = "SGFDX_ERROR_DEV_ALREADY_OPEN";
		else if(error==60L) strError = "SGFDX_ERROR_GETSN_FAILED";
		else if(error==61L) strError = "SGFDX_ERROR_UNSUPPORTED_DEV";
		else if(error==1L) strError = "SGFDX_ERROR_CREATION_FAILED";
		else if(error==3L) strError = "SGFDX_ERROR_INVALID_PARAM";
		else if(error==4L) strError = "SGFDX_ERROR_NOT_USED";
		else if(error==5L) strError = "SGFDX_ERROR_DLLLOAD_FAILED";
		else if(error==6L) strError = "SGFDX_ERROR_DLLLOAD_FAILED_DRV";
		else if(error==7L) strError = "SGFDX_ERROR_DLLLOAD_FAILED_ALG";
		else strError = "Erro desconhecido: " + error;
		throw new L2Exception(strError);
	}
}
