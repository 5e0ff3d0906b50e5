/*
 * Drives the Nitgen NBioBSP library for one device. init opens the device and reads the requested
 * template format. capture takes a fingerprint, attaches the placeholder image, exports a standard
 * template and the library's text-encoded FIR, and close releases the device. The instance's bsp
 * field links these calls, so init must come before capture and close, and close leaves the
 * instance unusable. textFirToImage is static and creates its own library instance to turn a text
 * FIR into a Base64 WSQ image; converterFIR only logs the templates exported from a text FIR.
 */
package br.com.dorrenex.api.biometria.leitor.nitgen;

import br.com.dorrenex.api.biometria.leitor.LeitorBiometrico;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;

import com.nitgen.SDK.BSP.NBioBSPJNI;

import java.util.Map;
import java.util.TreeMap;

public class LeitorBiometricoNitgen extends LeitorBiometrico {

	public static final String TEMPLATE_NITGEN = "NITGEN";

	/**
	 * Any value other than exactly "ISO19794" selects ANSI378 export, including the WEBRUN format
	 * that MakerProxy sends.
	 */
	private String templateFormat = "ISO19794";
	/**
	 * These are the library's format codes passed to ExportFIR.
	 */
	private static final int TEMPLATE_ANSI_ANSI378 = 35;
	private static final int TEMPLATE_ISO_ISO19794 = 36;

	private NBioBSPJNI bsp;

	@Override
	public boolean init(Map<String, Object> parametros) throws L2Exception {
		bsp = new NBioBSPJNI();
		bsp.OpenDevice();

		// If opening the device set the library's error state, checkError throws here and the
		// parameters are never read.
		checkError();
		if (parametros != null) {
			if (parametros.containsKey(TEMPLATE_FORMATO)) {
				// String.valueOf turns a null value into "null", which then selects ANSI378.
				templateFormat = String.valueOf(parametros.get(TEMPLATE_FORMATO));
			}
		}
		return true;
	}

	@Override
	public boolean close(Object leitor) {
		// The argument is ignored and this instance's own library is released. After bsp is set to
		// null, a second close or capture on this instance throws NullPointerException.
		bsp.CloseDevice();
		bsp.dispose();
		bsp = null;
		return true;
	}

	private NBioBSPJNI getLib(Object leitor) {
		// The handle is cast to this class, so capture uses the library of the reader it is
		// passed.
		return ((LeitorBiometricoNitgen) leitor).bsp;
	}

	@Override
	public Map<String, Object> capture(Object leitor, int objetivo, int timeout) throws L2Exception {
		Map<String, Object> retorno = new TreeMap<>();

		NBioBSPJNI bsp = getLib(leitor);

		// A timeout of zero or less becomes 15000 ms. Values from 1 to 999 are read as seconds, so
		// 20 becomes 20000, and 1000 or more is used as given.
		if (timeout <= 0) {
			timeout = 15000;
		} else if (timeout < 1000) {
			timeout = timeout * 1000;
		}

		NBioBSPJNI.FIR_HANDLE hCapturedFIR = bsp.new FIR_HANDLE();
		NBioBSPJNI.FIR_HANDLE hAuditData = bsp.new FIR_HANDLE();
		
		// finalidade da captura: 3 para cadastro, 1 para verificação
		int fingerPurpose = 1;
		if (objetivo == OBJETIVO_CADASTRO) {
			fingerPurpose = 3;
		}

		bsp.Capture(fingerPurpose, hCapturedFIR, timeout, hAuditData, null);

		checkError();

		// hAuditData was created just above and a call cannot reassign the local, so this block
		// always runs.
		if (hAuditData != null) {

			retorno.put(IMAGEM_B64, getDummyImage());
			try {
				NBioBSPJNI.Export export = bsp.new Export();
				
				NBioBSPJNI.INPUT_FIR inputCapturedFir = bsp.new INPUT_FIR();
				inputCapturedFir.SetFIRHandle(hCapturedFIR);
				
				NBioBSPJNI.Export.DATA _data = export.new DATA();
				int resultado = export.ExportFIR(inputCapturedFir, _data, "ISO19794".equals(templateFormat) ? TEMPLATE_ISO_ISO19794 : TEMPLATE_ANSI_ANSI378);
				if (resultado == 0) {
					// Each pass writes the same TEMPLATE key, so with two fingers only the first
					// sample of the finger at index 1 remains.
					for (int i = 0; i < _data.FingerNum; i++) {
						// apenas a primeira amostra de cada dedo
						if (_data.SamplesPerFinger > 0) {
							retorno.put(TEMPLATE, Base64.encode(_data.FingerData[i].Template[0].Data));
						}
					}
				} else {
					// A nonzero export result is only logged. The map then has no TEMPLATE entry,
					// but capture goes on.
					debugLog("ExportFIR: " + resultado);
				}

			} catch (Exception e) {
				// Export exceptions are printed and swallowed, so the text FIR below is still
				// produced and returned.
				e.printStackTrace();
			}
		}

		debugLog("textSavedFIR");

		NBioBSPJNI.FIR_TEXTENCODE textSavedFIR = bsp.new FIR_TEXTENCODE();
		// The text FIR comes from the capture handle whatever happened in the export, and it is
		// returned under TEMPLATE_RAW together with the format name.
		bsp.GetTextFIRFromHandle(hCapturedFIR, textSavedFIR);

		checkError();

		String rawTxt = textSavedFIR.TextFIR;

		retorno.put(TEMPLATE_FORMATO, templateFormat);
		retorno.put(TEMPLATE_RAW, rawTxt);

		return retorno;
	}

