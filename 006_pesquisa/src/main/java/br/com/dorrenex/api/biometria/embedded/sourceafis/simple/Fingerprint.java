package br.com.dorrenex.api.biometria.embedded.sourceafis.simple;

import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.io.Serializable;

/**
 * One finger of a Person: an ISO 19794-2 / ANSI 378 template, read by SourceAFIS
 * (com.machinezoo.sourceafis), which does the matching.
 */
public class Fingerprint implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient FingerprintTemplate template;

	/**
	 * A template SourceAFIS can't read throws IllegalArgumentException or another runtime exception.
	 */
	public void setIsoTemplate(byte[] isoTemplate) {
		template = FingerprintCompatibility.importTemplate(isoTemplate);
	}

	FingerprintTemplate getTemplate() {
		return template;
	}
}
