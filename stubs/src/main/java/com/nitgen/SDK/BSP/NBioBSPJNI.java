package com.nitgen.SDK.BSP;

import com.machinezoo.sourceafis.FingerprintCompatibility;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * STAND-IN for the Nitgen eNBioBSP Java SDK (a device library with native code, not served by any
 * registry). Only the members the project calls. The "finger on the reader" is a file: the system
 * property nitgen.dedo names an ISO 19794-2 (or ANSI 378) template file; Capture waits up to its
 * timeout for that file. The text FIR is the Base64 of the template; ExportFIR gives it as ISO (36) or
 * converts it to ANSI 378 (35) with SourceAFIS. The image functions (audit, WSQ) are not supported
 * and report an error.
 */
public class NBioBSPJNI {

	public static final int ERROR_NONE = 0;
	public static final int ERROR_DEVICE_NOT_OPENED = 0x0101;
	public static final int ERROR_CAPTURE_TIMEOUT = 0x0201;
	public static final int ERROR_INVALID_FIR = 0x0301;
	public static final int ERROR_NOT_SUPPORTED = 0x0401;

	private int errorCode = ERROR_NONE;
	private boolean opened = false;

	public int OpenDevice() {
		opened = true;
		return setError(ERROR_NONE);
	}

	public int CloseDevice() {
		opened = false;
		return setError(ERROR_NONE);
	}

	public void dispose() {
		opened = false;
	}

	public boolean IsErrorOccured() {
		return errorCode != ERROR_NONE;
	}

	public int GetErrorCode() {
		return errorCode;
	}

	private int setError(int code) {
		errorCode = code;
		return code;
	}

	/**
	 * Waits up to timeout ms for the file named by nitgen.dedo and puts its bytes in hCapturedFIR.
	 */
	public int Capture(int purpose, FIR_HANDLE hCapturedFIR, int timeout, FIR_HANDLE hAuditData, WINDOW_OPTION option) {
		if (!opened)
			return setError(ERROR_DEVICE_NOT_OPENED);
		String dedo = System.getProperty("nitgen.dedo");
		long fim = System.currentTimeMillis() + timeout;
		try {
			while (dedo == null || !new File(dedo).isFile()) {
				if (System.currentTimeMillis() >= fim)
					return setError(ERROR_CAPTURE_TIMEOUT);
				Thread.sleep(100);
			}
			hCapturedFIR.data = Files.readAllBytes(new File(dedo).toPath());
		} catch (IOException | InterruptedException e) {
			return setError(ERROR_CAPTURE_TIMEOUT);
		}
		return setError(ERROR_NONE);
	}

	public int GetTextFIRFromHandle(FIR_HANDLE hFIR, FIR_TEXTENCODE textFIR) {
		if (hFIR.data == null)
			return setError(ERROR_INVALID_FIR);
		textFIR.TextFIR = Base64.getEncoder().encodeToString(hFIR.data);
		return setError(ERROR_NONE);
	}

	public int Process(INPUT_FIR inputFIR, FIR_HANDLE hProcessedFIR) {
		byte[] data = inputFIR.getData();
		if (data == null)
			return setError(ERROR_INVALID_FIR);
		hProcessedFIR.data = data;
		return setError(ERROR_NONE);
	}

	public class FIR_HANDLE {
		byte[] data;
	}

	public class FIR_TEXTENCODE {
		public String TextFIR;
	}

	public class WINDOW_OPTION {
	}

	public class INPUT_FIR {
		private FIR_HANDLE handle;
		private FIR_TEXTENCODE text;

		public void SetFIRHandle(FIR_HANDLE handle) {
			this.handle = handle;
			this.text = null;
		}

		public void SetTextFIR(FIR_TEXTENCODE text) {
			this.text = text;
			this.handle = null;
		}

		byte[] getData() {
			if (handle != null)
				return handle.data;
			if (text != null && text.TextFIR != null)
				return Base64.getDecoder().decode(text.TextFIR.getBytes(StandardCharsets.US_ASCII));
			return null;
		}
	}

	public class Export {

		public class TEMPLATE_DATA {
			public byte[] Data;
		}

		public class FINGER_DATA {
			public TEMPLATE_DATA[] Template;
		}

		public class DATA {
			public int FingerNum;
			public int SamplesPerFinger;
			public FINGER_DATA[] FingerData;
		}

		public class AUDIT {
			public FINGER_DATA[] FingerData;
			public int ImageWidth;
			public int ImageHeight;
		}

		/**
		 * type 36: ISO 19794-2 as captured; 35: ANSI 378. Returns 0 or the error code.
		 */
		public int ExportFIR(INPUT_FIR inputFIR, DATA data, int type) {
			byte[] fir = inputFIR.getData();
			if (fir == null)
				return setError(ERROR_INVALID_FIR);
			try {
				byte[] template = type == 35 ? FingerprintCompatibility.toAnsiIncits378v2004(FingerprintCompatibility.importTemplate(fir)) : fir;
				TEMPLATE_DATA t = new TEMPLATE_DATA();
				t.Data = template;
				FINGER_DATA f = new FINGER_DATA();
				f.Template = new TEMPLATE_DATA[] { t };
				data.FingerNum = 1;
				data.SamplesPerFinger = 1;
				data.FingerData = new FINGER_DATA[] { f };
			} catch (RuntimeException e) {
				return setError(ERROR_INVALID_FIR);
			}
			return setError(ERROR_NONE);
		}

		public int ImportFIR(DATA data, FIR_HANDLE hFIR) {
			if (data.FingerNum < 1 || data.FingerData == null)
				return setError(ERROR_INVALID_FIR);
			hFIR.data = data.FingerData[0].Template[0].Data;
			return setError(ERROR_NONE);
		}

		public int ImportAudit(AUDIT audit, FIR_HANDLE hAuditData) {
			return setError(ERROR_NOT_SUPPORTED);
		}

		public int ConvertRawToWsq(byte[] raw, int width, int height, TEMPLATE_DATA wsq, float ratio) {
			return setError(ERROR_NOT_SUPPORTED);
		}
	}
}
