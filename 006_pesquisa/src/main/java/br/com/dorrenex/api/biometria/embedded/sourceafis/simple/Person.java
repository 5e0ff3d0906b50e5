package br.com.dorrenex.api.biometria.embedded.sourceafis.simple;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * A person to search or verify: an id and the fingerprints of that person.
 */
public class Person implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private final List<Fingerprint> fingerprints;

	public Person(Fingerprint... fingerprints) {
		this.fingerprints = Arrays.asList(fingerprints);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	List<Fingerprint> getFingerprints() {
		return fingerprints;
	}
}