	private void checkError() throws L2Exception {
		if (bsp.IsErrorOccured()) {
			throw new L2Exception("NBioBSP Error Occured [" + bsp.GetErrorCode() + "]");
		}
	}
	
	/**
	 * Null input returns null without creating a library instance. Otherwise the text FIR is
	 * processed into a template handle, its audit data is imported, and the first finger's first
	 * raw sample is converted to WSQ at the audit's width and height and returned as Base64. Any
	 * library error throws L2Exception through checkError, and the finally block still disposes
	 * the instance.
	 */
	public static String textFirToImage(String textFir) throws L2Exception {
		if (textFir != null) {
			NBioBSPJNI bsp = new NBioBSPJNI();
			try {
			checkError(bsp);
			NBioBSPJNI.INPUT_FIR inputFir = bsp.new INPUT_FIR();
			NBioBSPJNI.FIR_TEXTENCODE textFIR = bsp.new FIR_TEXTENCODE();
			NBioBSPJNI.FIR_HANDLE hSampleFir = bsp.new FIR_HANDLE();
			textFIR.TextFIR = textFir;			
			inputFir.SetTextFIR(textFIR);
			inputFir.SetFIRHandle(hSampleFir);
			checkError(bsp);
			System.out.println("CreateTemplate: 1");
			NBioBSPJNI.FIR_HANDLE hResultTemplate =bsp.new FIR_HANDLE();
			bsp.Process(inputFir, hResultTemplate);
			checkError(bsp);
			System.out.println("CreateTemplate: 2");
			NBioBSPJNI.Export export = bsp.new Export();
			checkError(bsp);
			System.out.println("ExportAudit: 0");
			
			NBioBSPJNI.Export.AUDIT imgFp;
			imgFp = export.new AUDIT();
			System.out.println("ExportAudit: 1b");
			export.ImportAudit(imgFp, hResultTemplate);
			checkError(bsp);
			System.out.println("ExportAudit: 1a");
			NBioBSPJNI.Export.DATA data;
			data = export.new DATA();
			export.ImportFIR(data, hSampleFir);
			checkError(bsp);
			
			float fFactor;
			fFactor = (float) 0.7;
			System.out.println("ConvertRawToWsq");
			NBioBSPJNI.Export.TEMPLATE_DATA wsqData;
			wsqData = export.new TEMPLATE_DATA();
			export.ConvertRawToWsq(imgFp.FingerData[0].Template[0].Data, imgFp.ImageWidth, imgFp.ImageHeight,
					wsqData, fFactor);
			checkError(bsp);
			return Base64.encode(wsqData.Data);
			} finally {
				bsp.dispose();
			}
		}
		return null;
	}
	
	/**
	 * This does the same as the instance checkError, but for a library passed in, so the static
	 * textFirToImage can use it.
	 */
	private static void checkError(NBioBSPJNI bsp) throws L2Exception {
		if (bsp.IsErrorOccured()) {
			throw new L2Exception("NBioBSP Error Occured [" + bsp.GetErrorCode() + "]");
		}
		
	}

	
	/**
	 * Loads a text FIR and exports it in this instance's format, then logs every sample of every
	 * finger as Base64, or logs the nonzero result code. The library's error state is not checked
	 * here, and nothing is returned.
	 */
	public void converterFIR(Object leitor, String textFir) {
		NBioBSPJNI bsp = getLib(leitor);
		NBioBSPJNI.INPUT_FIR inputFir = bsp.new INPUT_FIR();
		NBioBSPJNI.FIR_TEXTENCODE textFIR = bsp.new FIR_TEXTENCODE();
		NBioBSPJNI.FIR_HANDLE hSampleFir = bsp.new FIR_HANDLE();
		textFIR.TextFIR = textFir;			
		inputFir.SetTextFIR(textFIR);
		inputFir.SetFIRHandle(hSampleFir);
		
		NBioBSPJNI.Export export = bsp.new Export();
		NBioBSPJNI.Export.DATA _data = export.new DATA();
		int resultado = export.ExportFIR(inputFir, _data, "ISO19794".equals(templateFormat) ? TEMPLATE_ISO_ISO19794 : TEMPLATE_ANSI_ANSI378);
		if (resultado == 0) {
			for (int i = 0; i < _data.FingerNum; i++) {
				for (int j = 0; j < _data.SamplesPerFinger; j++) {
					debugLog(Base64.encode(_data.FingerData[i].Template[j].Data));
				}
			}
		} else {
			debugLog("ExportFIR: " + resultado);
		}
		
	}
}
