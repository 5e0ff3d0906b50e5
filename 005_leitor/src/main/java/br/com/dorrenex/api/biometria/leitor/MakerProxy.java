/*
 * Holds the static entry points behind the HTTP commands. All of them share static state: the
 * trial flag, a counter of capture calls, and the last reader created. Init resolves the trial
 * flag, creates a reader and remembers it. Capture and close fall back to that remembered reader
 * when the caller passes no handle. The Webrun variant opens its own reader, captures with it and
 * closes it, and restores the remembered reader afterwards.
 */
package br.com.dorrenex.api.biometria.leitor;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.L2LicenseException;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class MakerProxy {

	private static Date BUILD_DATE;
	private static final String BUILD_DATE_STR = "2021-11-24";
	private static final Map<String, Object> WEBRUN_PARAMETROS = new TreeMap<>();
	private static boolean _isTrial = true;
	private static int verificacoes = 0;
	private static LeitorBiometrico _ultimoLeitor;
	
	static {
		// Webrun captures always ask for the WEBRUN template format. If parsing the build date
		// fails, BUILD_DATE stays null.
		WEBRUN_PARAMETROS.put(LeitorBiometrico.TEMPLATE_FORMATO, LeitorBiometrico.TEMPLATE_WEBRUN);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			BUILD_DATE = sdf.parse(BUILD_DATE_STR);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * While in trial, each capture increments the counter. Only the 10th, 20th, and later
	 * multiples of ten call Authorization.checkAuth, which may throw L2LicenseException. Trial
	 * ends only when that call returns normally, so calls 1 to 9 pass unchecked and call 10
	 * checks.
	 */
	private static void checkTrial() throws L2LicenseException {
		if (_isTrial) {
			verificacoes++;
			if (verificacoes % 10 == 0) {
				Authorization.checkAuth("BIOMETRIA", "DIGITAL", BUILD_DATE, "A API de Biometria/Impressão digital está em modo de demonstração. Acesse: HTTPS://fabricante.example/");
				_isTrial = false;
			}
		}
	}

	public static Object l2sBiometriaLeitorInit(String modelo, Map<String, Object> parametros) throws L2Exception {
		// The licence is queried only while still in trial; once hasAuth reports authorization,
		// _isTrial stays false.
		if (_isTrial) {
			_isTrial = !Authorization.hasAuth("BIOMETRIA", "DIGITAL", BUILD_DATE_STR);
		}
		// The new reader replaces the remembered one, and the previous reader is not closed here.
		_ultimoLeitor = LeitorBiometrico.get(modelo, parametros);
		return _ultimoLeitor;
	}

	public static Map<String, Object> l2sBiometriaLeitorCapturar(Object leitorO, int objetivo, int timeout, String complemento) throws L2Exception {
		checkTrial();
		LeitorBiometrico leitor = getLeitor(leitorO);
		if (leitor == null) {
			throw new L2Exception("Leitor não foi inicializado ou não foi informado.");
		}
		// The reader is passed to its own capture as the handle argument.
		return leitor.capture(leitor, objetivo, timeout);
	}

	private static LeitorBiometrico getLeitor(Object leitorO) {
		LeitorBiometrico _leitor;
		// A null or empty-string handle selects the last reader from init. Any other value is
		// cast, so an object that is not a reader throws ClassCastException.
		if (leitorO == null || "".equals(leitorO)) {
			_leitor = _ultimoLeitor;
		} else {
			_leitor = (LeitorBiometrico) leitorO;
		}
		return _leitor;
	}

	public static boolean l2sBiometriaLeitorFechar(Object leitorO) {
		LeitorBiometrico leitor = getLeitor(leitorO);
		// With no handle and no earlier init, this returns false instead of throwing.
		return leitor == null ? false : leitor.close(leitor);
	}
	
	public static Map<String, Object> l2sBiometriaLeitorWebrunCapturar(String device, long type, int timeout) throws L2Exception {
		if (StrUtils.isNullOrEmpty(device)) {
			device = LeitorBiometrico.NITGEN;
		}
		// Saving and restoring _ultimoLeitor keeps this temporary reader from replacing the one
		// used by calls without a handle.
		LeitorBiometrico anterior = _ultimoLeitor;
		Object leitor = l2sBiometriaLeitorInit(device, WEBRUN_PARAMETROS);
		_ultimoLeitor = anterior;
		int objetivo;
		// A type of 1 means enrollment; any other value, including 0, means verification.
		if (type == 1L) {
			objetivo = LeitorBiometrico.OBJETIVO_CADASTRO;
		} else {
			objetivo = LeitorBiometrico.OBJETIVO_VERIFICACAO;
		}
		try {
			return l2sBiometriaLeitorCapturar(leitor, objetivo, timeout, null);
		} finally {
			l2sBiometriaLeitorFechar(leitor);
		}
	}

}
